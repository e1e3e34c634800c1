/*
 * Shows the car types as cards that are each half the screen wide. It highlights the selected card
 * and prints an estimated price and any coupon. The price depends on two adapter fields, peopleNum
 * and isRecommendPoint, which onBind reads on every bind.
 */
package com.lantenex.jxyc.ui.express_car.adapters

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

import org.jetbrains.anko.dip

class SelectCarTypeAdapter(mData: ArrayList<CarType>) : BaseRecyclerAdapter<CarType>(
    mData,
    R.layout.item_list_select_car_type
) {
    /**
     * Multiplier applied to the fare. It starts at 1.
     */
    private var peopleNum = 1
    /**
     * When true, prices use linePointCost instead of cost.
     */
    private var isRecommendPoint = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = super.onCreateViewHolder(parent, viewType)
        holder.bind<View>(R.id.itemLayout)?.apply {
            // The card is half of the screen width minus 8dp on each side. A 1080px screen at 3x
            // density gives (1080 - 48) / 2 = 516px.
            layoutParams.width = (context.screenWidth() - dip(8) * 2) / 2
            requestLayout()
        }
        return holder
    }

    override fun onBind(holder: ViewHolder, position: Int, data: CarType) {
        val itemLayout = holder.bind<View>(R.id.itemLayout)
        val coverView = holder.bind<View>(R.id.coverView)
        // A selected card gets the bordered background, a 6dp elevation and no cover. An
        // unselected card clears all three, so a recycled view keeps no old highlight.
        if (data.isSelected) {
            itemLayout?.setBackgroundResource(R.drawable.line_9d8_bg)
            itemLayout?.let { ViewCompat.setElevation(it, context.dip(6).toFloat()) }
            coverView?.gone()
        } else {
            itemLayout?.background = null
            itemLayout?.let { ViewCompat.setElevation(it, 0f) }
            coverView?.visible()
        }
        holder.setImageURI(R.id.ivCar, data.serviceImg)
        holder.setText(R.id.tv_name, data.serviceName)
        val expectedTime = StringBuilder()
        expectedTime.append("预计")
        // Price = fare × peopleNum − couponMoney, with missing values taken as 0. For example,
        // cost 12.5, 2 people and coupon 5 pass 20 to format().
        if (isRecommendPoint) {
            expectedTime.append(String.format("%s元", ((data.linePointCost ?: 0.0) * peopleNum.toDouble() - (data.couponMoney ?: 0.0)).format()))
        }else{
            expectedTime.append(String.format("%s元", ((data.cost ?: 0.0) * peopleNum.toDouble() - (data.couponMoney ?: 0.0)).format()))
        }
        // Style and size 16 apply from index 2 to length − 1. This covers the amount between the
        // two-character 预计 prefix and the closing 元.
        SpanBuilder(expectedTime.toString())
            .style(2, expectedTime.length - 1)
            .size(2, expectedTime.length - 1, 16)
            .build().apply {
                holder.setText(R.id.tvExpectedTime, this)
            }


        holder.bind<TextView>(R.id.tv_coupon)?.apply {
            // The coupon line shows only when couponId is non-empty. The accent colour runs from
            // index 3, just after the 券已抵 prefix, up to length − 1.
            if (data.couponId.isNullOrEmpty()) {
                gone()
            } else {
                visible()
                val coupon = "券已抵${(data.couponMoney ?: 0.0).format()}元"
                text = SpanBuilder(coupon).color(context, 3, coupon.length - 1, R.color.colorAccent).build()
            }
        }
    }

    /**
     * Both setters redraw every row, because every price depends on the field they change.
     */
    fun setPeopleNum(num: Int) {
        peopleNum = num
        notifyDataSetChanged()
    }

    fun isRecommendPoint(recommendPoint: Boolean) {
        isRecommendPoint = recommendPoint
        notifyDataSetChanged()
    }
}
