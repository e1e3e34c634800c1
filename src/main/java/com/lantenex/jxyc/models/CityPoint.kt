/*
 * Service point, where Gson's servicePointid key fills id.
 */
package com.lantenex.jxyc.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CityPoint(
    @SerializedName("servicePointid")
    val id: String? = ""
) : Serializable {
	val lat: Double? = 0.0
	/**
	 * Copies lat's initial value, so lon and distances are Double? too.
	 */
	val lon = lat
	val distances = lon
	val pointName = ""
	val address = ""
	val serviceLineId = ""
}
