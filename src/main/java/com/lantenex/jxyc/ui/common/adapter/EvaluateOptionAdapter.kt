/*
 * Binds EvaluateOption items into grid cells where tapping a cell flips that option's isSelected
 * flag in the shared list.
 */
package com.lantenex.jxyc.ui.common.adapter

import android.widget.TextView

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.EvaluateOption

class EvaluateOptionAdapter(mData: ArrayList<EvaluateOption>) : HFRecyclerAdapter<EvaluateOption>(mData, R.layout.item_grid_evaluate_option) {
    override fun onBind(holder: ViewHolder, position: Int, data: EvaluateOption) {
        holder.bind<TextView>(R.id.tv_content).apply {
            isSelected = data.isSelected
            text = data.content

            setOnClickListener {
                data.isSelected = !data.isSelected
                // The click changes only the data object, so every row is rebound to make the new
                // selected state visible.
                notifyDataSetChanged()
            }
        }
    }

}
