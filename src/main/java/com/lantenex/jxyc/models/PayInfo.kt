/*
 * WeChat pay parameters read from JSON; each field defaults to empty, and the "package" key maps
 * to packageString.
 */
package com.lantenex.jxyc.models

import com.google.gson.annotations.SerializedName

/**
 * 微信支付参数
 */
data class PayInfo(val appId: String? = "") {
    var partnerId: String? = ""
    var prepayId: String? = ""
    var nonceStr: String? = ""
    var timeStamp: String? = ""
    @SerializedName("package")
    var packageString: String? = ""
    var sign: String? = ""
}
