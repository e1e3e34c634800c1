/*
 * Evaluation option text plus a selection flag, Serializable as one object.
 */
package com.lantenex.jxyc.models

import java.io.Serializable

data class EvaluateOption(
    val content: String? = ""
) : Serializable{
    var isSelected: Boolean = false // 本地参数
}
