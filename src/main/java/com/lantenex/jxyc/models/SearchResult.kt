/*
 * Search list entry with an optional map Tip or CityPoint plus display fields.
 */
package com.lantenex.jxyc.models

import com.amap.api.services.help.Tip

data class SearchResult(
        val id: String? = ""
) {

    var tip:Tip? = null

    var point:CityPoint? = null

    var type = 0

    var typeIcon = 0

    var content = ""

    var lineId = ""

    var city = ""

}
