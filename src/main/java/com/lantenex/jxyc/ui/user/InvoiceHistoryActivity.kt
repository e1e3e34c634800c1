/*
 * Shows the user's invoice records as a paged list, loaded 20 at a time from "invoice/list" with
 * the stored userId. The page counter is the shared state. onRefresh resets it to 1, and
 * onLoadMore raises it before getData runs. The response handler lowers it again when a later page
 * comes back empty or fails, so the next load-more asks for that same page again. Page 1 results
 * replace the list, while later pages are appended. Tapping a row opens the detail screen with
 * that invoice.
 */
package com.lantenex.jxyc.ui.user

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Invoice
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.user.adapters.InvoiceRecordAdapter
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_invoice_history.*
import org.jetbrains.anko.startActivity

/**
 * @类描述         开票历史
 */
class InvoiceHistoryActivity : TitleActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {

    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }

    var page = 1

    /**
     * The adapter is built around this exact list, so it is changed in place and never reassigned.
     * The view only updates after notifyDataSetChanged.
     */
    val mInvoices = ArrayList<Invoice>()
    val invoiceRecordAdapter by lazy { InvoiceRecordAdapter(mInvoices) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_history)
        setTitle("开票历史")

        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.setAdapter(invoiceRecordAdapter)
        invoiceRecordAdapter.setOnItemClickListener { view, position ->
            val invoice = mInvoices[position]
            startActivity<InvoiceDetailActivity>("data" to invoice)
        }

        showDialog()
        getData()
    }

    private fun getData() {
        Api.get().post(
                "invoice/list",
                mapOf("userId" to userId,
                        "current" to page.toString(),
                        "size" to "20")
                        .toRequestBody()
        ).defaultScheduler().subscribe(object : RespSubscriber<ArrayList<Invoice>>(this@InvoiceHistoryActivity) {
            override fun onSuccess(data: ArrayList<Invoice>?, msg: String?) {
                val listData = data
                // The list is cleared even when page 1 returns nothing, so an empty refresh leaves
                // an empty list with the "no history" text.
                if (page == 1) {
                    mInvoices.clear()
                }
                if (listData.isNullOrEmpty()) {
                    if (page == 1) {
                        mSwipeRefreshLayout.setLoadMoreText("暂无开票历史")
                    } else {
                        // For example, if page 3 is empty, page drops back to 2, so the next
                        // load-more requests page 3 again instead of skipping to 4.
                        page--
                        mSwipeRefreshLayout.setLoadMoreText("没有更多了")
                    }
                } else {
                    mInvoices.addAll(listData)
                }
                invoiceRecordAdapter.notifyDataSetChanged()
            }

            override fun showToast() = true

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
                // The same rollback applies on error. Page 1 is never lowered, so page stays at
                // least 1.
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

    /**
     * Stops the refresh indicator once a request has finished, whether it succeeded or failed.
     */
    override fun onRequestFinish() {
        super.onRequestFinish()
        mSwipeRefreshLayout.setRefreshing(false)
    }
}
