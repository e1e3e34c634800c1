/*
 * Shows the signed-in user's special-car orders as a paged list, loading 20 at a time from
 * ORDER_LIST with the userId stored in MMKV. The first time the fragment becomes visible, it wires
 * item clicks and loads page 1. Pull-down resets the page to 1, load-more advances it, and a
 * failed load steps it back. Tapping a row fetches the full order and opens the detail screen for
 * a result. Coming back from that screen refreshes the list.
 */
package com.lantenex.jxyc.ui.special_car.fragments

import android.content.Intent
import cn.kt.baselib.fragment.RecyclerFragment
import cn.kt.baselib.utils.defaultScheduler
import com.lantenex.jxyc.adapters.TripAdapter
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.special_car.SPOrderDetailActivity
import com.lantenex.jxyc.ui.special_car.net.SP_Api
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.internals.AnkoInternals

/**
 * 特约车 行程列表
 */

class SPTripListFragment:RecyclerFragment() {
    /**
     * The adapter is built on this same list, so it is changed in place and never reassigned.
     */
    internal val mTrips = ArrayList<Order>()
    private val mTripAdapter:TripAdapter by lazy { TripAdapter(mTrips) }
    override fun setAdapter(): TripAdapter = mTripAdapter
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    /**
     * A 1-based page index, sent to the server as "current".
     */
    internal var page = 1
    override fun onFirstVisibleToUser() {
        mTripAdapter.setOnItemClickListener { view, i ->
            val order = mTrips[i]
            getOrderDetail(order)
        }
        showDialog()
        getData()
    }

    private fun getData(){
        Api.get().post(SP_Api.ORDER_LIST,
            mapOf("userId" to userId,"current" to page.toString(),"size" to "20").toRequestBody())
            .defaultScheduler()
            .subscribe(object :RespSubscriber<ArrayList<Order>>(this){
                override fun onSuccess(t: ArrayList<Order>?, msg: String?) {
                    // The list is cleared only once page 1 succeeds, so a failed refresh keeps the
                    // rows already shown.
                    if(page==1) mTrips.clear()
                    if(t.isNullOrEmpty()){
                        // An empty first page shows "no trips". An empty later page shows "no
                        // more". In both cases the list itself is left unchanged.
                        if(page==1) mSwipeRefreshLayout.setLoadMoreText("暂无行程")
                        else mSwipeRefreshLayout.setLoadMoreText("没有更多了")
                    }else mTrips.addAll(t)
                    mTripAdapter.notifyDataSetChanged()
                }

                override fun showToast(): Boolean =true

                override fun onError(errorCode: Int, msg: String) {
                    super.onError(errorCode, msg)
                    // This undoes the increment made by loadMore, so the next load-more asks for
                    // the same page again. For example, if page 3 fails, page goes back to 2 and
                    // the next loadMore requests 3.
                    if(page>1) page--
                }

            })
    }

    private fun getOrderDetail(order:Order){
        showDialog(canCancel = false)
        // A null orderId is sent as an empty string.
        Api.get().post(SP_Api.GET_ORDER_INFO, mapOf("orderId" to (order.orderId?:"")).toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<Order>(this){
                override fun onSuccess(t: Order?, msg: String?) {
                    t?.let {
                        // Request code 0 is what onActivityResult checks before refreshing,
                        // whatever the result code.
                        startActivityForResult(AnkoInternals.createIntent(requireActivity(),
                            SPOrderDetailActivity::class.java, arrayOf("data" to it)), 0)
                    }
                }

                override fun showToast(): Boolean=true

                override fun onError(errorCode: Int, msg: String) {
                    super.onError(errorCode, msg)
                }

            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == 0) pullDownRefresh()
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
