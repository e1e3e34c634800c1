/*
 * Special line trip panel: the special car panel with module key "sb".
 */
package com.lantenex.jxyc.ui.special_line.fragments

import com.lantenex.jxyc.ui.special_car.fragments.SPTripDriverInfoFragment

/**
 * 专线订单的行程与司机信息面板
 */
class SLTripDriverInfoFragment : SPTripDriverInfoFragment() {
    override val module = "sb"
}
