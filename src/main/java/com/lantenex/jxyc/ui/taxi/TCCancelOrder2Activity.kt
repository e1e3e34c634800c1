/*
 * Same cancellation flow as TCCancelOrder1Activity, run against the activity_cancel_order2 layout.
 * The user picks a reason, which is posted with an optional description to the cancel endpoint.
 * Success, or an error containing "已取消", calls orderCanceled. With type 1 the order is reloaded
 * and shown in TaxiOrderDetailActivity; with any other type the screen returns RESULT_OK and
 * finishes.
 */
package com.lantenex.jxyc.ui.taxi

import android.app.Activity
import android.os.Bundle
import android.widget.RadioButton

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler

import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.toRequestBody

import kotlinx.android.synthetic.main.activity_cancel_order2.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class TCCancelOrder2Activity : TitleActivity() {

    /**
     * The order id from the "id" extra, used by both the cancel request and the detail request.
     */
    private val id by lazy { intent.getStringExtra("id") }
    /**
     * Defaults to 0 when the extra is absent; only 1 leads to the detail screen.
     */
    private val type by lazy { intent.getIntExtra("type", 0) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel_order2)
        setTitle("取消原因")

        tv_submit.setOnClickListener {
            submit()
        }
    }

    private fun submit() {
        val checkedId = rg.checkedRadioButtonId
        // -1 means no radio button is checked.
        if (checkedId == -1) {
            toast("请选择取消原因")
            return
        }

        val description = et_content.text.toString().trim()
        // In this layout rb8 is the reason that requires text; the others may be sent with an
        // empty reasonMark.
        if (rb8.isChecked && description.isEmpty()) {
            toast("请输入具体描述")
            return
        }

        val rb = rg.findViewById<RadioButton>(checkedId)
        val reason = rb.text.toString()
        // The label of the checked button becomes the reason, and isCancelDriver is fixed at "0".
        val map = mapOf("reason" to reason, "reasonMark" to description, "isCancelDriver" to "0", "orderId" to id)
        showDialog()
        Api.get().post("tc/userOrder/cancelOrder", map.toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun showToast(): Boolean = true

                    override fun onSuccess(data: JsonObject?, msg: String?) {
                        toast("订单取消成功")
                        orderCanceled()
                    }

                    override fun onError(code: Int, error: String) {
                        super.onError(code, error)
                        // A server reply saying the order is already cancelled is handled like a
                        // success, so the screen still closes or moves on.
                        if (error.contains("已取消")) {
                            orderCanceled()
                        }
                    }
                })
    }

    fun orderCanceled() {
        if (type == 1) {
            //type为1时查询订单详情
            showDialog()
            getData()
        } else {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    private fun getData() {
        Api.get().post("tc/userOrder/getOrderInfo", mapOf("orderId" to id).toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<Order>(this) {
                    override fun showToast(): Boolean = true

                    override fun onSuccess(t: Order?, extra: String?) {
                        // With no order returned, the screen neither navigates nor finishes, so
                        // the user stays here.
                        if (t == null) {
                            return
                        }
                        startActivity<TaxiOrderDetailActivity>("data" to t)
                        // The result is set before finishing so the caller is told the order was
                        // cancelled.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun onError(code: Int, error: String) {
                        super.onError(code, error)
                    }
                })
    }
}
