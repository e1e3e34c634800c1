/*
 * Shows a centered dialog that cannot be cancelled, saying the login is no longer valid, and on
 * confirmation logs the user out and reopens MainActivity. CApplication.showShouldLogin is true
 * from onActivityCreated until onDestroyView, so other code can tell when it is up. The text comes
 * from the "msg" argument, or a fixed default. Confirming stops the Netty service, logs out of
 * RongIM, clears login info and closes open activities.
 */
package com.lantenex.jxyc.dialogs

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.gone
import cn.velviren.netty.NettyClient

import com.lantenex.jxyc.R
import com.lantenex.jxyc.application.CApplication
import com.lantenex.jxyc.ui.MainActivity
import com.lantenex.jxyc.utils.clearLoginInfo

import io.rong.imkit.RongIM

import kotlin.Pair

import org.jetbrains.anko.dip
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.wrapContent

class LoginOverdueDialog: BaseDialogFragment<String>(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        CApplication.showShouldLogin = true
        dialog?.window?.setLayout(requireActivity().dip(300), wrapContent)
        dialog?.window?.setGravity(Gravity.CENTER)
        // Touch-outside and back are both disabled, so only the confirm button closes the dialog.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_confirm_msg, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The left button is hidden, leaving a single confirm action.
        this.view!!.findViewById<TextView>(R.id.tv_left).gone()
        if(arguments == null || !arguments!!.containsKey("msg")){
            val tv = this.view!!.findViewById<TextView>(R.id.tv_content)
            tv.text = "登录信息已过期，请重新登录"
        }else{
            val tv = this.view!!.findViewById<TextView>(R.id.tv_content)
            // A "msg" key holding null gives an empty message, not the default.
            tv.text = arguments?.getString("msg") ?: ""
        }
        val tv = this.view!!.findViewById<TextView>(R.id.tv_right)
        tv.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                NettyClient.getInstance().stopService()
                try {
                    RongIM.getInstance().logout()
                }catch (ignore: Exception){}
                clearLoginInfo()
                if(activity is BaseActivity){
                    (activity as BaseActivity).closeAll()
                }
                // MainActivity starts with no extras, after the other activities are closed.
                AnkoInternals.internalStartActivity(requireActivity(), MainActivity::class.java, arrayOf<Pair<String, Any?>>())
                dismissAllowingStateLoss()
            }

        })
    }

    override fun onDestroyView() {
        CApplication.showShouldLogin = false
        super.onDestroyView()
    }
}
