/*
 * Lets the user pick a reason for cancelling a special-car order from the activity_cancel_order2
 * layout and sends it with the order id to the cancel endpoint. The id and type extras come lazily
 * from the launching intent. submit validates the choice and the text before posting. Both success
 * and an error saying the order is already canceled continue in orderCanceled. That step either
 * reloads the order via getData and opens its detail page, or finishes immediately with RESULT_OK.
 */
package com.lantenex.jxyc.ui.special_car

import android.app.Activity
import android.os.Bundle
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler

import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.toRequestBody

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class SPCancelOrder2Activity : TitleActivity() {

    private val id by lazy { intent.getStringExtra("id") }
    /**
     * A missing extra yields 0, so orderCanceled closes the screen without reloading.
     */
    private val type by lazy { intent.getIntExtra("type", 0) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel_order2)
        setTitle("取消原因")

        findViewById<TextView>(R.id.tv_submit).setOnClickListener {
            submit()
        }
    }

    private fun submit() {
        val rg = findViewById<RadioGroup>(R.id.rg)
        val id_check = rg.getCheckedRadioButtonId()
        // -1 is the value RadioGroup reports when no button is checked; the user must choose a
        // reason first.
        if (id_check == -1) {
            toast("请选择取消原因")
            return
        }

        val mark = findViewById<EditText>(R.id.et_content).text.toString().trim()

        val rb = findViewById<RadioButton>(R.id.rb8)
        // rb8 is the one option that requires a description; every other choice may send an empty
        // reasonMark after trimming.
        if (rb.isChecked && mark.isEmpty()) {
            toast("请输入具体描述")
            return
        }

        val rb_check = rg.findViewById<RadioButton>(id_check)
        // The checked button's displayed text becomes the reason field.
        val cause = rb_check.text.toString()

        showDialog()
        // The request always marks isCancelDriver as "0".
        Api.get().post("sp/userOrder/cancelOrder",
                mapOf("reason" to cause, "reasonMark" to mark, "isCancelDriver" to "0",
                        "orderId" to id).toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun onSuccess(data: JsonObject?, msg: String?) {
                        toast("订单取消成功")
                        orderCanceled()
                    }
                    override fun showToast(): Boolean = true
                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        // Treating a message containing 已取消 as done lets a repeated cancel still
                        // close the page.
                        if (msg.contains("已取消")) {
                            orderCanceled()
                        }
                    }
                })
    }

    // type 1 reloads the order and opens its detail page, otherwise just closes
    internal fun orderCanceled() {
        if (type == 1) {
            showDialog()
            getData()
        } else {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    private fun getData() {
        Api.get().post("sp/userOrder/getOrderInfo",
                mapOf("orderId" to id).toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<Order>(this){
                    override fun onSuccess(data: Order?, msg: String?) {
                        // A null order leaves the screen open, with nothing started.
                        data?.run {
                            startActivity<SPOrderDetailActivity>("data" to this)
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }
                    override fun showToast(): Boolean = true
                })
    }
}
