package com.lantenex.jxyc.models

import cn.kt.baselib.utils.toTime
import java.io.Serializable

/**
 * 下单请求实体
 * @property userId String 用户id
 * @property money Double 闪送余额
 * @property serviceTypeId String //车辆车型
 * @property moduleId String //模式列表：1：闪送模式，2：预约模式
 * @property ridingTime String //预约时间
 * @property ridingNum String //乘车人数
 * @property mark String //备注
 * @property linkphone String //乘客电话
 * @property linkman String //乘客姓名
 * @property isDestPoint String //终点是否点位
 * @property isDepPoint String //起点是否点位
 * @property destAddress String //终点
 * @property destCityId String //终点城市ID
 * @property depAddress String //起点
 * @property depCityId String //起点城市ID
 * @property isBooking Int //0 表示现在, 1表示预约
 * @property couponId String //优惠券id
 * @property depLat Double //起始点纬度
 * @property depLon Double //起始点经度
 * @property destLat Double //目的地纬度 ：20.225874623
 * @property destLon Double //目的地经度 ：102.854156324
 * @property redPackage Int //红包金额
 * @property serviceTypeId String //车型
 * @property couponMoney Double //优惠券金额
 * @property bookingTimeSetting Int //小于30分钟预约单的标识InMin; 30分钟和60分钟预约单标识OutMin
 * @property appointmentServiceFee Double //预约服务费
 * @property driverId String //司机ID
 */
open class CallOrderBody(var userId: String? = "") : Serializable {
    var depLat: Double = 0.0
    var depLon: Double = 0.0
    var destLat: Double = 0.0
    var destLon: Double = 0.0
    var redPackage: Int = 0
    var money: Double = 0.0
    var couponMoney: Double = 0.0
    var bookingTimeSetting: Int = 0
    var appointmentServiceFee: Double = 0.0
    var isBooking = 0
    var serviceTypeId = ""
    var moduleId = ""

    var ridingTime = ""
    var ridingTimeShow = ""
    var ridingNum = "1"
    var mark = ""
    var linkphone = ""
    var linkman = ""
    var isDestPoint = ""
    var isDepPoint = ""
    var destAddress = ""
    var destCityId = ""
    var depAddress = ""
    var depCityId = ""
    var couponId = ""
    var driverId = ""

    /**
     * Builds the request parameters. Optional keys are added only when set, so an empty field is
     * left out rather than sent blank.
     */
    open fun toMap(): Map<String, String> {
        // cityId repeats the departure city id. A null userId is sent as the text "null".
        val map = mutableMapOf<String, String>(
                "depAddress" to depAddress,
                "depLat" to this.depLat.toString(),
                "depLon" to this.depLon.toString(),
                "depCityId" to depCityId,
                "cityId" to depCityId,
                "destAddress" to destAddress,
                "destLat" to destLat.toString(),
                "destLon" to destLon.toString(),
                "destCityId" to destCityId,
                "mark" to mark,
                "ridingNum" to ridingNum,
                "serviceTypeId" to serviceTypeId,
                "isAppointmentOrder" to isBooking.toString(),
                "redPacketFee" to this.redPackage.toString(),
                "userId" to userId.toString(),
                "money" to this.money.toString()
        )
        if (moduleId.isNotEmpty())
            map["moduleId"] = moduleId
        // In moduleId "1" the stored ridingTime is always sent. Otherwise a booked order
        // (isBooking 1) sends it, and an immediate one sends the current time.
        if (moduleId == "1") {
            map["ridingTime"] = ridingTime
        } else {
            if (isBooking == 1)
                map["ridingTime"] = ridingTime
            else
                map["ridingTime"] = System.currentTimeMillis().toTime()
        }
        // payMoney is money less couponMoney only when a coupon is chosen, e.g. 30.0 - 5.0 gives
        // "25.0". Without couponId, couponMoney is ignored.
        var finalMoney = this.money
        if (couponId.isNotEmpty()) {
            map["couponId"] = couponId
            finalMoney = this.money - couponMoney
        }
        // Contact name and phone are sent only as a pair; if either is empty, neither is sent.
        if (linkman.isNotEmpty() && linkphone.isNotEmpty()) {
            map["linkman"] = linkman
            map["linkphone"] = linkphone
        }
        // A zero or negative fee is left out.
        if (appointmentServiceFee > 0)
            map["appointmentServiceFee"] = this.appointmentServiceFee.toString()
        if (driverId.isNotEmpty())
            map["driverId"] = driverId
        map["payMoney"] = finalMoney.toString()
        return map
    }

    fun castOrder(orderId: String) {
        Order(orderId).apply {
            this.orderId = orderId
        }
    }
}
