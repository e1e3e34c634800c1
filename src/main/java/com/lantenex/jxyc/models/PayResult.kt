/*
 * Reads resultStatus from an Alipay result map; null when absent.
 */
package com.lantenex.jxyc.models

/**
 * 支付宝支付结果，resultStatus 9000 为成功
 */
class PayResult(rawResult: Map<String, String>?) {
    private val resultStatus = rawResult?.get("resultStatus")

    fun getResultStatus() = resultStatus
}
