/*
 * Special car order details reuse the express car screen, swapping in this module's key, ids,
 * activities and fragments through overrides.
 */
package com.lantenex.jxyc.ui.special_car

import com.lantenex.jxyc.ui.express_car.OrderDetailActivity
import com.lantenex.jxyc.ui.special_car.fragments.SPTripCancelBottomFragment
import com.lantenex.jxyc.ui.special_car.fragments.SPTripDetailFragment

/**
 * 专车订单详情：同快车订单详情，使用专车接口与页面
 */
class SPOrderDetailActivity : OrderDetailActivity() {
    override val module = "sp"
    override val shareType = 3
    override val moduleId = 4
    override val roadMapType = 1
    override val complaintActivity = ComplaintActivity::class.java
    override val priceDetailActivity = SPOrderPriceDetailActivity::class.java

    override fun newMapFragment() = SPTripDetailFragment()

    override fun newCancelFragment() = SPTripCancelBottomFragment()

    /**
     * Paid orders go to SPCancelOrder2Activity, unpaid ones to SPCancelOrder1Activity.
     */
    override fun cancelActivity(paid: Boolean) =
            if (paid) SPCancelOrder2Activity::class.java else SPCancelOrder1Activity::class.java

    /**
     * Does nothing when the map fragment is not an SPTripDetailFragment.
     */
    override fun onTapLocate() {
        (mapFragment as? SPTripDetailFragment)?.onTapLocate()
    }
}
