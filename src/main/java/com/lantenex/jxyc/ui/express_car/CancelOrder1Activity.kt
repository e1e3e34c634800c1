/*
 * Collects a cancellation reason for an order from the radio group rg and an optional description,
 * then posts them to the cancel endpoint along with the order id taken from the launching intent.
 * When the cancel succeeds, or the server reports the order as already cancelled, orderCanceled
 * decides what happens next. With type 1 it fetches the order and opens OrderDetailActivity with
 * it. Otherwise it finishes at once with RESULT_OK.
 */
package com.lantenex.jxyc.ui.express_car

import android.app.Activity
import android.os.Bundle
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler

import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.toRequestBody

import kotlinx.android.synthetic.main.activity_cancel_order1.*

import org.jetbrains.anko.startActivity

class CancelOrder1Activity : TitleActivity() {
    /**
     * Resolved lazily from the intent on first use and sent unchanged as orderId in both requests.
     * It is null if the extra is absent.
     */
    private val id by lazy { intent.getStringExtra("id") }
    /**
     * Defaults to 0 when the extra is missing; only the value 1 routes to the order detail screen.
     */
    private val type by lazy { intent.getIntExtra("type", 0) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel_order1)
        setTitle("取消原因")
        findViewById<TextView>(R.id.tv_submit).setOnClickListener { submit() }
    }

    private fun submit() {
        val checkedRadioButtonId = rg.checkedRadioButtonId
        // RadioGroup reports -1 when no button is checked.
        if (checkedRadioButtonId == -1) {
            Toast.makeText(this, "请选择取消原因", Toast.LENGTH_SHORT).show()
            return
        }
        val content = et_content.text.toString().trim()
        // Only rb4 demands a description; for any other option an empty trimmed text is still sent
        // as reasonMark.
        if (rb4.isChecked && content.isEmpty()) {
            Toast.makeText(this, "请输入具体描述", Toast.LENGTH_SHORT).show()
            return
        }
        // The reason sent is the checked button's visible label, so editing the layout text
        // changes what the server receives.
        val reason = rg.findViewById<RadioButton>(checkedRadioButtonId).text.toString()
        showDialog()
        Api.get().post(
                "ec/userOrder/cancelOrder", mapOf(
                "reason" to reason,
                "reasonMark" to content,
                "isCancelDriver" to "0",
                "orderId" to id
        ).toRequestBody()
        ).defaultScheduler().subscribe(object : RespSubscriber<JsonObject>(this@CancelOrder1Activity) {
            override fun onSuccess(data: JsonObject?, msg: String?) {
                Toast.makeText(this@CancelOrder1Activity, "订单取消成功", Toast.LENGTH_SHORT).show()
                orderCanceled()
            }

            override fun showToast(): Boolean = true

            // The server's own error message is shown first; matching text then falls through to
            // the same follow-up as success.
            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
                // The order had already been cancelled on the server side
                if (msg.contains("已取消")) {
                    orderCanceled()
                }
            }
        })
    }

    /**
     * Shared by both cancel callbacks, so a success and an already-cancelled error lead to the
     * same exit.
     */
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
        Api.get().post(
                "ec/userOrder/getOrderInfo", mapOf("orderId" to id).toRequestBody()
        ).defaultScheduler().subscribe(object : RespSubscriber<Order>(this@CancelOrder1Activity) {
            override fun onSuccess(data: Order?, msg: String?) {
                // A null order leaves the activity open with no result set.
                data?.let {
                    startActivity<OrderDetailActivity>("data" to it)
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }

            override fun showToast(): Boolean = true

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
            }
        })
    }
}
