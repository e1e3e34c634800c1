/*
 * Stores a fetched Order on the fragment, then refreshes its state UI and driver info after the
 * assignment, so both read the new order.
 */
package com.lantenex.jxyc.ui.special_car.fragments

import cn.kt.baselib.net.RequestHelper

import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.net.RespSubscriber

class OrderInfoSubscriber(
  private val errorToast: Boolean,
  private val helper: RequestHelper,
  baseHelper: RequestHelper,
  private val fragment: SPTripDriverInfoFragment
) : RespSubscriber<Order>(
  baseHelper
) {
  override fun onSuccess(body: Order?, msg: String?) {
    // A null body keeps the old order and UI.
    val order = (body as Order?) ?: return

    fragment.mOrder = order
    fragment.refreshStateUI()
    fragment.refreshDriverInfo()
  }

  override fun showToast(): Boolean {
    return errorToast
  }

  override fun onError(code: Int, msg: String) {
    super.onError(code, msg)
  }
}
