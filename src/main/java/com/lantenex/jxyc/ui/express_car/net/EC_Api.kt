/*
 * Holds the endpoint addresses for order requests: nearby drivers, cancel rules and fees, wait
 * fees, order list and detail, balance payment, rating, complaints, call confirmation and call
 * costs. Most entries are compile-time relative paths handed to the request client, as
 * ComplaintActivity does with COMPLAINT when it calls Api.get().post. Rating and complaint sit
 * under a different path prefix from the order calls.
 */
package com.lantenex.jxyc.ui.express_car.net

import com.lantenex.jxyc.net.Api

object EC_Api {

    /**
     * 分享订单
     */
    val SHARE_ORDER_URL by lazy {
        // Joined with Api.BASE_URL on first read, so unlike the other entries this one is a full
        // address rather than a path, and it is computed once and then reused.
        Api.BASE_URL + "api/ec/shareOrder"
    }

    /**
     * 获取以及周边司机
     */
    const val NEAR_DRIVERS = "ec/userOrder/nearDrivers"

    /**
     * 鉴于免费取消时间
     */
    const val GET_FREE_CANCEL_TIME = "ec/userOrder/getFreeCancelTime"

    /**
     *优约单是否选择紧急联系人
     */
    const val IS_ADDEMERGENCY_CONTACT = "ec/userOrder/isAddEmergencyContact"

    /**
     * 计算取消费用
     */
    const val IMPUTED_CANCEL_MONEY = "ec/userOrder/imputedCancelMoney"

    /**
     * 取消订单
     */
    const val CANCEL_ORDER = "ec/userOrder/cancelOrder"

    /**
     * 固定价格系统设置
     */
    const val GET_SYSTEM_SET = "ec/userOrder/getSystemSet"

    /**
     * 固定价订单信息获取
     */
    const val GET_ORDER_INFO = "ec/userOrder/getOrderInfo"

    /**
     * 删除订单
     */
    const val DELETE_ORDER = "ec/userOrder/delete"

    /**
     * 固定价 计算等待费用
     */
    const val GET_WAIT_FEE = "ec/userOrder/getWaitFee"

    /**
     * 固定价 获取等待时间
     */
    const val GET_WAIT_TIME = "ec/userOrder/getWaitTime"

    /**
     * 优约单列表
     */
    const val ORDER_LIST = "ec/userOrder/querList"

    /**
     * 固定价 订单详情
     */
    const val ORDER_DETAIL = "ec/userOrder/detail"

    /**
     * 确认支付 余额
     */
    const val PAY_ORDER_BALANCE = "ec/userOrder/payOrderBalance"

    /**
     * 评价
     */
    const val EVALUATION = "evaluationComplaint/evaluation"

    /**
     * 投诉
     */
    const val COMPLAINT = "evaluationComplaint/complaint"

    /**
     * 乘客确认是否接到司机电话
     */
    const val CONFIRM_CALL = "ec/userOrder/comfirmCall"

    /**
     * 获取录音费用
     */
    const val CALL_COST_LIST: String = "ec/userOrder/callCostList"
}
