/*
 * Binds each InvoiceTrip into a trip row: the riding time from parseCNTime and the service name
 * are joined by two spaces, departure and destination addresses fill their fields, and the amount
 * is formatted with 元 appended.
 */
package com.lantenex.jxyc.ui.user.adapters

import android.widget.TextView

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.InvoiceTrip
import com.lantenex.jxyc.utils.parseCNTime

class InvoiceTripAdapter(mData: ArrayList<InvoiceTrip>) :HFRecyclerAdapter<InvoiceTrip>(mData, R.layout.item_list_choose_trip) {

    override fun onBind(
        holder: ViewHolder,
        position: Int,
        data: InvoiceTrip
    ) {
        val tvSelected = holder.bind<TextView>(R.id.tv_selected)
        holder.setText(R.id.tv_start_time, data.ridingTime.parseCNTime() + "  " + data.serviceName)
        holder.setText(R.id.tv_start_address, data.depAddress)
        holder.setText(R.id.tv_end_address, data.destAddress)
        holder.setText(R.id.tv_money, data.money.format() + "元")
        // Every bind hides the selection marker, so these rows never show a selected state.
        tvSelected.gone()
    }
}
