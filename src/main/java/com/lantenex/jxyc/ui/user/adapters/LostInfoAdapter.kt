/*
 * Inflates item_grid_lost_info for each LostInfo, but onBind writes nothing, so rows show only
 * what the layout itself holds.
 */
package com.lantenex.jxyc.ui.user.adapters

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.LostInfo

class LostInfoAdapter(mData: ArrayList<LostInfo>) :HFRecyclerAdapter<LostInfo>(mData, R.layout.item_grid_lost_info) {

    override fun onBind(
        holder: ViewHolder,
        position: Int,
        data: LostInfo
    ) {
    }

}
