/*
 * Extension helpers for MainFragment. Each builds a response subscriber from the error-toast flag,
 * the request helper passed twice and the fragment itself. The check-area and order-detail helpers
 * also take extra values. toHomeTip opens the screen for a home tip banner according to its
 * urlType.
 */
package com.lantenex.jxyc.fragments

import android.content.Context
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.net.RequestHelper
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.lantenex.jxyc.models.Banner
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.ui.user.BuyDeductionActivity
import com.lantenex.jxyc.ui.user.RecommendFriendsActivity
import org.jetbrains.anko.startActivity

fun MainFragment.serviceOrderResponse(errorToast: Boolean, helper: RequestHelper) = ServiceOrderSubscriber(errorToast, helper, helper, this)

fun MainFragment.topAdResponse(errorToast: Boolean, helper: RequestHelper) = TopAdSubscriber(errorToast, helper, helper, this)

fun MainFragment.getOpenCityResponse(errorToast: Boolean, helper: RequestHelper) = OpenCitySubscriber(errorToast, helper, helper, this)

fun MainFragment.nearbyDriversResponse(errorToast: Boolean, helper: RequestHelper) = NearbyDriversSubscriber(errorToast, helper, helper, this)

/**
 * This one passes the fragment twice.
 */
fun MainFragment.msgStateResponse(errorToast: Boolean, helper: RequestHelper) = CheckMsgStateResponse(errorToast, helper, helper, this, this)

fun MainFragment.checkAvailableModuleResponse(errorToast: Boolean, helper: RequestHelper) = CheckAvailableModuleResponse(errorToast, helper, helper, this)

/**
 * latLng, type, cityId and the next callback are handed to the subscriber unchanged.
 */
fun MainFragment.checkAreaResponse(errorToast: Boolean, helper: RequestHelper, latLng: LatLng, type: Int, cityId: String, next: () -> Unit) =
        CheckAreaResponse(errorToast, helper, helper, this, latLng, type, cityId, next)

fun MainFragment.cancelOrderResponse(errorToast: Boolean, helper: RequestHelper) = CancelOrderResponse(errorToast, helper, helper, this)

fun MainFragment.orderDetailResponse(errorToast: Boolean, helper: RequestHelper, type: Int, mode: Int) = OrderDetailSubscriber(errorToast, helper, helper, this, type, mode)

/**
 * A plain function rather than an extension, taking the fragment and both route end points.
 */
fun routeSearchSubscriber(fragment: MainFragment, start: LatLonPoint, end: LatLonPoint, helper: RequestHelper) = MainFragmentRouteSearchSubscriber(fragment, start, end, helper)

/**
 * The home tip, as MainFragmentBannerClickListener opens a banner: type 1 is a relative H5 path,
 * 2 a full URL, 3 buying deductions, 4 recommending friends. Nothing happens while no tip is shown.
 */
fun Boolean.toHomeTip(ad: Banner?, mode: Int, context: Context?) {
    // The Boolean receiver gates the call: false, or a null context, returns at once.
    if (!this || context == null) {
        return
    }
    // A null ad does nothing.
    ad?.let {
        when (it.urlType) {
            // Type 1 is BASE_URL plus urlHtml; type 2 is urlHtml alone, or empty when it is null.
            1, 2 -> context.startActivity<WebViewActivity>(
                    "url" to (if (it.urlType == 1) Api.BASE_URL + it.urlHtml else it.urlHtml ?: ""),
                    "title" to it.title
            )
            // Types 3 and 4 open without checking for a saved userId, and any other type is
            // ignored.
            3 -> context.startActivity<BuyDeductionActivity>()
            4 -> context.startActivity<RecommendFriendsActivity>()
        }
    }
}
