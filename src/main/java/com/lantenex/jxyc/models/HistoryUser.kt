/*
 * Past account keyed by phone, with editable name and type.
 */
package com.lantenex.jxyc.models

data class HistoryUser(
    val phone: String? = ""
) {

    var name: String? = ""
    var type: Int = 0

}
