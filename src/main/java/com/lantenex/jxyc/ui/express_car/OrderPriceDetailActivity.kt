/*
 * Shows the fee breakdown of an Order passed under the "data" extra: the total, then the start,
 * mileage, time, waiting, long-distance, night and coupon amounts. Each amount is run through
 * format and given a trailing 元. Line items are styled by setMoneyUI, which colours and sizes the
 * number but not the unit. The total does the reverse and styles only the final 元 character.
 */
package com.lantenex.jxyc.ui.express_car

import android.support.v7.widget.RecyclerView
import android.widget.TextView

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.format

import com.lantenex.jxyc.R
import com.lantenex.jxyc.adapters.initFQA
import com.lantenex.jxyc.models.Order

import android.os.Bundle

class OrderPriceDetailActivity : TitleActivity() {
    /**
     * The cast throws if the extra is missing or not an Order, so callers must always pass one.
     */
    private val order: Order by lazy { intent.getSerializableExtra("data") as Order }
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_price_detail)
        setTitle("收费明细")
        val mRecyclerView = findViewById<RecyclerView>(R.id.mRecyclerView)
        initFQA(mRecyclerView)

        // For a string such as "30元" (length 3), the span from 2 to 3 covers only 元, which gets
        // size 14 and color_33.
        val orderMoney = "${format(order.money)}元"
        findViewById<TextView>(R.id.tv_order_money).text = SpanBuilder(orderMoney)
                .size(orderMoney.length - 1, orderMoney.length, 14)
                .color(this, orderMoney.length - 1, orderMoney.length, R.color.color_33)
                .build()

        val startFee = "${format(order.startFee)}元"
        findViewById<TextView>(R.id.tv_start_fee).setMoneyUI(startFee)

        // Labels show the distance or minutes that each fee was charged for, next to the amount.
        findViewById<TextView>(R.id.tv_mile_fee1).text = "里程费（${format(order.orderKm)}公里）"
        val mileFee = "${format(order.orderFee)}元"
        findViewById<TextView>(R.id.tv_mile_fee).setMoneyUI(mileFee)

        findViewById<TextView>(R.id.tv_time_fee1).text = "时长费（${order.orderTimeMin}分钟）"
        val timeFee = "${format(order.orderTimeFee)}元"
        findViewById<TextView>(R.id.tv_time_fee).setMoneyUI(timeFee)

        findViewById<TextView>(R.id.tv_wait_fee1).text = "等待费（${order.orderWaitMin}分钟）"
        val waitFee = "${format(order.orderWaitFee)}元"
        findViewById<TextView>(R.id.tv_wait_fee).setMoneyUI(waitFee)

        findViewById<TextView>(R.id.tv_long_mile_fee1).text = "远途费（${format(order.orderLongKm)}公里）"
        val longMileFee = "${format(order.orderLongFee)}元"
        findViewById<TextView>(R.id.tv_long_mile_fee).setMoneyUI(longMileFee)

        val nightMileFee = "${format(order.orderNightKmFee)}元" //夜间里程费
        findViewById<TextView>(R.id.tv_night_mile_fee).setMoneyUI(nightMileFee)

        val nightTimeFee = "${format(order.orderNightTimeFee)}元" //夜间时长费
        findViewById<TextView>(R.id.tv_night_fee).setMoneyUI(nightTimeFee)


        val couponFee = "${format(order.couponMoney)}元"
        findViewById<TextView>(R.id.tv_coupon_fee).setMoneyUI(couponFee)
    }

    /**
     * The span from 0 to length-1 covers every character except the last, so in "8元" only the 8
     * turns deep red at size 16.
     */
    private fun TextView.setMoneyUI(s: String) {
        text = SpanBuilder(s)
                .color(this@OrderPriceDetailActivity, 0, s.length - 1, R.color.deep_red)
                .size(0, s.length - 1, 16)
                .build()
    }
}
