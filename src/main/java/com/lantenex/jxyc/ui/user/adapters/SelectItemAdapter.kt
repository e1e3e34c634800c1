/*
 * Shows each SelectBean's name and copies its isSelected flag onto the view's selected state, so a
 * selector in the layout can style chosen items. Changing a choice means updating the bean and
 * rebinding the row.
 */
package com.lantenex.jxyc.ui.user.adapters

import android.widget.TextView

import cn.kt.baselib.adapter.BaseRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.SelectBean

class SelectItemAdapter(mData: ArrayList<SelectBean>)
    :BaseRecyclerAdapter<SelectBean>(mData, R.layout.item_list_address_text) {

    override fun onBind(
        holder: ViewHolder,
        position: Int,
        data: SelectBean
    ) {
        val tvContent = holder.bind<TextView>(R.id.tv_content)
        tvContent.text = data.name
        tvContent.isSelected = data.isSelected
    }
}
