/*
 * Shows a bottom-anchored dialog for sharing a trip to WeChat or QQ. Tapping a platform shows
 * progress and asks the server for a share link for the order whose id came in the "id" argument.
 * On success it builds a title from the app name and the driver details in the "data" Order, and a
 * description from the order state. It then hands these to ShareUtils. The dialog closes on
 * cancel, or when the share finishes, is cancelled or fails.
 */
package com.lantenex.jxyc.ui.special_line.dialogs

import android.os.Bundle
import android.support.v4.app.DialogFragment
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
import com.share.utils.ShareUtils
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class ShareTripDialog : BaseDialogFragment<String>() {

    /**
     * A missing "id" argument becomes an empty string, so the request still goes out with an empty
     * orderId.
     */
    private val id by lazy { arguments?.getString("id") ?: "" }
    /**
     * The "data" argument must hold an Order. Being lazy, it is first read inside the success
     * callback, not when the dialog opens.
     */
    private val order by lazy { arguments?.getSerializable("data") as Order }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The window exists only once the dialog is created, so sizing is done here: full width,
        // content height, pinned to the bottom.
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_share_trip, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout inflated in onCreateView is in place by now, so each lookup finds its view.
        this.view!!.findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismissAllowingStateLoss() }
        this.view!!.findViewById<FrameLayout>(R.id.fl_wechat).setOnClickListener { share(SHARE_MEDIA.WEIXIN) }
        this.view!!.findViewById<FrameLayout>(R.id.fl_qq).setOnClickListener { share(SHARE_MEDIA.QQ) }
    }

    private fun share(platform: SHARE_MEDIA) {
        showPD()
        // The order id is put into the query string as it is, without encoding.
        Api.get().get("${Api.SHARE_ORDER_URL}?orderId=$id")
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonPrimitive>(this) {
                override fun onSuccess(t: JsonPrimitive?, msg: String?) {
                    // A null payload shares nothing and leaves the dialog open.
                    t?.run {
                        // The returned primitive's string value is used as the link being shared.
                        val url = asString
                        val desc = "${order.stateStr()}"
                        // If driverInfo is null, both placeholders render as the text "null".
                        val title = "我正在使用${context?.getString(R.string.app_name)},车牌号为${order.driverInfo?.vehicleNo},车主为${order.driverInfo?.driverName}"
                        // The result, cancel and error callbacks all close the dialog, while
                        // onStart does nothing.
                        ShareUtils.share(activity, platform, title, desc, url, object : UMShareListener {
                            override fun onResult(p0: SHARE_MEDIA?) {
                                dismissAllowingStateLoss()
                            }

                            override fun onCancel(p0: SHARE_MEDIA?) {
                                dismissAllowingStateLoss()
                            }

                            override fun onError(p0: SHARE_MEDIA?, p1: Throwable?) {
                                dismissAllowingStateLoss()
                            }

                            override fun onStart(p0: SHARE_MEDIA?) {
                            }
                        })
                    }
                }

                override fun showToast(): Boolean {
                    return true
                }

                // Errors only reach the base handler, and the dialog stays open so another
                // platform can be tried.
                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }
}
