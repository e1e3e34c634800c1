package com.lantenex.jxyc.ui.user.adapters

import android.util.Log
import android.widget.TextView

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.toTime
import cn.kt.baselib.utils.visible

import com.facebook.drawee.view.SimpleDraweeView
import com.lantenex.jxyc.R

import io.rong.imlib.model.Conversation
import io.rong.message.ImageMessage
import io.rong.message.LocationMessage
import io.rong.message.TextMessage

class ConversationAdapter(mData: ArrayList<Conversation>) : HFRecyclerAdapter<Conversation>(mData, R.layout.item_list_conversation) {

    override fun onBind(holder: ViewHolder, position: Int, data: Conversation) {
        holder.run {
            val sdvAvatar = bind<SimpleDraweeView>(R.id.sdv_avatar)
            val tvName = bind<TextView>(R.id.tv_name)
            // Avatar and name are set only when the latest message carries user info; otherwise
            // these views are left as they were.
            data.latestMessage?.let {
                val userInfo = it.userInfo
                if (userInfo != null) {
                    Log.d("Conversation", "Index = $position 聊天会话头像 =》 ${userInfo.portraitUri}")
                    Log.d("Conversation", "Index = $position 聊天会话姓名 =》 ${userInfo.name}")
                    Log.d("Conversation", "Index = $position 聊天会话未读数 =》 ${data.unreadMessageCount}")
                    sdvAvatar.setImageURI(userInfo.portraitUri)
                    tvName.text = userInfo.name
                }
            }

            // Only text messages show their body; images, locations and any other type, including
            // a null message, get a fixed label.
            val content = when (data.latestMessage) {
                is TextMessage -> {
                    (data.latestMessage as TextMessage).content
                }
                is ImageMessage -> {
                    "[图片]"
                }
                is LocationMessage -> {
                    "[位置消息]"
                }
                else -> {
                    "消息"
                }
            }
            // Only hour and minute are shown, with no date.
            setText(R.id.tv_time, data.receivedTime.toTime("HH:mm"))
            // This view is looked up by the imkit R id, not this app's R.
            setText(io.rong.imkit.R.id.tv_content, content, TextView.BufferType.SPANNABLE)
            val tvUnRead = bind<TextView>(R.id.tv_unRead)
            // The badge is made invisible rather than gone, so it keeps its space and the row does
            // not shift.
            if (data.unreadMessageCount > 0) {
                tvUnRead.text = data.unreadMessageCount.toString()
                tvUnRead.visible()
            } else {
                tvUnRead.invisible()
            }
        }
    }
}
