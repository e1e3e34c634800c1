/*
 * Shows the signed-in user's withdrawal records as a paged list with a header holding the total
 * amount. onCreate wires the list, header and adapter, then loads page 1. Pull-to-refresh resets
 * `page` to 1 and load-more advances it, and both go through getData. A page-1 response sets the
 * header total and replaces the list, while later pages append to it. A failed request steps
 * `page` back, and onRequestFinish stops the refresh indicator.
 */
package com.lantenex.jxyc.ui.user

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.widget.TextView

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.optDouble
import cn.kt.baselib.utils.optJsonArray
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.WithdrawRecord
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.user.adapters.WithdrawRecordAdapter
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_withdraw_records.*

class WithdrawRecordsActivity : TitleActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {
    // The adapter holds this same list, so rows change only through in-place edits followed by
    // notifyDataSetChanged.
    val mRecords = ArrayList<WithdrawRecord>()
    private val mAdapter by lazy { WithdrawRecordAdapter(mRecords) }
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }

    // One-based page sent as "current". onLoadMore raises it before the request and onError lowers
    // it again, so if page 3 fails it drops to 2 and the next load-more asks for 3 again.
    private var page = 1

    // Inflated against the RecyclerView without attaching it so its layout params are resolved;
    // being lazy, it must not be read before setContentView creates mSwipeRefreshLayout.
    private val headerView by lazy { layoutInflater.inflate(R.layout.header_all_records, mSwipeRefreshLayout.mRecyclerView, false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_records)
        setTitle(getString(R.string.wallet_withdraw_record))
        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        mSwipeRefreshLayout.setOnRefreshListener(this)
        // The header is registered before the adapter goes to the list, so the first layout
        // already includes it.
        mAdapter.setHeaderView(headerView)
        mSwipeRefreshLayout.setAdapter(mAdapter)
        showDialog()
        getData()
    }

    private fun getData() {
        Api.get().post("wallet/withdrawRecord",
                mapOf("userId" to userId, "current" to page.toString(), "size" to "20").toRequestBody()
        ).defaultScheduler().subscribe(object : RespSubscriber<JsonObject>(this) {

            override fun onSuccess(data: JsonObject?, msg: String?) {
                if (data != null) {
                    val totalMoney = data.optDouble("totalMoney")
                    // Only the first page updates the total, so load-more responses leave the
                    // header as it is.
                    if (page == 1) {
                        headerView.findViewById<TextView>(R.id.tv_content).text = "¥${totalMoney.format()}"
                    }
                    val listStr = data.optJsonArray("list")

                    val list = Gson().fromJson<ArrayList<WithdrawRecord>>(listStr, object : TypeToken<ArrayList<WithdrawRecord>>() {}.type)
                    // Clearing only on page 1 makes a refresh replace the rows while load-more
                    // appends to them.
                    if (page == 1) {
                        mRecords.clear()
                    }
                    // An empty first page gets the no-records footer text, and an empty later page
                    // gets the end-of-list text.
                    if (list.isNullOrEmpty()) {
                        if (page == 1) {
                            mSwipeRefreshLayout.setLoadMoreText("暂无记录")
                        } else {
                            mSwipeRefreshLayout.setLoadMoreText("没有更多了")
                        }
                    } else {
                        mRecords.addAll(list)
                    }
                    mAdapter.notifyDataSetChanged()
                }
            }

            override fun showToast(): Boolean = true

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
                // Page 1 never goes below 1, so a failed refresh still retries from the first
                // page.
                if (page > 1) page--
            }
        })
    }

    override fun onRefresh() {
        page = 1
        getData()
    }

    override fun onLoadMore() {
        page++
        getData()
    }

    override fun onRequestFinish() {
        super.onRequestFinish()
        mSwipeRefreshLayout.isRefreshing = false
    }
}
