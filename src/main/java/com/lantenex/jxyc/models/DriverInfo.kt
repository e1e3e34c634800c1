/*
 * Driver, rating and vehicle details keyed by driverId, marked Serializable so the whole record
 * can be written and read back as one object.
 */
package com.lantenex.jxyc.models

import java.io.Serializable

data class DriverInfo(
    val driverId: String? = ""
) : Serializable {
    val avatar: String? = ""
    val brand: String? = ""
    val cancelRate: Double? = 0.0
    /**
     * Starts at cancelRate's 0.0.
     */
    val avgServiceScore: Double? = cancelRate
    val driverName: String? = ""
    val easemobId: String? = ""
    val gender: String? = ""
    val model: String? = ""
    val orderCount: String? = ""
    val phone: String? = ""
    val vehicleColor: String? = ""
    val operatorName: String? = ""
    val vehicleNo: String? = ""
    val areaNo: String? = ""
}
