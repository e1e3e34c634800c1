/*
 * Shows a message center whose tabbed pager puts notices on the first page and conversation lists
 * on the rest, with tab titles from a string array. The clear button remembers the current page
 * and opens a confirmation dialog with text for that tab. For notices, a confirmation posts a
 * clear request for the stored user id, and on success every notice fragment in the manager clears
 * itself. For conversations, it tells each conversation fragment to clear, with no request sent
 * here.
 */
package com.lantenex.jxyc.ui.user

import android.os.Bundle
import android.support.v4.app.FragmentPagerAdapter
import android.widget.Toast

import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.defaultScheduler

import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.dialogs.ConfirmDialog
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.user.fragments.ConversationListFragment
import com.lantenex.jxyc.ui.user.fragments.NoticeMessageFragment
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_message_center.*

import org.jetbrains.anko.support.v4.withArguments

class MessageCenterActivity : BaseActivity() {
    /**
     * Read once, on first use, from the default MMKV store, and sent in the clear request as is.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }

    val titles by lazy { resources.getStringArray(R.array.msg_type) }

    private val pageAdapter by lazy {
        object : FragmentPagerAdapter(supportFragmentManager) {
            /**
             * Position 0 gets a NoticeMessageFragment; every other position, such as 1, gets a new
             * ConversationListFragment.
             */
            override fun getItem(position: Int) = if (position == 0) NoticeMessageFragment()
            else ConversationListFragment()

            override fun getCount() = titles.size
            override fun getPageTitle(position: Int) = titles[position]
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_center)

        // A limit equal to the page count keeps the other pages alive, so the clear loops can find
        // their fragments in supportFragmentManager.
        mViewPager.offscreenPageLimit = titles.size
        mViewPager.adapter = pageAdapter
        mTabLayout.setViewPager(mViewPager)

        tv_back.setOnClickListener { onBackPressed() }

        tv_clear.setOnClickListener {
            // Captured at click time, so the dialog acts on the tab that was open when it was
            // shown.
            val index = mViewPager.currentItem
            ConfirmDialog().apply {
                withArguments(
                    "msg" to if (index == 0) "您确定要清空所有公告消息吗？"
                    else "您确定要清空所有聊天消息吗？",
                    "left" to "点错，不删除"
                )
                // 1 means the user confirmed the clear action
                setDialogListener { i, _ ->
                    if (i == 1) {
                        if (index == 0) {
                            clearMessages()
                        } else {
                            supportFragmentManager.fragments?.forEach {
                                if (it is ConversationListFragment) it.onClear()
                            }
                        }

                    }
                }
            }.show(supportFragmentManager, "clear")
        }
    }

    fun clearMessages() {
        showDialog()
        Api.get()
            .post("message/clear", mapOf("userId" to userId).toRequestBody())
            .defaultScheduler()
            .subscribe(
                object : RespSubscriber<JsonObject>(this) {
                    override fun showToast() = true

                    override fun onSuccess(o: JsonObject?, s: String?) {
                        Toast.makeText(this@MessageCenterActivity, "清除成功", Toast.LENGTH_SHORT)
                            .show()
                        // Notice fragments are cleared only after the server reports success.
                        supportFragmentManager.fragments?.forEach {
                            if (it is NoticeMessageFragment) it.onClear()
                        }
                    }
                }
            )

    }
}
