/*
 * Shows purchase amounts as a single-choice grid, with each cell's selected state mirroring its
 * Deduction's isSelected flag. Tapping an unselected cell clears every flag in mData, selects that
 * item, redraws all cells and reports the tap to the item click listener.
 */
package com.lantenex.jxyc.ui.user.adapters

import android.widget.TextView

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.format

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Deduction

class DeductionAdapter(mData: ArrayList<Deduction>) : HFRecyclerAdapter<Deduction>(mData, R.layout.item_grid_deduction) {

    override fun onBind(holder: ViewHolder, position: Int, data: Deduction) {
        holder.run {
            val view = bind<TextView>(io.rong.imkit.R.id.tv_content)
            view.text = "¥${data.buyMoney.format()}"
            view.isSelected = data.isSelected
            view.setOnClickListener {
                // Tapping the cell that is already selected does nothing, so the selection can't
                // be cleared to none and the listener isn't called again.
                if (data.isSelected) {
                    return@setOnClickListener
                } else {
                    resetAll()
                    data.isSelected = !data.isSelected
                    // A full refresh is needed because the previously selected cell, elsewhere in
                    // the grid, must also redraw as unselected.
                    notifyDataSetChanged()
                    mOnItemClickListener?.onItemClick(it, position)
                }
            }
        }
    }

    private fun resetAll() {
        mData.forEach {
            if (it.isSelected) {
                it.isSelected = false
            }
        }
    }
}
