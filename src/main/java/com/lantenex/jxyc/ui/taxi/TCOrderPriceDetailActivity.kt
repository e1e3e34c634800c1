/*
 * Shows the fee breakdown of the order passed in the launching intent under "data". It shows the
 * amount paid with its unit styled separately, the start fee, a booking-distance row only for
 * appointment orders, the service-fee discount values and the coupon amount. It also sets up the
 * list view through initFQA.
 */
package com.lantenex.jxyc.ui.taxi

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.widget.LinearLayout
import android.widget.TextView

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible

import com.lantenex.jxyc.R
import com.lantenex.jxyc.adapters.initFQA
import com.lantenex.jxyc.models.Order

class TCOrderPriceDetailActivity : TitleActivity() {
    /**
     * Read once on first access, which is in onCreate; a missing extra, or one that is not an
     * Order, makes the cast throw there.
     */
    private val order: Order by lazy {
        intent.getSerializableExtra("data") as Order
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tc_order_price_detail)
        setTitle("收费明细")

        val mRecyclerView = findViewById(R.id.mRecyclerView) as RecyclerView
        initFQA(mRecyclerView)

        // The unit is one character at the end, so the span ranges split it off. If format gives
        // "12.50", the text is "12.50元" with length 6; size 14 covers index 5 to 6 (the unit only)
        // and style covers index 0 to 5 (the number).
        val payMoney = "${order.payMoney.format()}元"
        (findViewById(R.id.tv_order_money) as TextView).text = SpanBuilder(payMoney)
                .size(payMoney.length - 1, payMoney.length, 14)
                .style(0, payMoney.length - 1)
                .build()

        (findViewById(R.id.tv_start_fee) as TextView).text = order.orderFee.format()
        // Only the value 1 shows the distance row and fills it; any other value hides the row and
        // leaves its text unset.
        if (order.isAppointmentOrder == 1) {
            (findViewById(R.id.tv_booking_distance) as TextView).text = order.appointmentServiceKm.format()
            (findViewById(R.id.llDistance) as LinearLayout).visible()
        } else {
            (findViewById(R.id.llDistance) as LinearLayout).gone()
        }
        (findViewById(R.id.tv_service_fee_discount) as TextView).text = order.appointmentServiceFeeDiscount.format()
        (findViewById(R.id.tv_service_discount_fee) as TextView).text = order.appointmentServiceDiscountFee.format()
        (findViewById(R.id.tv_coupon_fee) as TextView).text = order.couponMoney.format()
    }
}
