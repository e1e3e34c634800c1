/*
 * Lists SearchResult entries in two forms. Type 1 entries are title rows with a leading icon.
 * Other entries are address rows filled from a tip, a point or both. getItemViewType turns each
 * data row's type into its view type, onCreateViewHolder inflates the title layout for view type
 * 1, and onBind fills the views of the layout that row received.
 */
package com.lantenex.jxyc.ui.express_car.adapters

import android.view.LayoutInflater
import android.view.View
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
        // This relies on getItemViewType giving type 1 rows the title layout, which holds
        // tv_title.
        if (data.type == 1) {
            holder.bind<TextView>(R.id.tv_title)?.apply {
                text = data.content
                setCompoundDrawablesWithIntrinsicBounds(data.typeIcon, 0, 0, 0)
            }
        } else {
            // A tip row makes the distance invisible, so it keeps its space. The address falls
            // back to district when it is null or empty.
            if (data.tip != null) {
                holder.setText(R.id.tv_name, data.tip?.name)
                holder.setText(
                    R.id.tv_address,
                    if (data.tip?.address.isNullOrEmpty()) data.tip?.district else data.tip?.address
                )
                holder.bind<View>(R.id.tv_distance)?.invisible()
            }
            // If both tip and point are set, the point's values are written last and win. The
            // distance has two decimals, so 1.234 shows as 距您1.23Km.
            if (data.point != null) {
                holder.setText(R.id.tv_name, data.point?.pointName)
                holder.bind<View>(R.id.tv_distance)?.visible()
                holder.setText(R.id.tv_distance, String.format("距您%.2fKm", data.point?.distances))
                holder.setText(R.id.tv_address, data.point?.address)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = super.onCreateViewHolder(parent, viewType)
        // items of type 1 are section titles with their own layout
        if (viewType == 1) {
            val view =
                LayoutInflater.from(context).inflate(R.layout.item_list_search_start_address_title, parent, false)
            return ViewHolder(view)
        }
        return holder
    }

    override fun getItemViewType(position: Int): Int {
        val itemViewType = super.getItemViewType(position)
        // Only normal data rows are remapped. getRealDataPosition turns the adapter position into
        // an index into mData. All other view types are returned unchanged.
        if (itemViewType==TYPE_NORMAL){
            val realDataPosition = getRealDataPosition(position)
            return mData[realDataPosition].type
        }
        return itemViewType
    }
}
