/*
 * Shows a mixed SearchResult list for choosing a start address: type 1 rows are section titles
 * with an icon, other rows show an AMap Tip or a CityPoint. getItemViewType hands the row's own
 * type to onCreateViewHolder, which inflates the title layout for type 1. Unlike the end-address
 * list, point distances are always shown from the user.
 */
package com.lantenex.jxyc.ui.special_line.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.visible

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.SearchResult

import java.util.ArrayList

class SearchStartAddressAdapter(mData: ArrayList<SearchResult>) : HFRecyclerAdapter<SearchResult>(mData, R.layout.item_list_search_start_address) {
    override fun onBind(holder: ViewHolder, position: Int, data: SearchResult) {
        if (data.type == 1) {
            (holder.bind(R.id.tv_title) as TextView).apply {
                text = data.content
                setCompoundDrawablesWithIntrinsicBounds(data.typeIcon, 0, 0, 0)
            }
        } else {
            // If both tip and point are set, the point block runs last and its text wins.
            if (data.tip != null) {
                holder.setText(R.id.tv_title, data.tip?.name)
                holder.setText(R.id.tv_address, if (data.tip?.address.isNullOrEmpty())
                    data.tip?.district
                else
                    data.tip?.address)
                // invisible rather than gone keeps the distance view's space in the row.
                holder.bind(R.id.tv_distance).invisible()
            }
            if (data.point != null) {
                holder.setText(R.id.tv_title, data.point?.pointName)
                holder.bind(R.id.tv_distance).visible()
                // The prefix is part of the format string, so a distances of 2.5 shows as
                // 距您2.50Km.
                holder.setText(R.id.tv_distance, String.format("距您%.2fKm", data.point?.distances))
                holder.setText(R.id.tv_address, data.point?.address)
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = super.onCreateViewHolder(parent, viewType)
        // Only type 1 gets the title layout; every other type keeps the holder built by the base
        // class.
        if (viewType == 1) {
            val v = LayoutInflater.from(context).inflate(R.layout.item_list_search_start_address_title, parent, false)
            return ViewHolder(v)
        }
        return holder
    }

    override fun getItemViewType(position: Int): Int {
        val itemViewType = super.getItemViewType(position)
        // Positions the base class marks as non-normal keep its type; data rows report their
        // SearchResult.type.
        return if (itemViewType == TYPE_NORMAL) mData[getRealDataPosition(position)].type else itemViewType
    }

}
