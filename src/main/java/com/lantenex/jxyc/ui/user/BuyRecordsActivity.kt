/*
 * Shows the user's purchase records in a pull-to-refresh list with a header for the accumulated
 * total, loaded from the "expenseMoney/list" endpoint. onCreate connects the
 * SwipeRefreshRecyclerLayout, adapter and header, then loads page 1. onRefresh resets page to 1
 * and onLoadMore advances it, and both then call getData. getData fills mRecords, the list the
 * adapter displays. onRequestFinish stops the refresh indicator.
 */
package com.lantenex.jxyc.ui.user

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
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
import com.lantenex.jxyc.models.Deduction
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.user.adapters.BuyRecordAdapter
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

/**
 * Lists the user's purchase records 20 per request, with a header showing the accumulated total.
 * page is the last page requested, stepped back when a load-more request fails.
 */
class BuyRecordsActivity : TitleActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {

    /**
     * Read lazily from the default MMKV store on first use and sent as-is in every request.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }

    var page = 1

    /**
     * The adapter is built on this same list instance, so changes here appear once
     * notifyDataSetChanged runs.
     */
    val mRecords = ArrayList<Deduction>()

    private val mAdapter: BuyRecordAdapter by lazy { BuyRecordAdapter(mRecords) }
    /**
     * Inflated against the recycler view with attachToRoot false, so it gets that parent's layout
     * params but is attached only through the adapter's setHeaderView.
     */
    private val headerView: View by lazy {
        layoutInflater.inflate(
            R.layout.header_all_records,
            findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout).mRecyclerView, false
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_records)
        setTitle("购买记录")
        findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout).setLayoutManager(LinearLayoutManager(this))
        findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout).setOnRefreshListener(this)
        mAdapter.setHeaderView(headerView)
        findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout).setAdapter(mAdapter)
        headerView.findViewById<TextView>(R.id.tv_name).setText("历史累计购买")
        // The loading dialog is shown only before this first load, not on refresh or load-more.
        showDialog()
        getData()
    }

    private fun getData() {
        // Sends the current page number and a fixed size of 20, all as strings.
        val postBody = mapOf(
            "userId" to userId,
            "current" to page.toString(),
            "size" to "20"
        ).toRequestBody()
        Api.get().post("expenseMoney/list", postBody).defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(t: JsonObject?, message: String?) {
                    val json = t
                    json?.run {
                        val totalMoney = optDouble("totalMoney")
                        // The total is written only for page 1, so load-more responses leave the
                        // header unchanged; for example, a totalMoney of 12.5 shows as "¥"
                        // followed by the format() result.
                        if (page==1){
                            headerView.findViewById<TextView>(R.id.tv_content).setText("¥${totalMoney.format()}")
                        }
                        // The TypeToken keeps the generic element type so Gson builds Deduction
                        // objects rather than untyped maps.
                        val mOrders = optJsonArray("list")
                            .let {
                                Gson().fromJson<ArrayList<Deduction>>(it,
                                    object : TypeToken<ArrayList<Deduction>>() {}.type)
                            }
                        // Clearing before the empty check means a refresh that returns nothing
                        // leaves the list empty instead of showing stale rows.
                        if (page == 1) {
                            mRecords.clear()
                        }
                        // The footer text depends on the page: page 1 means no records at all, and
                        // later pages mean the end was reached. The page is not stepped back here.
                        if (mOrders.isNullOrEmpty()) {
                            if (page == 1) {
                                findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout).setLoadMoreText("暂无记录")
                            } else {
                                findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout).setLoadMoreText("没有更多了")
                            }
                        } else {
                            mRecords.addAll(mOrders)
                        }
                        // A full notify covers both cases, clearing with a reload and appending.
                        mAdapter.notifyDataSetChanged()
                    }
                }

                override fun onError(code: Int, msg: String) {
                    // Page 1 is never stepped back. A failed load-more on page 3 drops page to 2,
                    // so the next load-more asks for page 3 again.
                    if (page > 1) {
                        page--
                    }
                    super.onError(code, msg)
                }

                override fun showToast(): Boolean {
                    return true
                }

            })
    }

    override fun onRefresh() {
        page = 1
        getData()
    }

    override fun onLoadMore() {
        // Incremented before the request, and onError undoes this if the request fails.
        page++
        getData()
    }

    override fun onRequestFinish() {
        super.onRequestFinish()
        // Clears the swipe refresh indicator after the base handling runs.
        findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout).setRefreshing(false)
    }
}
