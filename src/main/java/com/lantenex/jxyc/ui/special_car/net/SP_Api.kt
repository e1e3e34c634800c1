/*
 * Holds the special-car order endpoint paths as paths relative to the API base. Callers such as
 * the trip list pass them to Api.get().post. SHARE_ORDER_URL is the one full URL, and it is built
 * from Api.BASE_URL.
 */
package com.lantenex.jxyc.ui.special_car.net

import com.lantenex.jxyc.net.Api

object SP_Api {
    // 平台系统设置
    const val GET_SYSTEM_SET = "sp/userOrder/getSystemSet"
    // 获得附近司机列表
    const val NEAR_DRIVERS = "sp/userOrder/nearDrivers"
    // 叫车费用列表
    const val CALL_COST_LIST = "sp/userOrder/callCostList"
    // 【派单】
    const val CONFIRM_CALL = "sp/userOrder/comfirmCall"
    // 取消订单
    const val CANCEL_ORDER = "sp/userOrder/cancelOrder"
    // 获取订单详情
    const val GET_ORDER_INFO = "sp/userOrder/getOrderInfo"
    // 获取订单列表
    const val ORDER_LIST = "sp/userOrder/querList"
    // 获取订单免费取消时间
    const val GET_FREE_CANCEL_TIME = "sp/userOrder/getFreeCancelTime"
    // 判断是否添加了紧急联系人
    const val IS_ADDEMERGENCY_CONTACT = "sp/userOrder/isAddEmergencyContact"
    // 计算取消订单需要多少钱
    const val IMPUTED_CANCEL_MONEY = "sp/userOrder/imputedCancelMoney"
    // 获取等待时间
    const val GET_WAIT_TIME = "sp/userOrder/getWaitTime"
    // 获取等待费用
    const val GET_WAIT_FEE = "sp/userOrder/getWaitFee"
    // 订单支付
    const val PAY_ORDER_BALANCE = "sp/userOrder/payOrderBalance"
    /**
     * This is lazy, so Api.BASE_URL is read on first access rather than when the object is
     * initialised.
     */
    val SHARE_ORDER_URL by lazy { Api.BASE_URL + "api/sp/shareOrder" }
    // 投诉
    const val COMPLAINT = "evaluationComplaint/complaint"
    // 评价
    const val EVALUATION = "evaluationComplaint/evaluation"

}
