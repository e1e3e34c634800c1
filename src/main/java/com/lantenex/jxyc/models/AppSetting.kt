/*
 * Holds one setting as a keyStr and valueStr pair with a remark.
 */
package com.lantenex.jxyc.models

data class AppSetting(val id: String = "") {
  var keyStr: String? = ""
  var valueStr: String? = ""
  var remark: String? = ""
}
