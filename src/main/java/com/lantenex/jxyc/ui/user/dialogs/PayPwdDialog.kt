/*
 * Presents a centered, fixed-width password prompt for a payment and hands the finished password
 * to the dialog listener. Optional "money" and "msg" arguments fill the amount and message lines
 * before input begins. Outside touches do not cancel it, so it closes only through tv_close or
 * once PasswordInputEdt reports the input complete.
 */
package com.lantenex.jxyc.ui.user.dialogs

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.view.PasswordInputEdt
import com.lantenex.jxyc.R
import org.jetbrains.anko.dip
import org.jetbrains.anko.wrapContent

/**
 * 支付输入密码框
 */
class PayPwdDialog : BaseDialogFragment<String>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The width is 320 dp converted to pixels for the current screen density. The height
        // follows the content.
        dialog?.window?.setLayout(requireActivity().dip(320), wrapContent)
        dialog?.window?.setGravity(Gravity.CENTER)
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_pay_pwd_layout, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            if (it.containsKey("money")) {
                val money = it.getString("money")
                val moneyView = requireView().findViewById<TextView>(R.id.tv_money)
                // The amount is shown with a yuan sign prefix, so "25.00" appears as ¥25.00.
                moneyView.text = "¥$money"
            }
            if (it.containsKey("msg")) {
                val msg = it.getString("msg")
                val msgView = requireView().findViewById<TextView>(R.id.tv_m)
                msgView.text = msg
            }
        }
        requireView().findViewById<TextView>(R.id.tv_close).setOnClickListener {
            dismissAllowingStateLoss()
        }
        requireView().findViewById<PasswordInputEdt>(R.id.et_code).setOnInputOverListener(object : PasswordInputEdt.onInputOverListener {
            override fun onInputOver(text: String) {
                // Code 1 marks a completed password. The full entered text is passed, and the
                // dialog closes straight after.
                dialogListener?.onClick(1, text)
                dismissAllowingStateLoss()
            }

            override fun onInputChange(text: String) {

            }
        })
    }
}
