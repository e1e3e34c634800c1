/*
 * Shows the user's coupons for one state, taken from the "type" argument, 20 per page from
 * coupon/list, and lets the user delete one. The shared page counter drives each request. Refresh
 * sets it to 1, load-more increments it before fetching, and a failed request steps it back. Page
 * 1 replaces mCoupons and later pages append to it. The adapter is redrawn after every change to
 * the list.
 */
package com.lantenex.jxyc.ui.user.fragments

import cn.kt.baselib.fragment.RecyclerFragment
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.widget.SwipeItemLayout
import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Coupon
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.user.adapters.CouponAdapter
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.support.v4.toast
import org.jetbrains.anko.support.v4.withArguments

class CouponsFragment : RecyclerFragment() {
    /**
     * Read from MMKV once, on first use. An empty string is the default when the key is missing.
     */
    private val userId by lazy {
        MMKV.defaultMMKV().decodeString("userId", "")
    }
    val mCoupons = ArrayList<Coupon>()
    val couponAdapter by lazy {
        CouponAdapter(mCoupons)
    }
    /**
     * Defaults to 0 when there are no arguments or no "type" key. It is sent as the request's
     * "state" and also decides whether the swipe listener is added.
     */
    private val type by lazy { arguments?.getInt("type", 0) ?: 0 }
    var page = 1

    companion object {
        fun instance(type: Int): CouponsFragment {
            val fragment = CouponsFragment()
            fragment.withArguments("type" to type)
            return fragment
        }
    }

    override fun setAdapter(): CouponAdapter = couponAdapter

    override fun onFirstVisibleToUser() {
        // Only nonzero types get the swipe item touch listener on the recycler view.
        if (type != 0) {
            mSwipeRefreshLayout.mRecyclerView.addOnItemTouchListener(SwipeItemLayout.OnSwipeItemTouchListener(context))
        }
        // Only clicks on tv_delete do anything. The position indexes mCoupons directly, so the
        // adapter must show this same list in the same order.
        couponAdapter.setOnItemClickListener { view, position ->
            val coupon = mCoupons[position]
            when (view?.id) {
                R.id.tv_delete -> {
                    delete(coupon)
                }
            }
        }
        showDialog()
        getData()
    }

    private fun getData() {
        val body = mapOf(
                "userId" to userId,
                "state" to type.toString(),
                "current" to page.toString(),
                "size" to "20"
        ).toRequestBody()

        Api.get().post("coupon/list", body).defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<Coupon>>(this) {
                    override fun showToast(): Boolean = true

                    // Page 1 clears the list first, so a refresh replaces the old rows. An empty
                    // result picks the footer text: on page 1 it shows the no-coupons text, and on
                    // a later page the no-more text. For example, if page 3 returns nothing, the
                    // list is left as it was and the no-more text is shown.
                    override fun onSuccess(list: ArrayList<Coupon>?, s: String?) {
                        if (page == 1) {
                            mCoupons.clear()
                        }
                        if (!list.isNullOrEmpty()) {
                            mCoupons.addAll(list)
                        } else if (page == 1) {
                            mSwipeRefreshLayout.setLoadMoreText("暂无优惠券")
                        } else {
                            mSwipeRefreshLayout.setLoadMoreText("没有更多了")
                        }
                        couponAdapter.notifyDataSetChanged()
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        // Undoes the increment from loadMore, so the next load-more asks for the
                        // same page again. Page 1 is never reduced.
                        if (page > 1) page--
                    }
                })
    }

    private fun delete(coupon: Coupon) {
        showDialog()
        val body = mapOf(
                "id" to coupon.id.orEmpty()
        ).toRequestBody()
        Api.get().post("coupon/delete", body).defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun showToast(): Boolean = true

                    override fun onSuccess(o: JsonObject?, s: String?) {
                        toast("删除成功")
                        // Removes the first element equal to the coupon captured at click time,
                        // not the element at a position.
                        mCoupons.remove(coupon)
                        couponAdapter.notifyDataSetChanged()
                    }
                })
    }

    override fun pullDownRefresh() {
        super.pullDownRefresh()
        // Reset after the base refresh so the response takes the replace path.
        page = 1
        getData()
    }

    override fun loadMore() {
        super.loadMore()
        // Incremented before the fetch. onError takes it back if the request fails.
        page++
        getData()
    }
}
