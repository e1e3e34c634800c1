/*
 * Shows a consent dialog that cannot be cancelled, with a rich-text notice containing two tappable
 * links that open WebViewActivity at Api.BASE_URL plus a path. The two paths, lawH5 and protocol1,
 * come from the app settings. If the cached list on CApplication is non-empty it is used;
 * otherwise the settings are fetched from "more/queryAppSet", and the result is also stored back
 * on the application. Agreeing writes "privacyPolicies" = true to the default MMKV instance,
 * reports index 1 to dialogListener and dismisses; the close and cancel buttons only dismiss, with
 * no callback. The links read the path fields when tapped, so a tap before the settings arrive
 * opens Api.BASE_URL with nothing appended.
 */
package com.lantenex.jxyc.dialogs

import android.graphics.Color
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.defaultScheduler

import com.lantenex.jxyc.R
import com.lantenex.jxyc.application.CApplication
import com.lantenex.jxyc.models.AppSetting
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.Attribute
import com.lantenex.jxyc.utils.RichText
import com.tencent.mmkv.MMKV

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.wrapContent

/**
 *   法律法规和隐私政策 dialog
 */
class LegalProvisionsAndPrivacyPoliciesDialog : BaseDialogFragment<String>() {
    /**
     * The path appended to Api.BASE_URL for the service-agreement link; protocol1 holds the
     * privacy-policy path. Both stay empty until refreshData finds their keys.
     */
    private var lawH5: String = ""
    private var protocol1: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setLayout(
            matchParent,
            wrapContent
        )
        dialog?.window?.setGravity(Gravity.CENTER)
        // Both are false, so the dialog can only be left through one of its buttons.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.dialog_legal_provisions_privacy_policies, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.tv_close).setOnClickListener {
            dismissAllowingStateLoss()
        }
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismissAllowingStateLoss()
        }

        // The click lambdas capture the fragment and read lawH5 and protocol1 at tap time, not
        // when the text is built, so later calls to refreshData still take effect.
        val richText =
            RichText.build().append(
                "我们非常重视您的个人信息和隐私保护，" +
                        "在您使用我们的产品前，请务必阅读",
                Color.parseColor("#333333"), 14
            )
                .append(
                    "《服务协议》", Attribute(Color.parseColor("#FFCB71"), 14)
                ) {
                    startActivity<WebViewActivity>("url" to Api.BASE_URL + lawH5, "title" to "用户协议")
                }
                .append(
                    "和", Color.parseColor("#333333"), 14
                )
                .append(
                    "《隐私政策》", Attribute(Color.parseColor("#FFCB71"), 14)
                ) {
                    startActivity<WebViewActivity>(
                        "url" to Api.BASE_URL + protocol1,
                        "title" to "隐私政策"
                    )
                }
                .append(
                    "的所有内容并点击同意后继续使用，特别是：您在使用示例出行APP前，请先认真阅读并充分理解相关用户条款、平台规则及隐私政策。当您点击同意并开始使用产品或服务，即表示您已经理解并同意该条款，该条款将构成对您具有法律约束力的文件。" +
                            " 用户隐私政策主要包含以下内容: 个人信息及设备权限（手机号、姓名、订单信息、位置、行程信息等）的收集、使用与调用等。",
                    Color.parseColor("#333333"), 14
                ).ok()

        view.findViewById<TextView>(R.id.tv_tip).text = (richText)
        // Without LinkMovementMethod, the clickable spans in the text would not receive taps.
        view.findViewById<TextView>(R.id.tv_tip).movementMethod = LinkMovementMethod.getInstance()

        view.findViewById<TextView>(R.id.tv_ok).setOnClickListener {
            // The consent flag is saved before the listener runs, so the listener can already see
            // it as true.
            MMKV.defaultMMKV().encode("privacyPolicies", true)
            dialogListener?.onClick(1, "")
            dismissAllowingStateLoss()
        }


        (activity?.application as? CApplication)?.let {
            if (it.appSetting.isNotEmpty()) {
                refreshData(it.appSetting)
            } else getData()
        } ?: getData()
    }


    private fun getData() {
        Api.get().get("more/queryAppSet").defaultScheduler()
            .subscribe(object : RespSubscriber<ArrayList<AppSetting>>(this as RequestHelper) {
                override fun showToast(): Boolean = true

                override fun onSuccess(data: ArrayList<AppSetting>?, desc: String?) {
                    (activity?.application as? CApplication)?.appSetting = data ?: arrayListOf()
                    refreshData(data)
                }

                override fun onError(rc: Int, error: String) {
                    super.onError(rc, error)
                }
            })
    }

    /**
     * Iterates over a copy of the list, so changes to the cached list cannot disturb the loop.
     * Keys other than "lawH5" and "userPrivacyPolicy" are ignored, a later duplicate key
     * overwrites an earlier one, and a null valueStr becomes an empty path.
     */
    fun refreshData(data: ArrayList<AppSetting>?) {
        data ?: return
        for (i in ArrayList(data)) {
            if (i.keyStr == "lawH5") {
                lawH5 = i.valueStr ?: ""
            } else if (i.keyStr == "userPrivacyPolicy") {
                protocol1 = i.valueStr ?: ""
            }
        }
    }

}
