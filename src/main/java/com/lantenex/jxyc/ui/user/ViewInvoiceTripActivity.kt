/*
 * Shows the trips of an invoice handed over in the intent, in a pull-to-refresh list. onCreate
 * wires the list view and its adapter, then calls getData, which copies the invoice's trips into
 * mOrders and stops the refresh spinner. Refresh and load-more both call getData again, so the
 * list is rebuilt from the same invoice each time.
 */
package com.lantenex.jxyc.ui.user

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Invoice
import com.lantenex.jxyc.models.InvoiceTrip
import com.lantenex.jxyc.ui.user.adapters.InvoiceTripAdapter
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_invoice_history.*

class ViewInvoiceTripActivity : TitleActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {

    private val userId: String? by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }

    private val id: String? by lazy {
        intent.getStringExtra("id")
    }

    // The cast throws if the "data" extra is missing or is not an Invoice, and it first runs
    // inside getData.
    private val mInvoice: Invoice by lazy {
        intent.getSerializableExtra("data") as Invoice
    }

    private var page = 1
    // The adapter holds this same list, so it is changed in place rather than replaced.
    private val mOrders = ArrayList<InvoiceTrip>()

    private val chooseTripAdapter: InvoiceTripAdapter by lazy {
        InvoiceTripAdapter(mOrders)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_history)

        setTitle("查看开票行程")
        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this));
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // The adapter is attached before getData so that notifyDataSetChanged reaches a bound
        // list.
        mSwipeRefreshLayout.setAdapter(chooseTripAdapter);
        getData()
    }


    // Trips come from the invoice passed in the intent, not from a request
    private fun getData() {
        // Clearing first keeps repeated reloads from duplicating entries, so an invoice with 3
        // trips still shows 3 after any number of refreshes.
        mOrders.clear()
        mOrders.addAll(mInvoice.list)
        chooseTripAdapter.notifyDataSetChanged()
        mSwipeRefreshLayout.setRefreshing(false)
    }


    override fun onRefresh() {
        page = 1
        getData()
    }

    override fun onLoadMore() {
        // Loading more rebuilds the whole list, so no extra items are appended.
        page++
        getData()
    }

    override fun onRequestFinish() {
        super.onRequestFinish()
        // The spinner is stopped after the base class finishes its own handling.
        mSwipeRefreshLayout.setRefreshing(false)
    }

}
