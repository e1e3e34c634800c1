/*
 * Binds each history contact into one text view. Type 2 rows show only the name, centered, in
 * color_99. All other rows show "name (phone)" vertically centered in color_33.
 */
package com.lantenex.jxyc.ui.special_car.adapters

import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.widget.TextView

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.HistoryUser

import org.jetbrains.anko.textColor

class CallHistoryUserAdapter(mData: ArrayList<HistoryUser>) : HFRecyclerAdapter<HistoryUser>(mData, R.layout.item_list_call_history) {
    override fun onBind(holder: ViewHolder, position: Int, data: HistoryUser) {
        val tv_content = holder.bind(R.id.tv_content) as TextView
        // Both branches set text, gravity and color. Holders are recycled, so leaving one unset
        // would carry over the previous row's look.
        if (data.type == 2){
            tv_content.text = data.name
            tv_content.gravity = Gravity.CENTER
            tv_content.textColor = ContextCompat.getColor(context, R.color.color_99)
        }else{
            tv_content.gravity = Gravity.CENTER_VERTICAL
            tv_content.textColor = ContextCompat.getColor(context, R.color.color_33)
            tv_content.text = "${data.name} (${data.phone})"
        }
    }
}
