/*
 * Shows each CityPoint's pointName in the tv_content view of the hot-address grid item.
 */
package com.lantenex.jxyc.ui.special_car.adapters

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.CityPoint

class HotAddressAdapter(mData : ArrayList<CityPoint>) : HFRecyclerAdapter<CityPoint>(mData, R.layout.item_grid_hot_address){
    override fun onBind(holder: ViewHolder, position: Int, data: CityPoint) {
        holder.setText(R.id.tv_content, data.pointName)
    }
}
