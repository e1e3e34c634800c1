/*
 * Holds one trip order and is Serializable, so it can travel as a single object. Only id is a
 * constructor parameter, so the data-class equals, hashCode, copy and toString look at id alone;
 * every other field lives in the body with an empty, zero or null default. stateStr turns the
 * numeric state into a Chinese status label, and parseTime hands a time string, by default
 * ridingTime, to parseCNTime.
 */
package com.lantenex.jxyc.models

import com.lantenex.jxyc.utils.parseCNTime
import java.io.Serializable

/**
 * 行程订单
 */
data class Order(
        val id: String? = ""
) : Serializable {
    val couponMoney: Double? = 0.0
    val cancelMoney: Double? = 0.0
    val createTime: String? = ""
    var waitTime: String? = ""
    var waitTimeDriver: String? = ""
    var beginTravelTime: String? = ""
    var depAddress: String? = ""
    var depLat: Double? = 0.0
    var depLon: Double? = 0.0
    var destAddress: String? = ""
    var destLat: Double? = 0.0
    var destLon: Double? = 0.0
    val isDepPoint: Int? = 0
    val isDestPoint: Int? = 0
    var isEvaluate: Int? = 0
    val linkman: String? = ""
    val linkphone: String? = ""
    var money: Double? = 0.0
    val driverId: String? = ""
    var orderId: String? = ""
    var orderNo: String? = ""
    val payMoney: Double? = 0.0
    val payType: Int? = 0
    var ridingNum: String? = ""
    var ridingTime: String? = ""
    val ridingTimeLate: String? = ""
    val serviceName: String? = ""
    val serviceLineId: String? = ""
    val serviceTypeId: String? = ""
    val orderKm: Double? = 0.0
    val startFee: Double? = 0.0
    val orderFee: Double? = 0.0
    val orderLongFee: Double? = 0.0
    val orderWaitMin: String? = "0"
    val reason: String = ""
    val reasonMark: String = ""
    val secretPhone: String = ""
    var state: Int? = 0
    var isSelected = false
    var userEvaluation: UserEvaluate? = null
    var driverInfo: DriverInfo? = null

    val mark: String? = ""
    val orderLongKm: Double? = 0.0
    val orderNightKmFee: Double? = 0.0
    val orderNightTimeFee: Double? = 0.0
    val orderTimeFee: Double? = 0.0
    val orderTimeMin: String? = "0"
    val orderWaitFee: Double? = 0.0
    val isAppointmentOrder:Int? = 0
    val appointmentServiceFee:Double? = 0.0
    val appointmentServiceKm:Double? = 0.0
    val appointmentServiceFeeDiscount :Double? = 0.0
    val appointmentServiceDiscountFee:Double? = 0.0
    val redPacketFee:Double? = 0.0

    // moduleType 2 uses the passenger-side labels, any other value the alternate ones
    fun stateStr(moduleType: Int = 2): String {
        // The two label sets disagree on some codes. With the default moduleType, state 8 gives
        // "待付款" and state 1 matches nothing. With any other moduleType, 8 gives "已完成" and 1 gives
        // "待支付".
        if (moduleType == 2) {
            // A null state, or any code not listed, falls to else and returns an empty string.
            return when (state) {
                0, 2 ->
                    "等待应答"
                3, 4 ->
                    "等待接驾"
                5 ->
                    "等待上车"
                6, 7 ->
                    "行程中"
                8, 15 ->
                    "待付款"
                9 ->
                    "已完成"
                20, 21, 22 ->
                    "已取消"
                else -> ""
            }
        } else {
            return when (state) {
                0 ->
                    "等待应答"
                1 ->
                    "待支付"
                2 ->
                    "等待应答"
                3, 4 ->
                    "等待接驾"
                5 ->
                    "等待上车"
                6, 7 ->
                    "行程中"
                8 ->
                    "已完成"
                20, 21, 22 ->
                    "已取消"
                else -> ""
            }
        }

    }

    /**
     * The default argument is read on each call, so it uses the current ridingTime; a null value
     * is passed straight to the nullable parseCNTime receiver.
     */
    fun parseTime(timeString: String? = ridingTime) = timeString.parseCNTime()

}
