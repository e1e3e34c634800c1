/*
 * User profile data; only id enters equals, hashCode and copy, and the body fields default to
 * empty.
 */
package com.lantenex.jxyc.models

data class User(
        val id: String? = ""
) {
    var avatar: String? = ""
    var birthday: String? = ""
    val companyId: String = ""
    val easemobId: String = ""
    val easemobPwd: String = ""
    var gender: String? = ""
    val idCard: String = ""
    var nickName: String? = ""
    val openId: String = ""
    val phone: String = ""
    val areaNo: String = ""
    val realName: String = ""
    val showId: String = ""
    val isLock: String = ""
    /**
     * Defaults to 1, unlike the empty-string defaults around it.
     */
    val openSecretPhone: Int? = 1
}
