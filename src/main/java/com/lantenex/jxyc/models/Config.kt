/*
 * Holds a server address as ip, port and baseUrl, all nullable.
 */
package com.lantenex.jxyc.models

data class Config(
		var ip: String? = ""
) {
	var port: Int? = 0
	var baseUrl: String? = ""
}
