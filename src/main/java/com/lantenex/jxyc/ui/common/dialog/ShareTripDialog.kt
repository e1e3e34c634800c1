/*
 * Bottom-anchored dialog that shares a trip to WeChat or QQ. Tapping a platform shows progress,
 * then asks the backend for a share link for the order id, using the endpoint chosen by the type
 * argument. On success it builds a title from the app name and the driver's vehicle number and
 * name, adds the order's state text, and passes them to ShareUtils. The dialog closes when the
 * share finishes, is cancelled or fails. The bundle keys "id", "data" and "type" are read lazily,
 * so they must be set before the dialog is shown.
 */
package com.lantenex.jxyc.ui.common.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.defaultScheduler

import com.google.gson.JsonPrimitive
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.special_car.net.SP_Api
import com.lantenex.jxyc.ui.special_line.net.SL_Api
import com.lantenex.jxyc.ui.taxi.net.TC_Api
import com.share.utils.ShareUtils
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class ShareTripDialog : BaseDialogFragment<String>() {

    /**
     * Falls back to an empty string when absent, and that value is still sent as the orderId query
     * parameter.
     */
    private val id: String by lazy { arguments?.getString("id") ?: "" }

    /**
     * Read only after a share link arrives; a missing or non-Order "data" argument makes this cast
     * throw at that point.
     */
    internal val order: Order by lazy { arguments?.getSerializable("data") as Order }

    /**
     * Picks the share endpoint: 1, 2 and 3 go to TC_Api, SL_Api and SP_Api, and any other value,
     * including the default 0, goes to Api.
     */
    private val type: Int by lazy { arguments?.getInt("type", 0) ?: 0 }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Done here rather than in onCreate because the dialog's window exists by now; this gives
        // full width, content height and bottom placement.
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_share_trip, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<FrameLayout>(R.id.fl_wechat).setOnClickListener {
            share(SHARE_MEDIA.WEIXIN)
        }
        requireView().findViewById<FrameLayout>(R.id.fl_qq).setOnClickListener {
            share(SHARE_MEDIA.QQ)
        }
        requireView().findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismissAllowingStateLoss()
        }
    }

    private fun share(platform: SHARE_MEDIA) {
        showPD()
        // For example, type 2 with id "A1" requests SL_Api.SHARE_ORDER_URL followed by
        // "?orderId=A1".
        val url = when(type) {
            1 -> TC_Api.SHARE_ORDER_URL
            2 -> SL_Api.SHARE_ORDER_URL
            3 -> SP_Api.SHARE_ORDER_URL
            else -> Api.SHARE_ORDER_URL
        }
        Api.get().get(url + "?orderId=" + id)
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonPrimitive?>(this) {
                override fun onSuccess(data: JsonPrimitive?, message: String?) {
                    // A null body shares nothing and leaves the dialog open.
                    data?.let {
                        // The response body is the share link itself, and it shadows the endpoint
                        // url above.
                        val url = it.asString
                        val des = order.stateStr()
                        val title = "我正在使用" + (context?.getString(R.string.app_name)) + ",车牌号为" + order.driverInfo?.vehicleNo + ",车主为" + order.driverInfo?.driverName
                        ShareUtils.share(activity, platform, title, des, url, object : UMShareListener {
                            // Result, cancel and error all close the dialog, while start does
                            // nothing, so it stays up until the share flow ends.
                            override fun onResult(p0: SHARE_MEDIA?) {
                                dismissAllowingStateLoss()
                            }

                            override fun onCancel(p0: SHARE_MEDIA?) {
                                dismissAllowingStateLoss()
                            }

                            override fun onStart(p0: SHARE_MEDIA?) {

                            }

                            override fun onError(p0: SHARE_MEDIA?, p1: Throwable?) {
                                dismissAllowingStateLoss()
                            }
                        })
                    }
                }

                override fun showToast(): Boolean {
                    return true
                }

                override fun onError(errorCode: Int, message: String) {
                    super.onError(errorCode, message)
                }
            })
    }
}
