/*
 * Shows the signed-in user's taxi trips as a paged list and opens a trip's details when a row is
 * tapped. The first time the fragment is visible, onFirstVisibleToUser sets the click handler and
 * loads page 1. pullDownRefresh resets page to 1, and loadMore adds 1 to it; both then call
 * getData. getData sends the page with a size of 20, then either replaces or appends to mTrips,
 * the list the adapter displays. A tap fetches the full order before opening the detail screen
 * with request code 0, and coming back from that screen reloads the list.
 */
package com.lantenex.jxyc.ui.taxi.fragments

import android.content.Intent
import cn.kt.baselib.fragment.RecyclerFragment
import cn.kt.baselib.utils.defaultScheduler
import com.lantenex.jxyc.adapters.TripAdapter
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.taxi.TaxiOrderDetailActivity
import com.lantenex.jxyc.ui.taxi.net.TC_Api
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.support.v4.intentFor

class TaxiTripListFragment : RecyclerFragment()  {
    val mTrips = arrayListOf<Order>()
    /**
     * The adapter wraps mTrips itself, so changes made to mTrips appear on screen after
     * notifyDataSetChanged.
     */
    private val mTripAdapter : TripAdapter by lazy {
        TripAdapter(mTrips)
    }
    /**
     * Read from the default MMKV store on first use and then kept, so a later change to the stored
     * id is not picked up by this fragment.
     */
    private val userId: String? by lazy { MMKV.defaultMMKV().decodeString("userId") }

    override fun setAdapter(): TripAdapter {
        return mTripAdapter
    }

    override fun onFirstVisibleToUser() {
        mTripAdapter.setOnItemClickListener { view, i ->

            val order = mTrips.get(i)
            getOrderDetail(order)

        }

        showDialog()
        getData()

    }


    /**
     * Page numbers start at 1. loadMore raises the page before the request is sent, and onError
     * lowers it again. For example, if page 2 fails, page goes back to 1, so the next loadMore
     * asks for page 2 again.
     */
    var page = 1
    private fun getData() {
        Api.get().post(
            TC_Api.ORDER_LIST,
            mapOf(
                    Pair("userId", userId),
                    Pair("current", "$page"),
                    Pair("size", "20")
                ).toRequestBody()
        )
            .defaultScheduler()
            .subscribe(object : RespSubscriber<ArrayList<Order>>(this) {
                override fun onSuccess(t: ArrayList<Order>?, msg: String?) {
                    val arrayList = t

                    // A first-page result replaces the old rows, so a pull-down refresh drops
                    // stale trips instead of duplicating them.
                    if (page == 1) {
                        mTrips.clear()
                    }
                    // A null or empty result leaves mTrips as it is, apart from the clear above.
                    // The footer shows the no-trips text on page 1 and the end-of-list text on
                    // later pages.
                    if (arrayList == null || arrayList.isEmpty()) {
                        if (page == 1) {
                            mSwipeRefreshLayout.loadMoreText = "暂无行程"
                        } else {
                            mSwipeRefreshLayout.loadMoreText = "没有更多了"
                        }

                    } else {
                        mTrips.addAll(arrayList)
                    }
                    mTripAdapter.notifyDataSetChanged()
                }

                override fun showToast(): Boolean {
                    return true
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                    if (page > 1) {
                        page--
                    }
                }
            })
    }

    private fun getOrderDetail(mOrder: Order) {
        showDialog(canCancel = false)

        Api.get().post(
            TC_Api.GET_ORDER_INFO,
            mapOf(Pair("orderId", mOrder.orderId ?: "")).toRequestBody()
        )
            .defaultScheduler()
            .subscribe(object : RespSubscriber<Order>(this) {
                override fun onSuccess(t: Order?, msg: String?) {
                    val order = t
                    // If the server returns no order, nothing opens.
                    if (order != null) {
                        startActivityForResult(
                            intentFor<TaxiOrderDetailActivity>(
                                "data" to order
                            ), 0
                        )
                    }
                }

                override fun showToast(): Boolean {
                    return true
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 0 matches the request code used to open the detail screen, so any return from it
        // reloads page 1, whatever the result code.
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
        page++
        getData()
    }


}
