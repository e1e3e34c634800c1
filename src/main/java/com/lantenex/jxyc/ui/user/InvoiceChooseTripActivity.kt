/*
 * Lets the user pick trips to invoice and passes the selection to the invoice details screen. On
 * create it fetches the postage rule first. That request's subscriber stores postFee and fullMoney
 * and then starts the paged trip list load, whose subscriber fills mOrders. Toggling one row or
 * all rows reruns refreshCountUI, which totals the selected payMoney and enables the next button.
 * A RESULT_OK from the next screen is passed back, and this screen closes.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Invoice
import com.lantenex.jxyc.models.InvoiceTrip
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.ui.user.adapters.ChooseTripAdapter
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_invoice_choose_trip.*
import org.jetbrains.anko.startActivityForResult

class InvoiceChooseTripActivity : TitleActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {

    /**
     * Backing list shared by reference with the adapter and the list subscriber; changes show only
     * after notifyDataSetChanged.
     */
    val mOrders = arrayListOf<Order>()
    val chooseTripAdapter by lazy { ChooseTripAdapter(mOrders) }
    /**
     * One-based page sent to the server; the list subscriber replaces the list when it is 1 and
     * steps it back after an empty or failed later page.
     */
    var page = 1
    /**
     * Sum of the selected trips' payMoney, recomputed by refreshCountUI and sent to the next
     * screen.
     */
    private var money = 0.0
    /**
     * postFee and fullMoney stay 0.0 until the postage-rule request succeeds; a fullMoney of zero
     * or less hides the free-postage note.
     */
    var postFee = 0.0
    var fullMoney = 0.0
    /**
     * Read from MMKV on first use, which is the first getData call.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_choose_trip)
        setTitle("快车开票")
        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.setAdapter(chooseTripAdapter)
        // Only taps on a row's tv_selected view toggle that order; the select-all box is then
        // checked only if every order is selected.
        chooseTripAdapter.setOnItemClickListener { view, i ->
            val order = mOrders[i]
            when (view?.id) {
                R.id.tv_selected -> {
                    order.isSelected = !order.isSelected
                    chooseTripAdapter.notifyDataSetChanged()
                    refreshCountUI()
                    tv_checked_all.isSelected = mOrders.all { it.isSelected }
                }
            }
        }
        // Flips the select-all state and applies it to every order, since any order not already in
        // the new state is in the opposite one.
        tv_checked_all.setOnClickListener {
            val checked = !it.isSelected
            it.isSelected = checked
            mOrders.forEach {
                if (it.isSelected == !checked) {
                    it.isSelected = checked
                }
            }
            chooseTripAdapter.notifyDataSetChanged()
            refreshCountUI()
        }
        tv_next.setOnClickListener {
            val selectedList = mOrders.filter { it.isSelected }
            // Comma-joined ids of the selected orders in list order; a null id adds an empty
            // entry, e.g. ids 7, null, 9 give "7,,9".
            val id = selectedList.joinToString(separator = ",") {
                (it.id?:"")
            }
            val invoice = Invoice()
            selectedList.forEach {
                invoice.list.add(
                    InvoiceTrip(
                        it.ridingTime,
                        it.payMoney,
                        it.depAddress,
                        it.destAddress,
                        it.serviceName
                    )
                )
            }
            startActivityForResult<PerfectInvoiceInfoActivity>(
                0,
                "data" to invoice, "ids" to id,"money" to money,"postFee" to postFee, "fullMoney" to fullMoney
            )
        }
        tv_next.isEnabled = false
        // The postage rule loads first, and its subscriber starts the first list page, so the
        // totals text already knows fullMoney.
        showDialog()
        getPostRule()
    }

    /**
     * Requests 20 orders for the current page; the subscriber replaces or appends depending on
     * page.
     */
    fun getData() {
        Api.get().post(
            "invoice/ecList",
            mapOf( "current" to (page.toString()),
                "size" to "20",
                "userId" to userId).toRequestBody()
        )
            .defaultScheduler()
            .subscribe(
                InvoiceChooseTripGetDataSubscriber(
                    true,
                    this,
                    this,
                    this
                )
            )
    }

    private fun getPostRule() {
        Api.get().get(
            "invoice/postFeeRule"
        )
            .defaultScheduler()
            .subscribe(
                InvoiceChooseTripPostRuleSubscriber(
                    true,
                    this,
                    this,
                    this
                )
            )
    }

    /**
     * Counts a null payMoney as 0; e.g. selected amounts 12.5, null and 7.5 give money 20.0 and a
     * count of 3.
     */
    fun refreshCountUI() {
        val selectedList = mOrders.filter { it.isSelected }
        money = 0.0
        selectedList.forEach {
            money += it.payMoney ?: 0.0
        }
        if (fullMoney <= 0) {
            tv_choose_count.text =
                selectedList.size.toString() + "个行程，共" + money.format() + "元"
        } else {
            tv_choose_count.text =
                selectedList.size.toString() + "个行程，共" + money.format() + "元（满" + fullMoney.format() + "包邮）"
        }
        tv_next.isEnabled = selectedList.isNotEmpty()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the result code is checked, so any RESULT_OK is forwarded to this screen's caller
        // and the screen closes; other results leave it open.
        when (resultCode) {
            Activity.RESULT_OK -> {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    override fun onRefresh() {
        page = 1
        getData()
    }

    /**
     * The page advances before the request; the subscriber steps it back if that page is empty or
     * fails.
     */
    override fun onLoadMore() {
        page++
        getData()
    }

    override fun onRequestFinish() {
        super.onRequestFinish()
        mSwipeRefreshLayout.setRefreshing(false)
    }
}
