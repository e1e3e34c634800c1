/*
 * Holds a serializable evaluation made of a score, detail text and template content.
 */
package com.lantenex.jxyc.models

import java.io.Serializable

data class UserEvaluate(val serviceScore:Float? = 0f) : Serializable{
   var detail: String? = ""
   var templateContent: String? = ""
}
