/*
 * A bottom-sheet share dialog that offers WeChat, QQ, WeChat Moments and QZone targets, plus a
 * cancel button. Each target calls share, which builds a link from the stored userId and hands it
 * with fixed text to ShareUtils. The dialog closes itself when the share result comes back.
 */
package com.lantenex.jxyc.ui.user.dialogs

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import cn.kt.baselib.fragment.BaseDialogFragment

import com.lantenex.jxyc.R
import com.lantenex.jxyc.net.Api
import com.share.utils.ShareUtils
import com.tencent.mmkv.MMKV
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class ShareDialog : BaseDialogFragment<String>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A frameless style combined with the custom dialog theme lets the full-width,
        // bottom-anchored layout set below show without the default dialog frame.
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The window is sized here, after the dialog exists, so that it spans the screen width and
        // sits at the bottom.
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_share, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each tile passes its own SHARE_MEDIA constant to share, so adding a platform needs only
        // a new layout id and one more line here.
        getView()!!.findViewById<FrameLayout>(R.id.fl_wechat).setOnClickListener { share(SHARE_MEDIA.WEIXIN) }
        getView()!!.findViewById<FrameLayout>(R.id.fl_qq).setOnClickListener { share(SHARE_MEDIA.QQ) }
        getView()!!.findViewById<FrameLayout>(R.id.fl_wx_circle).setOnClickListener { share(SHARE_MEDIA.WEIXIN_CIRCLE) }
        getView()!!.findViewById<FrameLayout>(R.id.fl_zone).setOnClickListener { share(SHARE_MEDIA.QZONE) }
        getView()!!.findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismissAllowingStateLoss() }
    }

    private fun share(platform: SHARE_MEDIA) {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        // The link is the share base URL with the current userId from the default MMKV store
        // appended directly.
        val url = Api.SHARE_URL + userId
        val content = "我们用最快的方式与你相遇，才不负你的每一段旅程!"

        // A finished, cancelled or failed share each dismiss with state loss allowed, since the
        // callback may arrive after the host has saved its state.
        ShareUtils.share(activity!!, platform, content, "江西约车", url, object : UMShareListener {
            override fun onResult(p0: SHARE_MEDIA?) {
                dismissAllowingStateLoss()
            }

            override fun onCancel(p0: SHARE_MEDIA?) {
                dismissAllowingStateLoss()
            }

            override fun onError(p0: SHARE_MEDIA?, p1: Throwable?) {
                dismissAllowingStateLoss()
            }

            // Nothing happens on start, so the dialog stays open until a result arrives.
            override fun onStart(p0: SHARE_MEDIA?) {
            }
        })
    }
}
