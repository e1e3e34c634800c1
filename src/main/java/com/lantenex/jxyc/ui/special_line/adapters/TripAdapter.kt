/*
 * Binds each Order to a trip-list row: creation time, a state label coloured by numeric state, a
 * summary of departure time, passenger count and service name, both addresses, and an optional
 * mark.
 */
package com.lantenex.jxyc.ui.special_line.adapters

import android.support.v4.content.ContextCompat
import android.widget.TextView

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Order

import java.util.ArrayList

import org.jetbrains.anko.textColor

/**
 * 行程适配器
 */
open class TripAdapter(mData: ArrayList<Order>) : HFRecyclerAdapter<Order>(mData, R.layout.item_list_trip) {
    override fun onBind(holder: ViewHolder, position: Int, data: Order) {
        holder.setText(R.id.tv_trip_state, data.createTime)
        val tvState = holder.bind<TextView>(R.id.tv_right)
        // stateStr(1) supplies the label text; the when below only picks its colour.
        tvState.text = data.stateStr(1)
        // States 2 and 5 are red, 3 and 4 colorAccent, 8 and 20 to 22 color_b0b, and 6, 7 and any
        // other state color_33.
        when (data.state) {
            2 -> {
                tvState.textColor = ContextCompat.getColor(context, R.color.red)
            }
            3, 4 -> {
                tvState.textColor = ContextCompat.getColor(context, R.color.colorAccent)
            }
            5 -> {
                tvState.textColor = ContextCompat.getColor(context, R.color.red)
            }
            6, 7 -> {
                tvState.textColor = ContextCompat.getColor(context, R.color.color_33)
            }
            8 -> {
                tvState.textColor = ContextCompat.getColor(context, R.color.color_b0b)
            }
            20, 21, 22 -> {
                tvState.textColor = ContextCompat.getColor(context, R.color.color_b0b)
            }
            else -> {
                tvState.textColor = ContextCompat.getColor(context, R.color.color_33)
            }
        }
        // With ridingNum 2 this reads as the parsed time, then 2人乘车, then the service name,
        // separated by spaces.
        holder.setText(R.id.tv_start_time, "${data.parseTime()} ${data.ridingNum}人乘车 ${data.serviceName}")
        holder.setText(R.id.tv_start_location, data.depAddress)
        holder.setText(R.id.tv_end_location, data.destAddress)
        val tvLinkTo = holder.bind<TextView>(R.id.tv_link_to)
        // Both branches set visibility, so a recycled row never keeps a stale mark; a null or
        // empty mark hides the view.
        if (data.mark.isNullOrEmpty()) {
            tvLinkTo.gone()
        } else {
            tvLinkTo.visible()
            tvLinkTo.text = data.mark
        }
    }


}
