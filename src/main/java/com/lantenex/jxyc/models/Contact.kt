package com.lantenex.jxyc.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 常用联系人
 * @property id String 联系人ID
 * @property name String 联系人姓名
 * @property phone String 联系人电话
 * @property isShareOrder String 共享订单 0:否 1:是
 * @property vaildMile String 超过几公里进行共享
 * @property validBeginTime String 共享起始时间
 * @property validEndTime String 共享结束时间
 */
data class Contact(
		val id: String? = ""
) : Serializable {

	/**
	 * The JSON key contactPhone fills phone. Only id takes part in equals(), hashCode() and
	 * copy().
	 */
	@SerializedName("contactPhone")
	var phone: String? = ""

	@SerializedName("contactName")
	var name: String? = ""
	var isShareOrder: String? = ""
	var userId: String? = ""
	var vaildMile: String? = ""
	var validBeginTime: String? = ""
	var validEndTime: String? = ""
}
