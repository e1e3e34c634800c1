package com.lantenex.jxyc.models

/**
 * 接口返回 {code, msg, data}，code 0 为成功
 */
data class Resp<T>(val code: Int = -1, val msg: String = "", val data: T? = null)
