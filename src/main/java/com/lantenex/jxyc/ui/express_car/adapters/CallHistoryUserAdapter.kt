/*
 * Binds each HistoryUser in the call-history list to a single TextView, whose text, alignment and
 * colour depend on the entry's type.
 */
package com.lantenex.jxyc.ui.express_car.adapters

import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.widget.TextView

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.HistoryUser

import java.util.ArrayList

class CallHistoryUserAdapter(mData: ArrayList<HistoryUser>) : HFRecyclerAdapter<HistoryUser>(mData, R.layout.item_list_call_history) {
    override fun onBind(holder: ViewHolder, position: Int, data: HistoryUser) {
        holder.bind<TextView>(R.id.tv_content)?.apply {
            // Type 2 entries show only the name, centred, in color_99. Any other type shows "name
            // (phone)" in color_33, aligned by CENTER_VERTICAL; name "A" and phone "123" give "A
            // (123)". Both branches set gravity and colour because a recycled view may still have
            // the other branch's styling.
            if (data.type==2){
                text = data.name
                gravity = Gravity.CENTER
                setTextColor(ContextCompat.getColor(context, R.color.color_99))
            }else{
                gravity = Gravity.CENTER_VERTICAL
                setTextColor(ContextCompat.getColor(context, R.color.color_33))
                text = "${data.name} (${data.phone})"
            }
        }
    }
}
