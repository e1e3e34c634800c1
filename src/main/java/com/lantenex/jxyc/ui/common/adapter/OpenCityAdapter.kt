/*
 * Shows each City as one list row whose tv_content text is its city field; item clicks are wired
 * by the adapter's owner.
 */
package com.lantenex.jxyc.ui.common.adapter

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.City

class OpenCityAdapter(mData: ArrayList<City>) : HFRecyclerAdapter<City>(mData, R.layout.item_list_open_city) {

    override fun onBind(holder: ViewHolder, position: Int, data: City) {
        holder.setText(R.id.tv_content, data.city)
    }

}
