/*
 * Bottom panel for a cancelled trip whose detail button opens SPCancelDetailActivity with request
 * code 0, passing on the same Order.
 */
package com.lantenex.jxyc.ui.special_car.fragments

import android.widget.TextView
import cn.kt.baselib.fragment.BaseFragment
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.ui.special_car.SPCancelDetailActivity
import org.jetbrains.anko.support.v4.startActivityForResult

class SPTripCancelBottomFragment : BaseFragment() {
    /**
     * Read on first use from the "data" argument, and the cast requires an Order to be stored
     * there.
     */
    private val order by lazy { arguments?.getSerializable("data") as Order }

    override fun onFirstVisibleToUser() {
        view!!.findViewById<TextView>(R.id.tv_cancel_detail).setOnClickListener {
            startActivityForResult<SPCancelDetailActivity>(
                0,
                "data" to order
            )
        }
    }

    override fun contentViewId(): Int {
        return R.layout.fragment_cancel_order_bottom
    }
}
