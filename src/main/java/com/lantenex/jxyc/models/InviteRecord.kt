/*
 * Invite record from JSON, where totalMoney fills money; data-class equality compares id only.
 */
package com.lantenex.jxyc.models

import com.google.gson.annotations.SerializedName

data class InviteRecord (
    val id: String? = ""
) {
    val nickName: String? = ""
    val time: String? = ""
    @SerializedName("totalMoney")
    val money: Double? = 0.0
    val avatar: String? = ""
    val phone: String? = ""
    val parentUser: String? = ""
}
