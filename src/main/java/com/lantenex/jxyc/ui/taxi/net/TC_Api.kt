/*
 * Holds the server paths for taxi-order requests, as relative paths passed to Api.get().post, for
 * example ORDER_LIST and GET_ORDER_INFO in the trip list. SHARE_ORDER_URL is the one full URL: it
 * is built from Api.BASE_URL when first read and adds an extra api/ segment.
 */
package com.lantenex.jxyc.ui.taxi.net

import com.lantenex.jxyc.net.Api

object TC_Api {
    val SHARE_ORDER_URL  : String by lazy { "${Api.BASE_URL}api/tc/shareOrder" }

    const val IS_ADDEMERGENCY_CONTACT = "tc/userOrder/isAddEmergencyContact"
    const val NEAR_DRIVERS = "tc/userOrder/nearDrivers"
    const val CALL_COST_LIST: String = "tc/userOrder/callCostList"

    /** 行程列表 **/
    const val ORDER_LIST: String = "tc/userOrder/querList"
    /** 获取订单详情 **/
    const val GET_ORDER_INFO: String = "tc/userOrder/getOrderInfo"

    /**  行程评价  **/
    const val EVALUATION: String = "evaluationComplaint/evaluation"
    /** 行程投诉 **/
    const val COMPLAINT: String = "evaluationComplaint/complaint"

    /** 订单取消 **/
    const val GET_WAIT_TIME: String = "tc/userOrder/getWaitTime"
    /**
     * These paths, from GET_WAIT_TIME through GET_WAIT_FEE, are all grouped under the cancel-order
     * heading above.
     */
    const val GET_FREE_CANCEL_TIME: String = "tc/userOrder/getFreeCancelTime"
    const val CANCEL_ORDER: String = "tc/userOrder/cancelOrder"
    const val IMPUTED_CANCEL_MONEY: String = "tc/userOrder/imputedCancelMoney"
    const val GET_WAIT_FEE: String = "tc/userOrder/getWaitFee"

    /** 获取系统设置 **/
    const val GET_SYSTEM_SET: String = "tc/userOrder/getSystemSet"

    /** 订单支付 **/
    const val PAY_ORDER_BALANCE: String = "tc/userOrder/payOrderBalance"
    const val CONFIRM_CALL: String = "tc/userOrder/comfirmCall"
}
