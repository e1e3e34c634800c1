/*
 * Region node: JSON adcode becomes id, and districts becomes nested child nodes.
 */
package com.lantenex.jxyc.models

import com.google.gson.annotations.SerializedName

data class SelectBean(
        @SerializedName("adcode")
        val id: String = "",
        val name: String? = ""
) {
    var isSelected = false

    @SerializedName("districts")
    private val list: ArrayList<SelectBean>? = arrayListOf()
    /**
     * Never returns null; a null list yields a fresh empty list that is not stored.
     */
    fun getList(): ArrayList<SelectBean> {
        return list ?: arrayListOf()
    }
}
