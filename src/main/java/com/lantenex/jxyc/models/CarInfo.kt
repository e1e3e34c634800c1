package com.lantenex.jxyc.models

import java.io.Serializable

/**
 * @property driverId String 司机id
 * @property vehicleNo String
 * @property brand String
 * @property model String
 */
data class CarInfo(
		val driverId: String? = ""
) : Serializable {
	/**
	 * These are not constructor parameters, so equals() compares by driverId alone.
	 */
	val vehicleNo = ""
	val brand = ""
	val model = ""
}
