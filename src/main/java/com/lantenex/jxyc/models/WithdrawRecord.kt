/*
 * Withdrawal record. The constructor sets only id, and every other field keeps its default.
 */
package com.lantenex.jxyc.models

data class WithdrawRecord(
    val id: String? = ""
) {
    val applyMoney: Double? = 0.0
    /**
     * Starts with applyMoney's initial value, 0.0.
     */
    val balance: Double? = applyMoney
    val auditMark: String? = ""
    val auditState: Int? = 0
    val auditTime: String? = ""
    val createTime: String? = ""
}
