/*
 * Screen showing who cancelled an order, the cancellation fee, the reason and its details. It
 * reads the Order passed as the intent extra "data".
 */
package com.lantenex.jxyc.ui.express_car

import android.os.Bundle
import android.widget.TextView

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.format

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Order

class CancelDetailActivity : TitleActivity() {

    private val order: Order by lazy { intent.getSerializableExtra("data") as Order }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_trip_canceled)
        // States 20, 21 and 22 map to user, driver and platform cancellation; any other state
        // leaves the layout's own text in place.
        when(order.state) {
            20 -> {
                findViewById<TextView>(R.id.tv_cancel_by).text = "用户取消"
            }
            21 -> {
                findViewById<TextView>(R.id.tv_cancel_by).text = "司机取消"
            }
            22 -> {
                findViewById<TextView>(R.id.tv_cancel_by).text = "平台取消"
            }
        }
        findViewById<TextView>(R.id.tv_cost).text = "¥" + (order.cancelMoney.format())
        findViewById<TextView>(R.id.tv_reason).text = order.reason
        val mark = order.reasonMark
        // A null or empty mark shows "无" so the field is never blank.
        findViewById<TextView>(R.id.tv_detail).text = if (mark.isNullOrEmpty()) "无" else mark
        setTitle("取消详情")
    }
}
