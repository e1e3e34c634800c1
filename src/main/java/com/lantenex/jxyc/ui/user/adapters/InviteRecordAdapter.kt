/*
 * Binds each InviteRecord to an invitation row with avatar, nickname plus masked phone, time and
 * amount. The type given to the constructor decides whether an extra line names the inviting
 * parentUser. The first row gets an 8dp top margin and all others a zero margin.
 */
package com.lantenex.jxyc.ui.user.adapters

import android.view.ViewGroup
import android.widget.TextView

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.hidePhone

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.InviteRecord

import org.jetbrains.anko.dip

class InviteRecordAdapter(mData: ArrayList<InviteRecord>, val type: Int = 0) : HFRecyclerAdapter<InviteRecord>(mData, R.layout.item_user_list_invite_record) {

    override fun onBind(holder: ViewHolder, position: Int, data: InviteRecord) {
        holder.run {
            val layoutParams = itemView.layoutParams
            // Resetting to 0 for other positions keeps a recycled view from carrying the 8dp
            // margin of position 0.
            if (layoutParams is ViewGroup.MarginLayoutParams) {
                if (position == 0) {
                    layoutParams.topMargin = context.dip(8)
                } else {
                    layoutParams.topMargin = 0
                }
            }
            setImageURI(R.id.sdv_avatar, data.avatar)
            setText(R.id.tv_name, "${data.nickName} ${data.phone.hidePhone()}")
            setText(R.id.tv_time, data.time)
            setText(R.id.tv_money, "¥${data.money.format()}")
            val view = bind<TextView>(R.id.tv_type)
            // Only type 1 shows the inviter. E.g. parentUser "abc" gives "通过abc邀请", and the span
            // from 2 to length − 2 colors just "abc", leaving the two leading and two trailing
            // characters uncolored.
            if (type == 1) {
                val desc = "通过${data.parentUser}邀请"
                view.text = SpanBuilder(desc).color(context, 2, desc.length - 2, R.color.color_33).build()
            }else{
                // For any other type the line is emptied.
                view.text = ""
            }
        }
    }

}
