/*
 * Lists wallet records page by page from "wallet/walletDetail". Results are filtered by a record
 * type chosen in FinanceFilterDialog and an optional time range from SelectTwoTimesDialog. The
 * fields type, page, start and end hold the current query, and getData reads them when it builds
 * each request. Every filter change goes through onRefresh, which resets the query to page 1. A
 * first page replaces mRecords, later pages are appended, and a failed later page rolls page back
 * so the next load-more asks for the same page again.
 */
package com.lantenex.jxyc.ui.user

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager

import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Record
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.user.adapters.FinanceDetailAdapter
import com.lantenex.jxyc.ui.user.dialogs.FinanceFilterDialog
import com.lantenex.jxyc.ui.user.dialogs.SelectTwoTimesDialog
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_finance_detail.*

import org.jetbrains.anko.support.v4.withArguments

class FinanceDetailActivity : BaseActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {

    /**
     * Holds the dialog's filter index (0 to 4), not the server's type code. getData translates it.
     */
    private var type = 0
    /**
     * The page number starts at 1 and is sent as "current" with a fixed "size" of 20.
     */
    private var page = 1
    /**
     * An empty start or end means no bound. Only non-empty values are added as beginTime or
     * endTime.
     */
    private var start = ""
    private var end = ""

    /**
     * The adapter holds this same list, so it is changed in place and followed by
     * notifyDataSetChanged.
     */
    private val mRecords = ArrayList<Record>()
    private val mAdapter by lazy { FinanceDetailAdapter(mRecords) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finance_detail)

        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.setAdapter(mAdapter)


        tv_left.setOnClickListener { onBackPressed() }
        tv_title.text = "账户明细"

        tv_title.setOnClickListener {
            val dialog = FinanceFilterDialog()

            dialog.withArguments(
                    "type" to type
            )

            // The lambda's type parameter shadows the field, so this.type is needed for the
            // assignment.
            dialog.setDialogListener { type, s ->
                this.type = type
                tv_title.text = s
                showDialog()
                onRefresh()
            }

            dialog.show(supportFragmentManager, "ffd")
        }

        tv_right.setOnClickListener {
            val dialog = SelectTwoTimesDialog()

            // value holds "start,end"; "不限" means no bound
            dialog.setDialogListener { _, value ->
                value ?: return@setDialogListener

                // Expects at least one comma. For "a,b", start is "a" and end is "b", and any
                // parts after the second are ignored.
                val values = value.split(",")
                start = values[0]
                end = values[1]

                if (start == "不限") {
                    start = ""
                }

                if (end == "不限") {
                    end = ""
                }

                showDialog()
                onRefresh()
            }

            dialog.show(supportFragmentManager, "sttd")
        }


        // The first load uses filter index 0 and no time bounds.
        showDialog()
        getData()
    }

    private fun getData() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        // maps the filter index to the server's record type
        val type = when (type) {
            // Index 0 and any unknown index both send -1. Index 4, for example, sends 11.
            0 -> -1
            1 -> 2
            2 -> 3
            3 -> 4
            4 -> 11
            else -> -1
        }

        val param = mutableMapOf(
                "userId" to userId,
                "type" to type.toString(),
                "size" to "20",
                "current" to page.toString()
        )

        if (start != "") {
            param["beginTime"] = start
        }

        if (end != "") {
            param["endTime"] = end
        }

        Api.get()
                .post("wallet/walletDetail", param.toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<Record>?>(this) {

                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onSuccess(data: ArrayList<Record>?, msg: String?) {
                        // On page 1 the old rows are cleared first, so a refresh or filter change
                        // replaces the list instead of adding to it.
                        if (page == 1) {
                            mRecords.clear()
                        }

                        // An empty result leaves existing rows as they are. Only the load-more
                        // text changes, to one message on the first page and to another on later
                        // pages.
                        if (data == null || data.isEmpty()) {
                            if (page == 1) {
                                mSwipeRefreshLayout.setLoadMoreText("暂无明细")
                            } else {
                                mSwipeRefreshLayout.setLoadMoreText("没有更多了")
                            }
                        } else {
                            mRecords.addAll(data)
                        }

                        mAdapter.notifyDataSetChanged()
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        // This undoes the increment from onLoadMore. Page 1 is never decremented,
                        // so page stays at least 1.
                        if (page > 1) page--
                    }

                })
    }

    /**
     * Both swipe-to-refresh and the two filter dialogs call this method.
     */
    override fun onRefresh() {
        page = 1

        getData()
    }

    override fun onLoadMore() {
        // Page is incremented before the request is sent. onError reverts it if the request fails.
        page++

        getData()
    }

    override fun onRequestFinish() {
        super.onRequestFinish()

        // This ends the swipe layout's refreshing state whenever the base class reports that a
        // request has finished.
        mSwipeRefreshLayout.setRefreshing(false)
    }

}
