/*
 * Shows the user's private RongIM conversations newest first and opens a chat when a row is
 * tapped. getData fetches the conversations, keeps only those with a latest message, sorts them by
 * receivedTime and replaces mConversations, which the adapter reads. The list reloads on first
 * show, on resume while not hidden, on unhide and on pull-down refresh. Tapping a row first asks
 * the server for this user's order count with the chat target, and that count decides the mode
 * passed to RongChatActivity. onClear removes every listed conversation from RongIM and empties
 * the list.
 */
package com.lantenex.jxyc.ui.user.fragments

import android.os.Bundle
import android.util.Pair

import cn.kt.baselib.fragment.RecyclerFragment
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout

import com.lantenex.jxyc.R
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.RongChatActivity
import com.lantenex.jxyc.ui.user.adapters.ConversationAdapter
import com.tencent.mmkv.MMKV

import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation

import org.jetbrains.anko.dip

/**
 * 即时聊天列表
 */
class ConversationListFragment() : RecyclerFragment() {

    /**
     * Mirrors the last onHiddenChanged value so that onResume skips reloading while the fragment
     * is hidden.
     */
    private var hidden = false
    /**
     * This flag is written to the saved state and read back in onActivityCreated and
     * onHiddenChanged.
     */
    private var isConflict = false
    private val mConversations = ArrayList<Conversation>()
    /**
     * The adapter holds the same list instance, so getData and onClear mutate mConversations in
     * place and then notify rather than swap lists.
     */
    private val conversationAdapter by lazy { ConversationAdapter(mConversations) }

    override fun setAdapter(): ConversationAdapter {
        return conversationAdapter
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The base setup in super runs only when the saved state lacks a true isConflict flag.
        if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false)) {
        } else {
            super.onActivityCreated(savedInstanceState)
        }
    }

    override fun onFirstVisibleToUser() {
        addEmptyView("您当前没有进行中的行程", img = R.mipmap.empty_conversation)
        // The 8dp top padding is converted to pixels for the current screen density.
        mSwipeRefreshLayout.setPadding(0, requireActivity().dip(8), 0, 0)
        conversationAdapter.setOnItemClickListener { _, position ->
            val conversation = mConversations[position]
            checkOrderState(conversation)
        }
        getData()
    }

    override fun getMode(): SwipeRefreshRecyclerLayout.Mode {
        return SwipeRefreshRecyclerLayout.Mode.Top
    }

    /**
     * Each removal is started asynchronously with empty callbacks, and the local list is cleared
     * right after the calls are issued, without waiting for any result.
     */
    fun onClear() {
        showDialog()
        synchronized(mConversations) {
            for (c in mConversations) {
                RongIM.getInstance().removeConversation(Conversation.ConversationType.PRIVATE, c.targetId,
                        object : RongIMClient.ResultCallback<Boolean>() {
                            override fun onSuccess(p0: Boolean?) {
                            }

                            override fun onError(p0: RongIMClient.ErrorCode?) {
                            }
                        })
            }
            mConversations.clear()
            conversationAdapter.notifyDataSetChanged()
        }
        dismissDialog()
        mSwipeRefreshLayout.isRefreshing = false
    }

    /**
     * 获取私聊会话列表
     */
    private fun getData() {
        RongIM.getInstance().getConversationList(object : RongIMClient.ResultCallback<List<Conversation>>() {
            override fun onSuccess(conversations: List<Conversation>?) {
                // Each entry pairs a conversation with its sort time, so the sort compares plain
                // Long values.
                val conversationList = arrayListOf<Pair<Long, Conversation>>()
                synchronized(this@ConversationListFragment) {
                    conversations?.forEach {
                        if (it.latestMessage != null) {
                            // The sort key is the time of the latest message, the time the list shows.
                            val time = it.receivedTime
                            conversationList.add(Pair(time, it))
                        }
                    }
                }
                // A failure in sorting is only printed, and the list then keeps the order returned
                // by RongIM.
                try {
                    sortConversationByLastChatTime(conversationList)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                val conversationList2 = arrayListOf<Conversation>()
                for (c in conversationList) {
                    conversationList2.add(c.second)
                }
                // The list is cleared and refilled, not replaced, because the adapter keeps a
                // reference to this instance.
                mConversations.clear()
                mConversations.addAll(conversationList2)
                conversationAdapter.notifyDataSetChanged()
                mSwipeRefreshLayout.isRefreshing = false
            }

            override fun onError(errorCode: RongIMClient.ErrorCode?) {
                mSwipeRefreshLayout.isRefreshing = false
            }
        }, Conversation.ConversationType.PRIVATE)
    }

    /**
     * 判断用户订单
     * @param conversation
     */
    private fun checkOrderState(conversation: Conversation) {
        val targetId = conversation.targetId
        val uid = MMKV.defaultMMKV().decodeString("userId")
        showDialog(canCancel = false)
        // moduleId is sent as a fixed "2", and the RongIM targetId is passed as easemobId.
        Api.get().get("rongCloud/userDriverOrderCount", mapOf("userId" to uid, "easemobId" to targetId, "moduleId" to "2"))
                .defaultScheduler().subscribe(object : RespSubscriber<Int>(this) {
                    override fun onSuccess(result: Int?, message: String?) {
                        // A null result counts as 0. For example, a count of 0 gives isStart true
                        // and mode 1, while a count of 3 gives mode 0.
                        val isStart = (result as Int? ?: 0) <= 0
                        // The chat opens only when the latest message carries user info, because
                        // the displayed name comes from it.
                        conversation.latestMessage?.userInfo?.let {
                            RongChatActivity.startChat(requireContext(), targetId, it.name, if (isStart) 1 else 0)
                        }
                    }

                    // Returning true makes RespSubscriber show error messages as toasts.
                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }
                })
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        this.hidden = hidden
        // Unhiding reloads the list unless the conflict flag is set.
        if (!hidden && !isConflict) {
            getData()
        }
    }

    override fun onResume() {
        super.onResume()
        if (!hidden) {
            getData()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The flag is saved only when it is true, and onActivityCreated reads it with a default of
        // false.
        if (isConflict)
            outState.putBoolean("isConflict", true)
    }

    /**
     * 按聊天时间降序排列
     *
     * @param conversationList
     */
    private fun sortConversationByLastChatTime(conversationList: ArrayList<Pair<Long, Conversation>>) {
        // Sorts in descending order because a larger right-hand time returns 1, which places the
        // left-hand entry after it. For times 100 and 200, lhs=100 and rhs=200 return 1, so 200
        // comes first.
        conversationList.sortWith(Comparator<Pair<Long, Conversation>> { lhs, rhs ->
            if (lhs.first == rhs.first) {
                0
            } else if (rhs.first > lhs.first) {
                return@Comparator 1
            } else {
                return@Comparator -1
            }
        })
    }

    override fun pullDownRefresh() {
        super.pullDownRefresh()
        // After the base refresh handling, the conversation list is fetched again, and both
        // callbacks clear the refreshing spinner.
        getData()
    }
}
