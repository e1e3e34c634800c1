/*
 * Binds notice and message rows. The isMessage flag picks the label, system message or platform
 * notice, and whether a cover image is shown. The unread dot depends on that flag and on whichever
 * read flag applies.
 */
package com.lantenex.jxyc.ui.user.adapters

import android.view.View

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.showTime
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible

import com.facebook.drawee.view.SimpleDraweeView
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.NoticeMsg
import com.lantenex.jxyc.net.Api

/**
 * 公告通知/消息通知列表
 */
class NoticeMsgAdapter(mData: ArrayList<NoticeMsg>)
    :HFRecyclerAdapter<NoticeMsg>(mData, R.layout.item_list_notice_msg) {


    override fun onBind(holder: ViewHolder, position: Int, data: NoticeMsg) {
        val viewPointView = holder.bind<View>(R.id.view_point_1)
        // The dot is hidden when isMessage and messageIsRead are both 1, or when noticeIsRead is 1
        // and isMessage is not 1. With isMessage 1 and messageIsRead 0 it shows. With isMessage
        // null and noticeIsRead 1 it hides.
        if (data.messageIsRead == null || data.messageIsRead != 1
            || data.isMessage != 1) {
            if ((data.noticeIsRead != null && data.noticeIsRead == 1)
                && (data.isMessage == null || data.isMessage != 1)) {
                viewPointView.gone()
            } else {
                viewPointView.visible()
            }
        } else {
            viewPointView.gone()
        }
        holder.setText(R.id.tv_msg_type, if (data.isMessage == 1) "系统消息" else "平台公告")
        holder.setText(R.id.tv_content, data.title)
        holder.setText(R.id.tv_time, data.createTime.showTime())

        val sdvCover = holder.bind<SimpleDraweeView>(R.id.sdv_cover)
        // Message rows have no cover, and every bind sets the view's visibility, so a recycled row
        // never keeps a cover from an earlier item.
        if (data.isMessage == 1) {
            sdvCover.gone()
        } else {
            sdvCover.visible()
            // A coverPlan starting with http is used unchanged. Any other value is appended to
            // Api.BASE_URL as a relative path.
            sdvCover.setImageURI(if (data.coverPlan?.startsWith("http") == true) data.coverPlan else "${Api.BASE_URL}${data.coverPlan}")
        }
    }
}
