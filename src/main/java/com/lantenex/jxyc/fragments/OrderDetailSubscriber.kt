/*
 * Acts on a fetched order detail in one of three ways, chosen by type. It either opens the detail
 * screen for the order's mode, or shows a share-trip dialog, or copies the order's ids into the
 * owner and refreshes the trip panel and the state UI. In the share case, mode is passed on as the
 * dialog's type argument. A null order does nothing.
 */
package com.lantenex.jxyc.fragments

import android.util.Log
import cn.kt.baselib.net.RequestHelper
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.common.dialog.ShareTripDialog
import com.lantenex.jxyc.ui.express_car.OrderDetailActivity
import com.lantenex.jxyc.ui.express_car.fragments.TripDriverInfoFragment
import com.lantenex.jxyc.ui.special_car.SPOrderDetailActivity
import com.lantenex.jxyc.ui.special_car.fragments.SPTripDriverInfoFragment
import com.lantenex.jxyc.ui.special_line.SLOrderDetailActivity
import com.lantenex.jxyc.ui.special_line.fragments.SLTripDriverInfoFragment
import com.lantenex.jxyc.ui.taxi.TaxiOrderDetailActivity
import com.lantenex.jxyc.ui.taxi.fragments.TCTripDriverInfoFragment
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.withArguments

/**
 * type and mode are fixed by the caller for this one response. Mode codes are 0 express, 1 taxi, 2
 * special line and 3 special car.
 */
class OrderDetailSubscriber(
        private val errorToast: Boolean,
        private val helper: RequestHelper,
        baseHelper: RequestHelper?,
        private val owner: MainFragment,
        private val type: Int, //1 跳转订单详情 2 分享行程 其他 刷新进行中的订单
        private val mode: Int//表示 不同模式 0 快车 1 出租车 2 专线 3 专车
) : RespSubscriber<Order>(baseHelper) {
    override fun onSuccess(t: Order?, msg: String?) {
        if (t != null) {
            val data = t
            Log.d("Order", "获取订单详情成功 type = $type  mode = $mode")
            when (type) {
                1 -> {
                    //始终需要判断不同的Mode进行跳转
                    when (mode) {
                        // Mode 1 opens the taxi screen, 2 the special-line screen and 3 the
                        // special-car screen. Mode 0 and any unknown value fall through to the
                        // express detail screen.
                        1 ->
                            owner.startActivity<TaxiOrderDetailActivity>(
                                    "data" to data
                            )
                        2 ->
                            owner.startActivity<SLOrderDetailActivity>(
                                    "data" to data
                            )
                        3 ->
                            owner.startActivity<SPOrderDetailActivity>(
                                    "data" to data
                            )
                        else ->
                            owner.startActivity<OrderDetailActivity>(
                                    "data" to data
                            )
                    }
                }
                2 -> {
                    val share = ShareTripDialog()
                    // The id argument comes from owner.orderId, not from the fetched order, so it
                    // is whatever the owner already holds when the response arrives.
                    share.withArguments(
                            "id" to owner.orderId,
                            "data" to data,
                            "type" to mode
                    )
                    share.show(owner.childFragmentManager, "std")
                }
                else -> {
                    // Null fields become empty strings, so the owner's driver, number and id
                    // fields take no null from this order.
                    owner.mDriverId = data.driverId ?: ""
                    owner.orderNo = data.orderNo ?: ""
                    owner.orderId = data.orderId ?: ""
                    // Only one fragment can be found under the "bottom" tag, so at most one
                    // refreshOrderInfo call runs. If none of the four types match, only the state
                    // refresh below happens.
                    val tripFragment =
                            owner.childFragmentManager.findFragmentByTag("bottom")
                    if (tripFragment is TripDriverInfoFragment) {
                        tripFragment.refreshOrderInfo(data)
                    }
                    if (tripFragment is TCTripDriverInfoFragment) {
                        tripFragment.refreshOrderInfo(data)
                    }
                    if (tripFragment is SLTripDriverInfoFragment) {
                        tripFragment.refreshOrderInfo(data)
                    }
                    if (tripFragment is SPTripDriverInfoFragment) {
                        tripFragment.refreshOrderInfo(data)
                    }
                    //按订单状态刷新界面
                    owner.refreshOrderStateUI(data)
                }
            }
        }
    }

    /**
     * Adds nothing beyond the base error handling. Whether a toast shows follows showToast below.
     */
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

    override fun showToast(): Boolean = errorToast
}
