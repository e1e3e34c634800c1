/*
 * Adds the special-line route id to the base call-order request map and works out what the user
 * pays.
 */
package com.lantenex.jxyc.ui.special_line.models

import com.lantenex.jxyc.models.CallOrderBody

/**
 * 呼叫订单body
 */
class SLCallOrderBody(userId: String = "") : CallOrderBody(userId) {
    // 专线线路id
    var serviceLineId: String = ""

    override fun toMap(): MutableMap<String, String> {
        val map = super.toMap().toMutableMap()
        map["serviceLineId"] = serviceLineId
        return map
    }

    val payMoney: Double
        get() {
            // A non-empty couponId subtracts the coupon, e.g. 50.0 - 8.0 gives 42.0.
            return if (couponId.isNotEmpty()) {
                money - couponMoney
            } else
                money
        }
}
