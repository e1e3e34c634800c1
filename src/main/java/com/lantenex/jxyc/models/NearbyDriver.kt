/*
 * Position, bearing and online state of one nearby driver, compared by id alone.
 */
package com.lantenex.jxyc.models

data class NearbyDriver(val id: String? = "") {
    var lat: Double? = 0.0
    var lon: Double? = 0.0
    var bearing: Double? = 0.0
    var onlineState: String? = ""
}
