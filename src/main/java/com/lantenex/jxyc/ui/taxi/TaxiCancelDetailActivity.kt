/*
 * Shows who cancelled an order passed under "data", the cancellation fee, the reason and the
 * remark, with "无" shown when the remark is null or empty.
 */
package com.lantenex.jxyc.ui.taxi

import android.os.Bundle
import android.widget.TextView

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.format

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Order

class TaxiCancelDetailActivity : TitleActivity() {
    // 取消详情
    private val order: Order by lazy {
        // The cast throws on first access if the extra is absent or not an Order.
        intent.getSerializableExtra("data") as Order
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_tc_trip_canceled)
        // 20: cancelled by user, 21: by driver, 22: by platform
        when (order.state) {
            // A state outside 20 to 22 matches no branch, so tv_cancel_by keeps whatever the
            // layout sets.
            20 -> {
                (findViewById(R.id.tv_cancel_by) as TextView).setText("用户取消")
            }
            21 -> {
                (findViewById(R.id.tv_cancel_by) as TextView).setText("司机取消")
            }
            22 -> {
                (findViewById(R.id.tv_cancel_by) as TextView).setText("平台取消")
            }
        }
        (findViewById(R.id.tv_cost) as TextView).text = "¥${order.cancelMoney.format()}"
        (findViewById(R.id.tv_reason) as TextView).text = order.reason
        (findViewById(R.id.tv_detail) as TextView).text =
                if (order.reasonMark.isNullOrEmpty()) "无" else order.reasonMark
        setTitle("取消详情")
    }


}
