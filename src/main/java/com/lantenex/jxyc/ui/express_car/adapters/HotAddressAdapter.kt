/*
 * Fills each cell of the hot-address grid with the pointName of one CityPoint, using the
 * item_grid_hot_address layout.
 */
package com.lantenex.jxyc.ui.express_car.adapters

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.CityPoint

import java.util.ArrayList

class HotAddressAdapter(mData: ArrayList<CityPoint>) : HFRecyclerAdapter<CityPoint>(mData, R.layout.item_grid_hot_address) {
    override fun onBind(holder: ViewHolder, position: Int, data: CityPoint) {
        holder.setText(R.id.tv_content, data.pointName)
    }
}
