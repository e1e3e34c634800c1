/*
 * One message or notice with title, content and a separate read flag for each kind, where equals
 * and copy use only id.
 */
package com.lantenex.jxyc.models

data class NoticeMsg(val id: String? = "") {
    val title: String? = ""
    var messageIsRead: Int? = 0 // 消息通知
    var noticeIsRead: Int? = 0 // 通知公告
    val createTime: String? = ""
    val coverPlan: String? = ""
    val content: String? = ""
    val isMessage: Int? = 0
}
