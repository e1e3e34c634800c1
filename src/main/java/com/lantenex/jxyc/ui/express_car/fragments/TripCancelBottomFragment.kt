/*
 * Footer for a cancelled trip that opens CancelDetailActivity, passing the Order it received in
 * its arguments under "data".
 */
package com.lantenex.jxyc.ui.express_car.fragments

import android.widget.TextView
import cn.kt.baselib.fragment.BaseFragment
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.ui.express_car.CancelDetailActivity
import org.jetbrains.anko.support.v4.startActivityForResult

class TripCancelBottomFragment : BaseFragment() {

    /**
     * Requires a serializable Order under "data"; the cast throws on first access if the arguments
     * are missing.
     */
    private val order by lazy {
        arguments?.getSerializable("data") as Order
    }

    override fun onFirstVisibleToUser() {
        requireView().findViewById<TextView>(R.id.tv_cancel_detail).setOnClickListener {
            startActivityForResult<CancelDetailActivity>(0, "data" to order)
        }
    }

    override fun contentViewId(): Int {
        return R.layout.fragment_cancel_order_bottom
    }
}
