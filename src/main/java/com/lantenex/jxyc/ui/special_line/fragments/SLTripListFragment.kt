/*
 * Shows the special-line trips of the stored user as a paged list and opens a trip's details when
 * it is tapped. getData posts the current page to the order-list endpoint and either replaces or
 * appends the results. pullDownRefresh and loadMore set page before calling getData, and
 * loadedPage keeps track of what has actually arrived. Tapping a row fetches the full order and
 * opens SLOrderDetailActivity for a result; when that screen returns, the list reloads from page
 * 1.
 */
package com.lantenex.jxyc.ui.special_line.fragments

import android.content.Intent
import cn.kt.baselib.fragment.RecyclerFragment
import cn.kt.baselib.utils.defaultScheduler
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.special_line.SLOrderDetailActivity
import com.lantenex.jxyc.ui.special_line.adapters.TripAdapter
import com.lantenex.jxyc.ui.special_line.net.SL_Api
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.internals.AnkoInternals

// 专线行程列表
class SLTripListFragment : RecyclerFragment() {
    val mTrips = arrayListOf<Order>()
    val mTripAdapter by lazy { TripAdapter(mTrips) }
    /**
     * Read from the default MMKV store on first use only, so a later change to the stored id is
     * not seen by this fragment.
     */
    private val userId: String by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }

    override fun setAdapter(): TripAdapter {
        return mTripAdapter
    }

    /**
     * The click listener and the first request are set up only when the fragment first becomes
     * visible, not when it is created.
     */
    override fun onFirstVisibleToUser() {
        mTripAdapter.setOnItemClickListener { _, position ->
            val order = mTrips[position]
            getOrderDetail(order)
        }
        showDialog()
        getData()
    }

    var page = 1
    /**
     * Only a successful response updates this, so a failed load-more does not skip a page: with
     * loadedPage 2, loadMore asks for page 3, and if that fails the next loadMore asks for page 3
     * again.
     */
    private var loadedPage = 0
    private fun getData() {
        Api.get().post(SL_Api.ORDER_LIST, mapOf("userId" to userId, "current" to page.toString(), "size" to "20").toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<ArrayList<Order>>(this) {
                override fun onSuccess(t: ArrayList<Order>?, message: String?) {
                    loadedPage = page
                    // Page 1 replaces the list for a refresh; any later page is appended.
                    if (page == 1) mTrips.clear()
                    if (t?.isNotEmpty() == true) mTrips.addAll(t)
                    else {
                        // An empty first page means the user has no trips; an empty later page
                        // means the end of the list.
                        if (page == 1) mSwipeRefreshLayout.setLoadMoreText("暂无行程")
                        else mSwipeRefreshLayout.setLoadMoreText("没有更多了")

                    }
                    mTripAdapter.notifyDataSetChanged()
                }

                override fun showToast(): Boolean = true
            })
    }

    /**
     * 获取行程详情
     */
    private fun getOrderDetail(order: Order) {
        showDialog(canCancel = false)
        Api.get().post(SL_Api.GET_ORDER_INFO, mapOf("orderId" to (order.orderId ?: "")).toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<Order>(this) {
                    override fun showToast(): Boolean = true

                    override fun onSuccess(t: Order?, message: String?) {
                        if (t != null) {
                            // Request code 0 is matched in onActivityResult to trigger a reload.
                            startActivityForResult(AnkoInternals.createIntent(requireActivity(), SLOrderDetailActivity::class.java, arrayOf("data" to t)), 0)
                        }
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code reloads, so changes made on the detail screen show up in the list.
        if (requestCode == 0) {
            pullDownRefresh()
        }
    }

    override fun pullDownRefresh() {
        super.pullDownRefresh()
        page = 1
        getData()
    }

    override fun loadMore() {
        super.loadMore()
        page = loadedPage + 1
        getData()
    }
}
