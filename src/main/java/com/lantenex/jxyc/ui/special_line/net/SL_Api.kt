/*
 * Holds the special-line endpoint paths, which are passed to Api.get().post as relative paths, for
 * example by the trip list fragment; the share URL alone is absolute.
 */
package com.lantenex.jxyc.ui.special_line.net

import com.lantenex.jxyc.net.Api

object SL_Api {
    /**
     * Built lazily because it depends on Api.BASE_URL, which is read on first access.
     */
    val SHARE_ORDER_URL by lazy { Api.BASE_URL + "api/sb/shareOrder" }
    const val GET_DEP_CITY_POINT_LIST = "sb/userOrder/getDepCityPointList"

    const val GET_DEST_CITY_POINT_LIST = "sb/userOrder/getDestCityPointList"

    /**
     * The only path here outside sb/userOrder; the trip list posts userId, current and size to it.
     */
    const val ORDER_LIST = "order/querList"

    const val GET_ORDER_INFO = "sb/userOrder/getOrderInfo"

    // 获取上车点
    const val GET_PICK_UP_AREA = "sb/userOrder/getPickUpArea"

    // 获取下车点
    const val GET_PICK_UP_DEST_AREA = "sb/userOrder/getPickUpDestArea"
    const val HOT_DEST_ADDRESS = "sb/userOrder/hotDestAddress"
    const val CALL_COST_LIST = "sb/userOrder/callCostList"
    const val CANCEL_ORDER = "sb/userOrder/cancelOrder"

    const val NEAR_DRIVERS = "sb/userOrder/nearDrivers"
    const val GET_DEST_CITY_LIST = "sb/userOrder/getDestCityList"
    const val CONFIRM_CALL = "sb/userOrder/comfirmCall"

    const val GET_WAIT_TIME = "sb/userOrder/getWaitTime"
    // 获取免费取消时间
    const val GET_FREE_CANCEL_TIME = "sb/userOrder/getFreeCancelTime"

    // 获取订单线路id
    const val GET_ORDER_SERVICE_LINE_ID = "sb/userOrder/getOrderServiceLineId"
    // 余额支付订单
    const val PAY_ORDER_BALANCE = "sb/userOrder/payOrderBalance"
    // 取消订单需要支付的钱
    const val IMPUTED_CANCEL_MONEY = "sb/userOrder/imputedCancelMoney"
}
