/*
 * Lists start-address search results of two row kinds that share one data list. getItemViewType
 * returns each normal row's own type. onCreateViewHolder swaps in a title layout for viewType 1,
 * and onBind branches on the same type so each row is bound against the matching views. Non-title
 * rows show a tip or a point.
 */
package com.lantenex.jxyc.ui.special_car.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.visible

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.SearchResult

class SearchStartAddressAdapter(mData : ArrayList<SearchResult>) : HFRecyclerAdapter<SearchResult>(mData, R.layout.item_list_search_start_address) {
    override fun onBind(holder: ViewHolder, position: Int, data: SearchResult) {
        // Type 1 rows get the title layout from onCreateViewHolder. Only tv_title is used here,
        // with typeIcon as its left drawable.
        if (data.type == 1) {
            val tv_title = holder.bind(R.id.tv_title) as TextView
            tv_title.text = data.content
            tv_title.setCompoundDrawablesWithIntrinsicBounds(data.typeIcon, 0, 0, 0)
        } else {
            // Content falls back to district when address is null or empty. invisible hides the
            // distance while keeping its space.
            if (data.tip != null) {
                holder.setText(R.id.tv_title, data.tip?.name)
                holder.setText(R.id.tv_content, if (data.tip?.address.isNullOrEmpty()) data.tip?.district else data.tip?.address)
                holder.bind(R.id.tv_distance).invisible()
            }

            // If both tip and point are set, the point's values overwrite the tip's. Distance uses
            // two decimals: 1.234 becomes "距您1.23Km".
            if (data.point != null) {
                holder.setText(R.id.tv_title, data.point?.pointName)
                holder.bind(R.id.tv_distance).visible()
                holder.setText(R.id.tv_distance, "距您%.2fKm".format(data.point?.distances))
                holder.setText(R.id.tv_content, data.point?.address)
            }
        }
    }

    /**
     * viewType 1 returns a holder on the title layout. Every other type keeps the holder built by
     * super.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = super.onCreateViewHolder(parent, viewType)
        if (viewType == 1){
            val itemView = LayoutInflater.from(context)
                    .inflate(R.layout.item_list_search_start_address_title, parent, false)
            return ViewHolder(itemView)
        }
        return holder
    }

    /**
     * Positions that are not TYPE_NORMAL keep super's type. Normal positions are mapped to a data
     * index through getRealDataPosition, and that item's type is returned.
     */
    override fun getItemViewType(position: Int): Int {
        val type = super.getItemViewType(position)
        if (type == TYPE_NORMAL){
            val realDataPosition = getRealDataPosition(position)
            val data = mData[realDataPosition]
            return data.type
        }
        return type
    }

}
