/*
 * Shows who cancelled an order, what the cancellation cost and why, all read from an Order passed
 * in the serializable extra "data". The order state picks the canceller label, and the fee, reason
 * and remark fill their own text views.
 */
package com.lantenex.jxyc.ui.special_car

import android.os.Bundle
import android.widget.TextView
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.format
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Order

/**
 * 取消详情
 */
class SPCancelDetailActivity : TitleActivity() {
    /**
     * The cast throws if the extra is missing or is not an Order, so every caller must pass one.
     */
    private val order: Order by lazy {
        intent.getSerializableExtra("data") as Order
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_trip_canceled)
        val type = order.state

        // Any state other than 20, 21 or 22 leaves the label as the layout defines it.
        if (type == 20) {
            findViewById<TextView>(R.id.tv_cancel_by).text = "用户取消"
        } else if (type == 21) {
            findViewById<TextView>(R.id.tv_cancel_by).text = "司机取消"
        } else if (type == 22) {
            findViewById<TextView>(R.id.tv_cancel_by).text = "平台取消"
        }

        findViewById<TextView>(R.id.tv_cost).text = "¥" + order.cancelMoney.format()
        findViewById<TextView>(R.id.tv_reason).text = order.reason

        val detail = order.reasonMark
        // A null or empty remark shows "无" instead of a blank field.
        findViewById<TextView>(R.id.tv_detail).text = if (detail.isNullOrEmpty()) "无" else detail

        setTitle("取消详情")
    }
}
