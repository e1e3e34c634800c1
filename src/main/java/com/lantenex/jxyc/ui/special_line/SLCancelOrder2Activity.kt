/*
 * Collects a cancellation reason and posts it to the order-cancel endpoint. In the default mode it
 * then returns RESULT_OK to the caller. When launched with type 1, it instead reloads the order
 * and opens the order detail screen with it before finishing. The order id and the type are read
 * lazily from the launching intent. submit starts the cancel request, and getData runs only after
 * a successful cancel in type 1 mode. showDialog is called before each request.
 */
package com.lantenex.jxyc.ui.special_line

import android.app.Activity
import android.os.Bundle
import android.widget.RadioButton
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.defaultScheduler

import com.google.gson.JsonPrimitive
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.toRequestBody

import kotlinx.android.synthetic.main.activity_cancel_order2.*

import org.jetbrains.anko.startActivity

class SLCancelOrder2Activity : TitleActivity() {

    private val id: String? by lazy { intent.getStringExtra("id") }
    /**
     * A missing extra gives 0, which takes the plain setResult-and-finish path after cancelling.
     */
    private val type: Int by lazy { intent.getIntExtra("type", 0) }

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
        // RadioGroup reports -1 when no button is checked, so nothing is sent until a reason is
        // picked.
        if (checkedId == -1) {
            Toast.makeText(this, "请选择取消原因", Toast.LENGTH_SHORT).show()
            return
        }

        // Trimmed, so text made only of spaces counts as empty in the rb8 check below.
        val content = et_content.text.toString().trim()
        // rb8 requires a typed reason
        if (rb8.isChecked) {
            if (content.isEmpty()) {
                Toast.makeText(this, "请输入取消原因", Toast.LENGTH_SHORT).show()
                return
            }
        }

        // The label of the checked button is sent as the reason. The typed text goes as reasonMark
        // for every choice, and may be empty for choices other than rb8.
        val reason = rg.findViewById<RadioButton>(checkedId).text.toString()

        showDialog()
        Api.get().post("sb/userOrder/cancelOrder",
            mapOf("reason" to reason,
                "reasonMark" to content,
                "isCancelDriver" to "0",
                "orderId" to id).toRequestBody()
        )
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonPrimitive>(this as RequestHelper) {
                override fun onSuccess(data: JsonPrimitive?, msg: String?) {
                    Toast.makeText(this@SLCancelOrder2Activity, "订单取消成功", Toast.LENGTH_SHORT).show()
                    // In type 1 a new dialog is shown because a second request, the order reload,
                    // follows.
                    if (type == 1) {
                        showDialog()
                        getData()
                    } else {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }

                override fun showToast(): Boolean = true
            })
    }


    fun getData() {
        Api.get().post("sb/userOrder/getOrderInfo", mapOf("orderId" to id).toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<Order>(this as RequestHelper) {
                override fun onSuccess(data: Order?, msg: String?) {
                    // If the reload returns no order, nothing happens and this screen stays open.
                    data?.let {
                        startActivity<SLOrderDetailActivity>("data" to it)
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }

                override fun showToast(): Boolean = true
            })
    }

}
