/*
 * Taxi trip panel: the special car panel with module key "tc".
 */
package com.lantenex.jxyc.ui.taxi.fragments

import com.lantenex.jxyc.ui.special_car.fragments.SPTripDriverInfoFragment

/**
 * 出租车订单的行程与司机信息面板
 */
class TCTripDriverInfoFragment : SPTripDriverInfoFragment() {
    override val module = "tc"
}
