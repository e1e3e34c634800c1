/*
 * Holds a car type read by Gson, with the JSON key typeId filling id.
 */
package com.lantenex.jxyc.models

import com.google.gson.annotations.SerializedName

data class CarType(
		@SerializedName("typeId") val id: String? = ""
) {
	val cost: Double? = 0.0
	/**
	 * Chained initializers make these fields Double? and start them at cost's 0.0.
	 */
	val linePointCost = cost
	val couponId = ""
	val couponMoney = linePointCost
	val orderKm = couponMoney
	val destination = orderKm
	val appointmentServiceFee = destination
	val appointmentServiceKm = appointmentServiceFee
	val appointmentServiceFeeDiscount = appointmentServiceKm
	val appointmentServiceDiscountFee = appointmentServiceFeeDiscount
	val serviceName = ""
	val serviceImg = ""
	var isSelected = false
}
