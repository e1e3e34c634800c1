/*
 * Lets the user cancel an order after choosing a cancellation reason. `submit` validates the radio
 * choice and, for rb4, a typed note. It then posts to "sb/userOrder/cancelOrder" with
 * `isCancelDriver` fixed at "0". What happens on success depends on the intent's `type` extra.
 * When it is 1, `getData` is chained to reload the order and open SLOrderDetailActivity with it.
 * Otherwise the activity returns RESULT_OK straight away; both paths finish this screen.
 */
package com.lantenex.jxyc.ui.special_line

import android.app.Activity
import android.os.Bundle
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler

import com.google.gson.JsonPrimitive
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.toRequestBody

import org.jetbrains.anko.startActivity

class SLCancelOrder1Activity : TitleActivity() {
    private val id by lazy {
        intent.getStringExtra("id")
    }

    /**
     * Defaults to 0 when the extra is absent. Only the value 1 selects the reload-and-open-details
     * path after cancelling.
     */
    val type by lazy {
        intent.getIntExtra("type",0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel_order1)
        setTitle("取消原因")

        findViewById<TextView>(R.id.tv_submit).setOnClickListener {
            submit()
        }
    }

    private fun submit() {
        val rg = findViewById<RadioGroup>(R.id.rg)
        val checkedId = rg.checkedRadioButtonId
        if (checkedId == -1) {
            Toast.makeText(this, "请选择取消原因", Toast.LENGTH_SHORT).show()
            return
        }

        val content = findViewById<EditText>(R.id.et_content).text.toString().trim()
        // Choosing rb4 makes the typed note mandatory; the other reasons accept an empty note.
        if (findViewById<RadioButton>(R.id.rb4).isChecked && content.length == 0) {
            Toast.makeText(this, "请输入取消原因", Toast.LENGTH_SHORT).show()
            return
        }
        val reason = findViewById<RadioGroup>(R.id.rg).findViewById<RadioButton>(checkedId).text.toString()
        showDialog()
        // `reasonMark` is always sent, even as an empty string. This differs from the complaint
        // screen, which drops empty fields.
        Api.get().post("sb/userOrder/cancelOrder",
            mapOf("reason" to reason,"reasonMark" to content,"isCancelDriver" to "0","orderId" to id).toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonPrimitive>(this) {
                override fun onSuccess(data: JsonPrimitive?, message: String?) {
                    Toast.makeText(this@SLCancelOrder1Activity, "订单取消成功", Toast.LENGTH_SHORT).show()
                    // The loading dialog is shown again because a second request, `getData`,
                    // follows before the screen can close.
                    if(type == 1) {
                        showDialog()
                        getData()
                    } else {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }

                override fun showToast(): Boolean {
                    return true
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    /**
     * Fetches the just-cancelled order by the same id so the detail screen shows its updated
     * state. This should run only after the cancel call succeeds.
     */
    fun getData() {
        Api.get().post("sb/userOrder/getOrderInfo",
            mapOf("orderId" to id).toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<Order>(this) {
                override fun onSuccess(order: Order?, message: String?) {
                    // A null order does nothing: no detail screen opens and this activity stays
                    // open without setting a result.
                    order?.let {
                        // The Order object is passed under the "data" extra, which
                        // SLOrderDetailActivity is launched with.
                        startActivity<SLOrderDetailActivity>("data" to it)
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }

                override fun showToast(): Boolean {
                    return true
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }
}
