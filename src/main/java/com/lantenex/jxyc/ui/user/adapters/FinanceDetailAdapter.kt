/*
 * Binds each Record to a finance-history row showing its remark, a signed and colored amount
 * chosen by type code, and its reformatted creation time. Only the row at position 0 gets an 8dp
 * top margin.
 */
package com.lantenex.jxyc.ui.user.adapters

import android.support.v4.content.ContextCompat
import android.view.ViewGroup
import android.widget.TextView

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.parserTime
import cn.kt.baselib.utils.toTime

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Record

import org.jetbrains.anko.dip

class FinanceDetailAdapter(mData: ArrayList<Record>) : HFRecyclerAdapter<Record>(mData, R.layout.item_list_all_record) {

    override fun onBind(holder: ViewHolder, position: Int, data: Record) {
        holder.run {
            val layoutParams = itemView.layoutParams
            // The margin changes only when the layout params support margins. Other positions
            // reset it to 0 so a recycled view doesn't keep the first row's 8dp.
            if (layoutParams is ViewGroup.MarginLayoutParams) {
                if (position == 0) {
                    layoutParams.topMargin = context.dip(8)
                } else {
                    layoutParams.topMargin = 0
                }
            }
            setText(R.id.tv_type, data.remark)
            val tvPrice = bind<TextView>(R.id.tv_price)

            // Types 1, 4, 7, 11, 12 and 21 show a minus sign in red; every other type, e.g. 3,
            // shows a plus sign in color_45c.
            when (data.type) {
                1, 4, 7, 11, 12, 21 -> {
                    tvPrice.setTextColor(ContextCompat.getColor(context, R.color.red))
                    tvPrice.text = "-¥${data.money.format("##.##")}"
                }
                else -> {
                    tvPrice.setTextColor(ContextCompat.getColor(context, R.color.color_45c))
                    tvPrice.text = "+¥${data.money.format("##.##")}"
                }
            }
            // createTime is parsed and reformatted with toTime's default pattern.
            setText(R.id.tv_time, data.createTime.parserTime().toTime())
        }
    }

}
