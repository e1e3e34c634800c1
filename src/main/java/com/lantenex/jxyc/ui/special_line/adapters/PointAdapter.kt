/*
 * Lists CityPoint entries with title, address and a distance line whose wording depends on the
 * type passed at construction.
 */
package com.lantenex.jxyc.ui.special_line.adapters

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.visible

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.CityPoint

import java.util.ArrayList

class PointAdapter(mData: ArrayList<CityPoint>, val type: Int) : HFRecyclerAdapter<CityPoint>(mData, R.layout.sl_item_list_recommend_point) {
    override fun onBind(holder: ViewHolder, position: Int, data: CityPoint) {
        holder.setText(R.id.tv_title, data.pointName)
        // Visibility is set on every bind, so a recycled row always shows the distance view
        // whatever state it had before.
        holder.bind(R.id.tv_distance).visible()
        // type 1 labels the distance as from the destination (距目的地), any other value as from the
        // user (距您); distances gets two decimals, so 3.456 shows as 3.46Km.
        if (type == 1) {
            holder.setText(R.id.tv_distance, "距目的地${String.format("%.2fKm", data.distances)}")
        } else {
            holder.setText(R.id.tv_distance, "距您${String.format("%.2fKm", data.distances)}")
        }
        holder.setText(R.id.tv_address, data.address)
    }
}
