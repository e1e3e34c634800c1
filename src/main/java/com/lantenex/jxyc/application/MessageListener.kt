/*
 * Callback for Rong messages, given the same arguments CApplication receives.
 */
package com.lantenex.jxyc.application

import io.rong.imlib.model.Message

/**
 * 融云消息接收监听，由 CApplication 分发
 */
interface MessageListener {
    fun onReceived(message: Message?, left: Int, hasPackage: Boolean, offline: Boolean)
}
