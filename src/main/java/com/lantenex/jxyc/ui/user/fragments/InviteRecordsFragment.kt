/*
 * Shows invitation records, 20 per page. A "type" argument of 0 loads from more/shareDirect and
 * any other value loads from more/shareIndirect. getData picks one of two loaders that match apart
 * from the endpoint and share page and mInviteRecords. Refresh sets page to 1 and load-more
 * increments it first. Each response replaces the list on page 1 and appends on later pages, and
 * it steps page back when a later page comes back empty or the request fails.
 */
package com.lantenex.jxyc.ui.user.fragments

import cn.kt.baselib.fragment.RecyclerFragment
import cn.kt.baselib.utils.defaultScheduler
import com.lantenex.jxyc.models.InviteRecord
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.user.adapters.InviteRecordAdapter
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.support.v4.withArguments

class InviteRecordsFragment : RecyclerFragment() {
    private val type by lazy {
        arguments?.getInt("type", 0) ?: 0
    }
    private val userId by lazy {
        // Read once, on first use. Unlike the coupon list, no default value is passed here.
        MMKV.defaultMMKV().decodeString("userId")
    }
    var page = 1
    val mInviteRecords = ArrayList<InviteRecord>()
    /**
     * Holds the same mInviteRecords instance, so in-place edits followed by notifyDataSetChanged
     * show up. It also gets type, the same value that picks the endpoint.
     */
    val mAdapter by lazy { InviteRecordAdapter(mInviteRecords, type) }

    companion object {
        fun instance(type: Int): InviteRecordsFragment {
            val fragment = InviteRecordsFragment()
            fragment.withArguments("type" to type)
            return fragment
        }
    }

    override fun setAdapter(): InviteRecordAdapter = mAdapter

    override fun onFirstVisibleToUser() {
        showDialog()
        getData()
    }

    private fun getData() {
        // Type 0 means direct invitations and anything else means indirect ones. The value is
        // fixed for the fragment's life, so every page comes from one endpoint.
        if (type == 0) {
            inviteBySelf()
        } else {
            inviteByFriend()
        }
    }

    private fun inviteByFriend() {
        val body = mapOf(
                "userId" to userId,
                "current" to page.toString(),
                "size" to "20"
        ).toRequestBody()
        Api.get().post("more/shareIndirect", body).defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<InviteRecord>>(this) {
                    override fun showToast(): Boolean = true

                    // Example: page 2 returns 20 records and the list grows from 20 to 40. If page
                    // 3 then returns nothing, the no-more text is shown and page drops back to 2,
                    // so the next load-more asks for page 3 again.
                    override fun onSuccess(list: ArrayList<InviteRecord>?, s: String?) {
                        if (page == 1) {
                            mInviteRecords.clear()
                        }
                        if (!list.isNullOrEmpty()) {
                            mInviteRecords.addAll(list)
                        } else if (page == 1) {
                            mSwipeRefreshLayout.setLoadMoreText("暂无邀请记录")
                        } else {
                            mSwipeRefreshLayout.setLoadMoreText("没有更多了")
                            // stay on the last page that returned data
                            page--
                        }
                        mAdapter.notifyDataSetChanged()
                    }

                    // A failure leaves the list as it is. Only the page counter is rolled back.
                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        // Undoes loadMore's increment so the same page is retried. It never goes
                        // below 1.
                        if (page > 1) page--
                    }
                })
    }

    private fun inviteBySelf() {
        val body = mapOf(
                "userId" to userId,
                "current" to page.toString(),
                "size" to "20"
        ).toRequestBody()
        Api.get().post("more/shareDirect", body).defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<InviteRecord>>(this) {
                    override fun showToast(): Boolean = true

                    override fun onSuccess(list: ArrayList<InviteRecord>?, s: String?) {
                        // Page 1 clears the list first, so a refresh replaces the old rows instead
                        // of duplicating them.
                        if (page == 1) {
                            mInviteRecords.clear()
                        }
                        if (!list.isNullOrEmpty()) {
                            mInviteRecords.addAll(list)
                        } else if (page == 1) {
                            mSwipeRefreshLayout.setLoadMoreText("暂无邀请记录")
                        } else {
                            mSwipeRefreshLayout.setLoadMoreText("没有更多了")
                            // Same rollback as the indirect loader: a later page with no data is
                            // asked for again on the next load-more.
                            page--
                        }
                        mAdapter.notifyDataSetChanged()
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        if (page > 1) page--
                    }
                })
    }

    /**
     * Called on pull-to-refresh. It reloads from the first page of whichever endpoint type
     * selects.
     */
    override fun pullDownRefresh() {
        super.pullDownRefresh()
        page = 1
        getData()
    }

    override fun loadMore() {
        super.loadMore()
        // Incremented before getData. Both loaders roll it back on an empty later page or on an
        // error.
        page++
        getData()
    }
}
