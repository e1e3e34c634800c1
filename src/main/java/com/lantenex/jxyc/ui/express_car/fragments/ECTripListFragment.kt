/*
 * Pages through the user's express-car orders and opens a detail screen for a tapped order. Each
 * request posts the stored userId, the current page and a page size of 20. Page 1 replaces the
 * list while later pages append to it, and the footer text marks an empty first page or a list
 * with nothing further to load. Tapping an item fetches the full order before starting
 * OrderDetailActivity, and returning from that screen reloads the list from page 1.
 */
package com.lantenex.jxyc.ui.express_car.fragments

import android.content.Intent
import cn.kt.baselib.fragment.RecyclerFragment
import cn.kt.baselib.utils.defaultScheduler
import com.lantenex.jxyc.adapters.TripAdapter
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.express_car.OrderDetailActivity
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.support.v4.startActivityForResult

/**
 * 快车行程
 */
class ECTripListFragment : RecyclerFragment() {

    internal val mTrips = ArrayList<Order>()
    internal val mTripAdapter by lazy {
        TripAdapter(mTrips)
    }

    override fun setAdapter(): TripAdapter {
        return mTripAdapter
    }

    /**
     * Read lazily from MMKV on first use, so it holds whatever value was stored at that moment.
     */
    private val userId by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }

    /**
     * One-based page number. loadMore increments it before requesting, and onError rolls it back,
     * so a failed load retries the same page.
     */
    internal var page = 1

    override fun onFirstVisibleToUser() {
        mTripAdapter.setOnItemClickListener { _, position ->
            val order = mTrips[position]
            getOrderDetail(order)
        }
        showDialog()
        getData()
    }

    private fun getData() {
        val map = mapOf(
                "userId" to userId,
                "current" to page.toString(),
                "size" to "20"
        )
        Api.get().post("ec/userOrder/querList", map.toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<Order>>(this) {

            override fun showToast(): Boolean {
                return true
            }

            override fun onSuccess(bean: ArrayList<Order>?, msg: String) {
                // Old rows are cleared only when the refresh response arrives, e.g. refreshing
                // after scrolling to page 3 drops up to 60 rows at that point.
                if (page == 1) {
                    mTrips.clear()
                }
                if (!bean.isNullOrEmpty()) {
                    mTrips.addAll(bean)
                } else if (page == 1) {
                    mSwipeRefreshLayout.loadMoreText = "暂无行程"
                } else {
                    mSwipeRefreshLayout.loadMoreText = "没有更多了"
                }
                mTripAdapter.notifyDataSetChanged()
            }

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
                // Undoes loadMore's increment so the next scroll requests the failed page again;
                // the page number never drops below 1.
                if (page > 1) page--
            }
        })
    }

    private fun getOrderDetail(order: Order) {
        showDialog(canCancel = false)
        // A null orderId is sent as an empty string.
        val map = mapOf(
                "orderId" to (order.orderId ?: "")
        )
        Api.get().post("ec/userOrder/getOrderInfo", map.toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<Order>(this) {

            override fun showToast(): Boolean {
                return true
            }

            override fun onSuccess(bean: Order?, msg: String) {
                val data = bean
                data?.let {
                    startActivityForResult<OrderDetailActivity>(0, "data" to it)
                }
            }

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result from the detail screen reloads the list, whatever its resultCode.
        if (requestCode == 0) pullDownRefresh()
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
