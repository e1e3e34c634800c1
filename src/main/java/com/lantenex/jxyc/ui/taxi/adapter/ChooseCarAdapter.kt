/*
 * Renders CarInfo entries as item_list_choose_car rows through the HFRecyclerAdapter base.
 */
package com.lantenex.jxyc.ui.taxi.adapter

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.CarInfo

class ChooseCarAdapter(mData: ArrayList<CarInfo>) : HFRecyclerAdapter<CarInfo>(mData, R.layout.item_list_choose_car) {

    override fun onBind(holder: ViewHolder, position: Int, data: CarInfo) {
        // Shows the vehicle number, then the brand, separated by two spaces.
        holder.setText(R.id.tvContent, "${data!!.vehicleNo}  ${data!!.brand}")
    }
}
