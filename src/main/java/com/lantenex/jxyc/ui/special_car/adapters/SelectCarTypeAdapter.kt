/*
 * Shows car types as half-width cards. The selected card gets a border and elevation, and its
 * cover is hidden. Each card shows an estimated price and, when a coupon applies, the coupon
 * amount. The estimate depends on two adapter-wide settings, peopleNum and isRecommendPoint. Their
 * setters rebind every row, so changing either one reprices all cards.
 */
package com.lantenex.jxyc.ui.special_car.adapters

import android.support.v4.view.ViewCompat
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

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.dip

class SelectCarTypeAdapter(mData : ArrayList<CarType>) : BaseRecyclerAdapter<CarType>(mData, R.layout.item_list_select_car_type) {
    /**
     * Multiplier for the per-person cost, starting at 1.
     */
    private var peopleNum = 1
    private var isRecommendPoint = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = super.onCreateViewHolder(parent, viewType)
        val bodyView = holder.bind(R.id.body)
        val params = bodyView.layoutParams
        // Half the screen after two 8dp margins are removed. For example, a 1080px screen with
        // dip(8)=24 gives (1080-48)/2 = 516px. The width is set once per holder, at creation.
        params.width = (screenWidth(context) - context.dip(8) * 2) / 2
        bodyView.requestLayout()
        return holder
    }

    override fun onBind(holder: ViewHolder, position: Int, data: CarType) {
        val bodyView = holder.bind(R.id.body)
        val covertView = holder.bind(R.id.coverView)
        // Both branches set background, elevation and cover visibility, because recycled holders
        // keep the previous row's state.
        if (data.isSelected){
            bodyView.setBackgroundResource(R.drawable.line_9d8_bg)
            ViewCompat.setElevation(bodyView, context.dip(6).toFloat())
            covertView.gone()
        }else{
            bodyView.backgroundDrawable = null
            ViewCompat.setElevation(bodyView, 0f)
            covertView.visible()
        }
        holder.setImageURI(R.id.iv_icon, data.serviceImg)
        holder.setText(R.id.tv_title, data.serviceName)
        val priceText = StringBuilder()
        priceText.append("预计")
        // Unit cost is linePointCost in recommend-point mode and cost otherwise, with null counted
        // as 0. It is multiplied by peopleNum and couponMoney is subtracted. For example, cost 30,
        // 2 people and coupon 5 give 30*2-5 = 55.
        if (isRecommendPoint){
            priceText.append("${String.format("%s元", format((data.linePointCost ?: 0.0) * peopleNum - (data.couponMoney ?: 0.0)))}")
        }else{
            priceText.append("${String.format("%s元", format((data.cost ?: 0.0) * peopleNum - (data.couponMoney ?: 0.0)))}")
        }
        // Index 2 skips the two-character "预计" prefix, and length-1 excludes the trailing "元", so
        // only the amount is styled and set to size 16.
        holder.setText(R.id.tv_price, SpanBuilder(priceText.toString())
                .style(2, priceText.length - 1)
                .size(2, priceText.length - 1, 16)
                .build())
        val tv_coupon = holder.bind(R.id.tv_coupon) as TextView
        // The coupon label is shown only when couponId is non-empty. The subtraction above still
        // uses couponMoney either way.
        if (data.couponId.isNullOrEmpty()){
            tv_coupon.gone()
        }else{
            tv_coupon.visible()
            // Index 3 skips the three-character "券已抵" prefix, so only the amount is colored, not
            // the trailing "元".
            val couponPriceText = "券已抵${format(data.couponMoney ?: 0.0)}元"
            tv_coupon.text = SpanBuilder(couponPriceText)
                    .color(context, 3, couponPriceText.length - 1, R.color.colorAccent)
                    .build()
        }
    }

    /**
     * Rebinds every row, because each price depends on this count.
     */
    fun setPeopleNum(num: Int){
        this.peopleNum = num
        notifyDataSetChanged()
    }

    /**
     * Switches every card between linePointCost and cost pricing and rebinds all rows.
     */
    fun isRecommendPoint(isRecommendPoint: Boolean){
        this.isRecommendPoint = isRecommendPoint
        notifyDataSetChanged()
    }
}
