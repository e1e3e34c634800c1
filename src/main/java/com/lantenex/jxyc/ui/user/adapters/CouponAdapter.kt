/*
 * Binds each Coupon to a coupon card. Its type picks the look of the background and the state
 * icon, and serviceModuleIds picks the title and usage-limit texts. The expiry date, amount and
 * minimum spend are then formatted into the remaining views. Clicks on the delete view go to the
 * adapter's item click listener with the row position.
 */
package com.lantenex.jxyc.ui.user.adapters

import android.view.View
import android.widget.ImageView

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.parserTime
import cn.kt.baselib.utils.toTime
import cn.kt.baselib.utils.visible

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Coupon

class CouponAdapter(mData: ArrayList<Coupon>) : HFRecyclerAdapter<Coupon>(mData, R.layout.item_list_coupon) {

    override fun onBind(holder: ViewHolder, position: Int, data: Coupon) {
        holder.run {
            val rlBg = bind<View>(R.id.rl_bg)
            val ivState = bind<ImageView>(R.id.iv_state)
            // Type 0 hides the state icon and selects the background; type 1 shows the icon
            // unselected; any other type shows it selected. Every branch sets the background
            // selection and the icon visibility, so a recycled card does not keep the previous
            // coupon's look.
            when {
                data.type == 0 -> {
                    ivState.gone()
                    rlBg.isSelected = true
                }
                data.type == 1 -> {
                    ivState.isSelected = false
                    rlBg.isSelected = false
                    ivState.visible()
                }
                else -> {
                    ivState.visible()
                    ivState.isSelected = true
                    rlBg.isSelected = false
                }
            }
            with(data) {
                // serviceModuleIds is matched as a string, so any value other than "0" to "3"
                // falls to the else branch.
                when (serviceModuleIds) {
                    "0" -> {
                        setText(R.id.tv_name, "通用优惠券")
                        setText(R.id.tv_type_limit, "平台通用")
                    }
                    "1" -> {
                        setText(R.id.tv_name, "专线车优惠券")
                        setText(R.id.tv_type_limit, "仅限专线车使用")
                    }
                    "2" -> {
                        setText(R.id.tv_name, "快车优惠券")
                        setText(R.id.tv_type_limit, "仅限快车使用")
                    }
                    "3" -> {
                        setText(R.id.tv_name, "出租车优惠券")
                        setText(R.id.tv_type_limit, "仅限出租车使用")
                    }
                    else -> {
                        setText(R.id.tv_name, "出租车优惠券")
                        setText(R.id.tv_type_limit, "仅限出租车使用")
                    }
                }
            }
            // expiryDate is parsed and then reformatted to year-month-day only, dropping any time
            // of day.
            setText(R.id.tv_deadline, "有效期至 ${data.expiryDate.parserTime().toTime("yyyy-MM-dd")}")
            // The size span covers the range 0 to 1, which is only the leading ¥ sign; the amount
            // digits keep the view's own size.
            setText(R.id.tv_price, SpanBuilder("¥${data.money.format("##.##")}").size(0, 1, 14).build())
            setText(R.id.tv_limit_price, "满${data.fullMoney.format()}可用")
            // The delete tap is reported through the shared item click listener, so the handler
            // gets the tapped view and the position.
            holder.setOnClickListener(R.id.tv_delete, View.OnClickListener {
                mOnItemClickListener?.onItemClick(it, position)
            })

        }
    }

}
