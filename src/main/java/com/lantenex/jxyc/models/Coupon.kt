/*
 * Coupon record filled from JSON, where the server's state field lands in type.
 */
package com.lantenex.jxyc.models

import com.google.gson.annotations.SerializedName

// 优惠券
data class Coupon(
    val id: String? = ""
) {
    @SerializedName("state")
    var type: Int = 0
    val serviceModuleIds: String? = ""
    val createTime: String? = ""
    val expiryDate: String? = ""
    val day: String? = ""
    val money: Double? = 0.0
    /**
     * Starts equal to money's initial 0.0.
     */
    val fullMoney: Double? = money
}
