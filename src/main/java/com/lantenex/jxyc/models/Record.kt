/*
 * One money record; equality and copy use only id, other fields default empty.
 */
package com.lantenex.jxyc.models

data class Record(
        val id: String? = ""
) {
    val remark: String = ""
    val money: Double? = 0.0
    val type: Int? = 0
    val isIncome: Int? = 0
    val updateTime: String = ""
    val createTime: String = ""
}
