/*
 * Binds each Order to a trip row with its time and service name, departure and destination
 * addresses and paid amount, plus a selection marker. The marker mirrors the order's isSelected
 * flag, and a click on it is forwarded to the adapter's item click listener. This adapter never
 * changes isSelected, so whoever handles that click must update the flag and rebind. Passing
 * showSelect false hides the marker.
 */
package com.lantenex.jxyc.ui.user.adapters

import android.widget.TextView

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Order

class ChooseTripAdapter(mData: ArrayList<Order>, private val showSelect: Boolean = true) : HFRecyclerAdapter<Order>(mData, R.layout.item_list_choose_trip) {

    override fun onBind(holder: ViewHolder, position: Int, data: Order) {
        holder.run {
            val tv1 = bind<TextView>(R.id.tv_selected)
            tv1.isSelected = data.isSelected
            setText(R.id.tv_start_time, data.parseTime() + "  " + data.serviceName)
            setText(R.id.tv_start_address, data.depAddress)
            setText(R.id.tv_end_address, data.destAddress)
            setText(R.id.tv_price, data.payMoney.format() + "元")
            if (showSelect) {
                tv1.visible()
            } else {
                tv1.gone()
            }
            // The listener gets the position captured at bind time, so rows must be rebound after
            // items move for the reported position to stay correct.
            tv1.setOnClickListener { v ->
                mOnItemClickListener?.onItemClick(v, position)
            }
        }
    }

}
