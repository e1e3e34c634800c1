/*
 * Shows a mixed SearchResult list for choosing a destination: type 1 rows are section titles with
 * an icon, and other rows show either an AMap Tip or a CityPoint. getItemViewType returns the
 * row's own type for ordinary positions, and onCreateViewHolder inflates the title layout for type
 * 1, so data.type decides both layout and binding branch. Calling setFirstTip stores a Tip that,
 * once non-null, makes point distances be measured from that tip instead of taken from the point's
 * distances value.
 */
package com.lantenex.jxyc.ui.special_line.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible

import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.LatLng
import com.amap.api.services.help.Tip
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.SearchResult

import java.util.ArrayList

class SearchEndAddressAdapter(mData: ArrayList<SearchResult>) : HFRecyclerAdapter<SearchResult>(mData, R.layout.sl_item_list_search_end_address) {
    /**
     * Reference location for distances, null until setFirstTip is given one.
     */
    private var tip: Tip? = null
    override fun onBind(holder: ViewHolder, position: Int, data: SearchResult) {
        if (data.type == 1) {
            (holder.bind(R.id.tv_title) as TextView).apply {
                text = data.content
                setCompoundDrawablesWithIntrinsicBounds(data.typeIcon, 0, 0, 0)
            }
        } else {
            // A row carrying both a tip and a point goes through both blocks, and the point block
            // wins because it runs last.
            if (data.tip != null) {
                holder.setText(R.id.tv_title, data.tip?.name)
                holder.setText(R.id.tv_address, if (data.tip?.address.isNullOrEmpty())
                    data.tip?.district
                else
                    data.tip?.address)
                // Tip rows hide both distance views with gone, so they take no space.
                holder.bind(R.id.tv_distance).gone()
                holder.bind(R.id.tv_tip_name).gone()
            }
            if (data.point != null) {
                holder.setText(R.id.tv_title, data.point?.pointName)
                holder.bind(R.id.tv_distance).visible()
                holder.bind(R.id.tv_tip_name).visible()
                if (tip != null) {
                    holder.setText(R.id.tv_tip_name, "距${tip?.name}")
                    // AMapUtils gives straight-line meters, divided by 1000 into kilometers; a
                    // missing coordinate becomes 0.0, so 1500 m shows as 1.50Km.
                    val distance = AMapUtils.calculateLineDistance(LatLng(tip?.point?.latitude
                            ?: 0.0, tip?.point?.longitude
                            ?: 0.0), LatLng(data.point?.lat ?: 0.0, data.point?.lon
                            ?: 0.0)) / 1000
                    holder.setText(R.id.tv_distance, String.format("%.2fKm", distance))
                } else {
                    // With no reference tip, the point's own distances value is shown as the
                    // distance from the user.
                    holder.setText(R.id.tv_tip_name, "距您")
                    holder.setText(R.id.tv_distance, String.format("%.2fKm", data.point?.distances))
                }
                holder.setText(R.id.tv_address, data.point?.address)
            }

        }
    }

    /**
     * Only stores the tip and does not notify; rows already on screen keep their old distance
     * until they are bound again.
     */
    fun setFirstTip(tip: Tip?) {
        this.tip = tip
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = super.onCreateViewHolder(parent, viewType)
        if (viewType == 1) {
            val v = LayoutInflater.from(context).inflate(R.layout.item_list_search_start_address_title, parent, false)
            return ViewHolder(v)
        }
        return holder
    }

    override fun getItemViewType(position: Int): Int {
        val itemViewType = super.getItemViewType(position)
        // Non-normal positions keep the base type; normal positions go through getRealDataPosition
        // before indexing mData, since adapter and data positions can differ.
        return if (itemViewType == TYPE_NORMAL) mData[getRealDataPosition(position)].type else itemViewType
    }


}
