/*
 * Binds each EvaluateOption into a grid cell, showing its content and mirroring its isSelected
 * flag as the TextView's selected state; no click handling is attached, so the selection is
 * display-only here.
 */
package com.lantenex.jxyc.ui.common.adapter

import android.widget.TextView

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.EvaluateOption

class EvaluateOption2Adapter(mData: ArrayList<EvaluateOption>) : HFRecyclerAdapter<EvaluateOption>(mData, R.layout.item_grid_evaluate_option) {
    override fun onBind(holder: ViewHolder, position: Int, data: EvaluateOption) {
        holder.bind<TextView>(R.id.tv_content).apply {
            isSelected = data.isSelected
            text = data.content
        }
    }

}
