/*
 * Reuses the special line trip row, then replaces the tv_right text with the order's stateStr
 * after the parent has bound it.
 */
package com.lantenex.jxyc.adapters

import cn.kt.baselib.adapter.util.ViewHolder
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Order
import java.util.ArrayList

/**
 * 快车、出租车、专车行程适配器：同专线行程列表，状态用乘客端文案
 */
class TripAdapter(mData: ArrayList<Order>) : com.lantenex.jxyc.ui.special_line.adapters.TripAdapter(mData) {
    override fun onBind(holder: ViewHolder, position: Int, data: Order) {
        super.onBind(holder, position, data)
        holder.setText(R.id.tv_right, data.stateStr())
    }
}
