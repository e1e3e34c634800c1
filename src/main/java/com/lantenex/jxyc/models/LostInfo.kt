/*
 * A record with an id, type, dates, a day value and two amounts.
 */
package com.lantenex.jxyc.models

data class LostInfo(val id: String? = "") {
    var type: Int = 0
    val serviceModuleIds: String? = ""
    val createTime: String? = ""
    val day: String? = ""
    val expiryDate: String? = ""
    val money: Double? = 0.0
    /**
     * Set from money while money is still 0.0, so it also starts at 0.0.
     */
    val fullMoney: Double? = money
}
