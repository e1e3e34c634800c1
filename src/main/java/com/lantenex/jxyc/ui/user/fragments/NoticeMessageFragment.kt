/*
 * Lists notice messages 20 to a page. page tracks the last page requested, and getData posts it. A
 * reply for page 1 replaces the list; later pages are appended. Refresh and load more move page
 * before requesting, while onClear resets it without a request.
 */
package com.lantenex.jxyc.ui.user.fragments

import cn.kt.baselib.fragment.RecyclerFragment
import cn.kt.baselib.utils.defaultScheduler
import com.lantenex.jxyc.models.NoticeMsg
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.user.adapters.NoticeMsgAdapter
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

/**
 * 公告/系统消息列表
 */
class NoticeMessageFragment : RecyclerFragment() {
    /**
     * Read once per fragment, on the first request.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    private var page = 1
    private val mMessages = ArrayList<NoticeMsg>()
    private val mAdapter by lazy { NoticeMsgAdapter(mMessages) }

    override fun setAdapter(): NoticeMsgAdapter = mAdapter

    override fun onFirstVisibleToUser() {
        showDialog()
        getData()
    }

    private fun getData() {
        Api.get().post("message/list", mapOf(
                "userId" to userId,
                "current" to page.toString(),
                "size" to "20"
        ).toRequestBody()).defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<NoticeMsg>>(this) {
                    override fun showToast(): Boolean = true

                    override fun onSuccess(list: ArrayList<NoticeMsg>?, s: String?) {
                        // Page 1 replaces rather than appends, so a refresh drops the old rows.
                        if (page == 1) {
                            mMessages.clear()
                        }
                        if (!list.isNullOrEmpty()) {
                            mMessages.addAll(list)
                        } else if (page == 1) {
                            mSwipeRefreshLayout.setLoadMoreText("暂无消息")
                        } else {
                            mSwipeRefreshLayout.setLoadMoreText("没有更多了")
                            // An empty later page steps back, so the next load more asks for the
                            // same page again. For example, an empty page 3 leaves page at 2, and
                            // the next request is page 3 again.
                            page--
                        }
                        mAdapter.notifyDataSetChanged()
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        // A failed load more is undone the same way; a failure on page 1 leaves
                        // page at 1.
                        if (page > 1) page--
                    }
                })
    }

    /**
     * Empties the list without a request; the next refresh fetches page 1 again.
     */
    fun onClear() {
        page = 1
        mMessages.clear()
        mAdapter.notifyDataSetChanged()
    }

    override fun pullDownRefresh() {
        super.pullDownRefresh()
        page = 1
        getData()
    }

    override fun loadMore() {
        super.loadMore()
        page++
        getData()
    }
}
