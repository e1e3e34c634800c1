/*
 * Deduction voucher with purchase and return amounts plus a selection flag.
 */
package com.lantenex.jxyc.models

// 抵用券
data class Deduction(
    val id: String? = ""
) {
    val buyMoney: Double? = 0.0
    val returnMoney: Double? = buyMoney
    val createTime: String? = ""
    var isSelected: Boolean = false // 本地参数
}
