/*
 * A loading dialog that ignores outside touches. Each show(msg, cancelable) call updates the label
 * and back-key cancelability, and calls Dialog.show() only when not already showing, so repeated
 * calls just refresh the text.
 */
package cn.kt.baselib.view

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import com.lantenex.jxyc.R

/**
 * 请求时的加载框
 */
class LoadingDialog(context: Context) : Dialog(context, R.style.base_LoadingDialog) {

    init {
        setContentView(R.layout.base_dialog_loading)
        setCanceledOnTouchOutside(false)
    }

    fun show(msg: String?, cancelable: Boolean) {
        val tv = findViewById<TextView>(R.id.base_tv_loading)
        if (msg.isNullOrEmpty()) {
            tv.visibility = View.GONE
        } else {
            tv.visibility = View.VISIBLE
            tv.text = msg
        }
        setCancelable(cancelable)
        if (!isShowing) {
            show()
        }
    }
}
