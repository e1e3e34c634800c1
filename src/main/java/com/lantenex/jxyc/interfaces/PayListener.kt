/*
 * Callback interface with one method, onPaySuccess, taking no arguments.
 */
package com.lantenex.jxyc.interfaces

interface PayListener {

  fun onPaySuccess()
}
