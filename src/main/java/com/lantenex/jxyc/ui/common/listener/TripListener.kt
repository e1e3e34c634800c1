/*
 * Callbacks for each trip stage of an order, from driver response through pickup, boarding and
 * arrival, plus cancellation; every method takes the order id.
 */
package com.lantenex.jxyc.ui.common.listener

interface TripListener {
    /**
     * 订单成功后获取司机接单情况
     */
    fun onDriverResponse(orderId: String)

    /**
     * 司机已出发前往起点
     */
    fun onGoStartAddress(orderId: String)

    /**
     * 司机已到达起点
     */
    fun onArriveStartAddress(orderId: String)

    /**
     * 乘客上车开始行程
     */
    fun startTrip(orderId: String)

    /**
     * 乘客已上车
     */
    fun passengerInCar(orderId: String)

    /**
     * 到达目的地行程结束
     */
    fun finishTrip(orderId: String)

    fun orderCanceled(orderId: String, code: Int)
}
