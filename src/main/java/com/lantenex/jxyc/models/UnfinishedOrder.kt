/*
 * Order reference: an id plus a numeric type that defaults to 0.
 */
package com.lantenex.jxyc.models

data class UnfinishedOrder(
        val id: String? = ""
) {
    var type: Int? = 0
}
