/*
 * Holds one invoice with its buyer title, tax details, amounts, recipient and delivery fields,
 * plus the trips it covers in list. Being a data class with only id in the constructor, equals,
 * hashCode and copy use id alone. stateStr turns the numeric state into a display label, and toMap
 * flattens the editable fields into a string map.
 */
package com.lantenex.jxyc.models

import java.io.Serializable

data class Invoice(val id: String? = "") : Serializable {
    val moduleId: String? = ""
    var userId: String? = ""
    var type: Int? = 0
    var state: Int? = 0//0=未开具 1=已开具 2=已发出 3=已邮寄
    var title: String? = ""//发票抬头
    var titleType: String? = ""//发票类型，为"0"时需提交纳税人识别号
    var taxNumber: String? = ""//纳税人识别号
    var invoiceMoney: Double? = 0.0//发票金额
    var postFee: Double? = 0.0//快递费
    var payType: String? = ""//支付方式
    var orderIds: String? = ""//开发票绑定的行程id
    var mark: String? = ""//备注
    var receiver: String? = ""//收件人姓名
    var contact: String? = ""//收件人手机号
    var area: String? = ""//收件人所在地区
    var address: String? = ""//收件人详细地址
    var email: String? = ""//发票到达邮箱
    var bankInfo: String? = ""//公司开户银行:开户银行及账户
    var contactInfo: String? = ""//联系电话、地址

    val postNumber: String? = ""//邮寄单号
    val express: String? = ""//快递公司
    val createTime: String? = ""
    val orderNo: String? = ""

    val list = ArrayList<InvoiceTrip>()

    /**
     * Any state outside 0 to 3, null included, gives the unknown label.
     */
    val stateStr: String
        get() {
            return when (state) {
                0 -> "未开具"
                1 -> "已开具"
                2 -> "已发出"
                3 -> "已邮寄"
                else -> "未知"
            }
        }

    /**
     * Builds a new map on each call, in which the twelve base keys are always present and null
     * text fields are sent as empty strings.
     */
    fun toMap(): MutableMap<String, String> {
        // The address value joins area and address with no separator, so area "A" and address "B"
        // give "AB".
        val map = mutableMapOf(
                "title" to (title ?: ""),
                "userId" to (userId ?: ""),
                "receiver" to (receiver ?: ""),
                "contact" to (contact ?: ""),
                "address" to ("$area$address"),
                "email" to (email ?: ""),
                "payType" to (payType ?: ""),
                "type" to type.toString(),
                "titleType" to (titleType ?: ""),
                "orderIds" to (orderIds ?: ""),
                "invoiceMoney" to invoiceMoney.toString(),
                "postFee" to postFee.toString()
        )
        // The next three keys are added only when their field is non-empty, so blank optional
        // fields are left out.
        if (!bankInfo.isNullOrEmpty()) {
            map["bankInfo"] = bankInfo.toString()
        }
        if (!mark.isNullOrEmpty()) {
            map["mark"] = mark.toString()
        }
        if (!contactInfo.isNullOrEmpty()) {
            map["contactInfo"] = contactInfo.toString()
        }

        // Only a titleType of exactly "0" adds taxNumber, and any other value, null included,
        // leaves it out.
        if (titleType == "0") {
            map["taxNumber"] = taxNumber.toString()
        }
        return map
    }
}
