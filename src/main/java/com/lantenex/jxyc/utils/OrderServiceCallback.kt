/*
 * Callback with success and error hooks for IOrderService.toDetail lookups.
 */
package com.lantenex.jxyc.utils

interface OrderServiceCallback {
    fun onSuccess()

    fun onError(msg: String)
}
