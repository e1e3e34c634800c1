/*
 * Shows the fare breakdown of an Order passed in the launching Intent under "data": the total
 * paid, then the start, mileage, duration, waiting, long-distance, night and coupon amounts. Each
 * amount goes through format and gets a trailing "元". setMoneyUI styles the line items. The total
 * is styled inline with a different span.
 */
package com.lantenex.jxyc.ui.special_car

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.widget.TextView

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.format

import com.lantenex.jxyc.R
import com.lantenex.jxyc.adapters.initFQA
import com.lantenex.jxyc.models.Order

class SPOrderPriceDetailActivity : TitleActivity() {


    /**
     * Lazy, so the extra is read and cast on first use in onCreate. If the extra is missing or is
     * not an Order, the cast fails there.
     */
    private val order by lazy {
        intent.getSerializableExtra("data") as Order
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_price_detail)
        setTitle("收费明细")

        val mRecyclerView = findViewById<RecyclerView>(R.id.mRecyclerView)
        initFQA(mRecyclerView)

        //实际支付
        val totalMoney = "${format(order.money)}元"
        // Only the last character, the "元" unit, gets size 14 and color_33. For example, "12.50元"
        // has length 6, so the span 5..6 covers just "元" and the digits keep the layout's style.
        findViewById<TextView>(R.id.tv_order_money).text =
                SpanBuilder(totalMoney)
                        .size(totalMoney.length - 1, totalMoney.length, 14)
                        .color(this, totalMoney.length - 1, totalMoney.length, R.color.color_33)
                        .build()

        //总起步价
        setMoneyUI(findViewById(R.id.tv_start_fee), "${format(order.startFee)}元")
        //收费公里数
        findViewById<TextView>(R.id.tv_mile_fee1).text = "里程费（${format(order.orderKm)}公里）"
        // Kilometre values go through format, while the minute counts on the next labels are
        // inserted as they are.
        setMoneyUI(findViewById(R.id.tv_mile_fee), "${format(order.orderFee)}元")
        //收费时间
        findViewById<TextView>(R.id.tv_time_fee1).text = "时长费（${order.orderTimeMin}分钟）"
        setMoneyUI(findViewById(R.id.tv_time_fee), "${format(order.orderTimeFee)}元")
        //等待时间
        findViewById<TextView>(R.id.tv_wait_fee1).text = "等待费（${order.orderWaitMin}分钟）"
        setMoneyUI(findViewById(R.id.tv_wait_fee), "${format(order.orderWaitFee)}元")
        //远途里程数
        findViewById<TextView>(R.id.tv_long_mile_fee1).text = "远途费（${format(order.orderLongKm)}公里）"
        setMoneyUI(findViewById(R.id.tv_long_mile_fee), "${format(order.orderLongFee)}元")
        //夜间路程
        setMoneyUI(findViewById(R.id.tv_night_mile_fee), "${format(order.orderNightKmFee)}元")
        //夜间时间
        setMoneyUI(findViewById(R.id.tv_night_fee), "${format(order.orderNightTimeFee)}元")
        //优惠券金额
        setMoneyUI(findViewById(R.id.tv_coupon_fee), "${format(order.couponMoney)}元")
    }

    /**
     * Colors and sizes the range 0 until length-1, which is everything except the trailing unit
     * character. Every caller appends "元", so the text always has at least one character.
     */
    private fun setMoneyUI(textView : TextView, text : String){
        textView.text =
                SpanBuilder(text)
                        .color(this, 0, text.length - 1, R.color.deep_red)
                        .size(0, text.length - 1, 16)
                        .build()
    }
}
