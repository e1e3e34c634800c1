/*
 * Handles the trip list response by updating the activity's order list, load-more text and
 * select-all box. Page 1 replaces the list and disables the next button, while later pages append
 * to it.
 */
package com.lantenex.jxyc.ui.user

import cn.kt.baselib.net.RequestHelper
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.net.RespSubscriber
import kotlinx.android.synthetic.main.activity_invoice_choose_trip.*

class InvoiceChooseTripGetDataSubscriber(private val errorToast: Boolean, private val helper: RequestHelper, baseHelper: RequestHelper, private val activity: InvoiceChooseTripActivity): RespSubscriber<ArrayList<Order>>(baseHelper) {

    override fun onSuccess(data: ArrayList<Order>?, msg: String?) {
        val list = data
        if (activity.page == 1) {
            activity.mOrders.clear()
            activity.tv_next.isEnabled = false
        }
        // An empty first page shows the no-trips text, and an empty later page shows the no-more
        // text.
        if (list.isNullOrEmpty()) {
            if (activity.page == 1) {
                activity.mSwipeRefreshLayout.setLoadMoreText("暂无可开票行程")
            } else {
                // nothing more to load: step back to the last page that had data
                activity.page--
                activity.mSwipeRefreshLayout.setLoadMoreText("没有更多了")
            }
        } else {
            activity.mOrders.addAll(list)
        }
        activity.chooseTripAdapter.notifyDataSetChanged()
        // With no orders loaded, the select-all box keeps its previous state.
        if (activity.mOrders.isNotEmpty()) {
            activity.tv_checked_all.isSelected = activity.mOrders.all { it.isSelected }
        }
    }

    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        // Undoes the increment from onLoadMore. A failed page 3 sets page back to 2, so the next
        // load-more asks for page 3 again, and page 1 is never decremented.
        if (activity.page > 1) activity.page--
    }
}
