/*
 * Express car trip panel: the special car panel with module key "ec".
 */
package com.lantenex.jxyc.ui.express_car.fragments

import com.lantenex.jxyc.ui.special_car.fragments.SPTripDriverInfoFragment

/**
 * 快车订单的行程与司机信息面板
 */
class TripDriverInfoFragment : SPTripDriverInfoFragment() {
    override val module = "ec"
}
