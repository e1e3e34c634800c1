/*
 * Shows car types as cards each half the screen wide, marking the selected one and showing a
 * one-price fare for the current passenger count. The price is unit cost times peopleNum minus
 * couponMoney, where the unit cost is linePointCost when isRecommendPoint was set true and cost
 * otherwise. setPeopleNum and isRecommendPoint change this shared state and redraw every row
 * through notifyDataSetChanged.
 */
package com.lantenex.jxyc.ui.special_line.adapters

import android.support.v4.view.ViewCompat
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cn.kt.baselib.adapter.BaseRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.screenWidth
import cn.kt.baselib.utils.visible

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.CarType

import java.util.ArrayList

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.dip

class SelectCarTypeAdapter(mData: ArrayList<CarType>) : BaseRecyclerAdapter<CarType>(mData, R.layout.item_list_select_car_type) {
    private var isRecommendPoint = false
    /**
     * Passenger count used as the price multiplier; starts at 1.
     */
    private var peopleNum = 1
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return super.onCreateViewHolder(parent, viewType).apply {
            bind(R.id.cardView).let {
                // Width is fixed once when the holder is created, so every card is half of
                // screenWidth.
                it.layoutParams.width = screenWidth(context) / 2
                it.requestLayout()
            }
        }
    }

    override fun onBind(holder: ViewHolder, position: Int, data: CarType) {
        val cardView = holder.bind<View>(R.id.cardView)
        val coverView = holder.bind<View>(R.id.coverView)
        // A selected card gets the accent border, 6dp elevation and no cover; an unselected one
        // has no background, no elevation and the cover shown.
        if (data.isSelected) {
            cardView.setBackgroundResource(R.drawable.line_accent_bg)
            ViewCompat.setElevation(cardView, context.dip(6).toFloat())
            coverView.gone()
        } else {
            cardView.backgroundDrawable = null
            ViewCompat.setElevation(cardView, 0f)
            coverView.visible()
        }
        holder.setImageURI(R.id.iv_car, data.serviceImg)
        holder.setText(R.id.tv_title, data.serviceName)
        val sb = StringBuilder()
        sb.append("一口价")
        if (isRecommendPoint) {
            // Missing values count as 0.0, e.g. linePointCost 50.0 with peopleNum 2 and
            // couponMoney 10.0 gives 90.0 before formatting.
            val str = String.format("%s元", ((data.linePointCost ?: 0.0) * peopleNum - (data.couponMoney
                    ?: 0.0)).format("##.##"))
            sb.append(str)
        } else {
            val str = String.format("%s元", ((data.cost ?: 0.0) * peopleNum - (data.couponMoney
                    ?: 0.0)).format("##.##"))
            sb.append(str)
        }
        val tvCoupon = holder.bind<TextView>(R.id.tv_coupon)
        // The coupon note appears only when couponId is non-empty, although couponMoney is
        // subtracted from the price either way.
        if (!data.couponId.isNullOrEmpty()) {
            tvCoupon.visible()
            tvCoupon.text = "(券已抵扣${(data.couponMoney ?: 0.0).format("##.##")}元)"
        } else
            tvCoupon.gone()

        // The span starts at offset 3, right after the three-character 一口价 prefix, and ends at the
        // first 元, so only the amount is red and sized 16.
        val index = sb.indexOf("元")
        val spans = SpanBuilder(sb.toString())
                .color(context, 3, index, R.color.red)
                .size(3, index, 16)
                .build()
        holder.setText(R.id.tv_price, spans)
    }

    fun setPeopleNum(num: Int) {
        peopleNum = num
        this.notifyDataSetChanged()
    }

    fun isRecommendPoint(isRecommendPoint: Boolean) {
        this.isRecommendPoint = isRecommendPoint
        this.notifyDataSetChanged()
    }
}
