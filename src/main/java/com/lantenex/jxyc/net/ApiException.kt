/*
 * Error carrying a server code and message; the message is also the exception text.
 */
package com.lantenex.jxyc.net

class ApiException(val code: Int, val msg: String) : Exception(msg)
