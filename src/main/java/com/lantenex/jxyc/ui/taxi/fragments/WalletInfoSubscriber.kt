/*
 * Handles the wallet/home reply that TCTripFinishedFragment.getWalletInfo requests. It stores
 * balanceMoney on the fragment and writes a two-colour balance line. When the balance covers the
 * fare it selects balance payment and hides the recharge prompt; otherwise the prompt and the
 * low-balance hint are shown. It writes straight into the fragment's synthetic views, so the
 * fragment's view must still exist when the reply arrives.
 */
package com.lantenex.jxyc.ui.taxi.fragments

import android.util.Log

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.optDouble
import cn.kt.baselib.utils.visible

import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.net.RespSubscriber

import kotlinx.android.synthetic.main.fragment_tc_trip_finished.*

/**
 * ***************************************
 * Project: jxyc
 * Package: com.lantenex.jxyc.ui.taxi.fragments.WalletInfoSubscriber.kt
* Description: 获取钱包信息（余额）
 * ***************************************
 */
class WalletInfoSubscriber(
    private val showErrorToast: Boolean,
    private val helper: RequestHelper,
    baseHelper: RequestHelper,
    private val fragment: TCTripFinishedFragment
)   : RespSubscriber<JsonObject?>(baseHelper) {
    override fun onSuccess(bean: JsonObject?, tag: String?) {
        bean?.run {
            fragment.balanceMoney = optDouble("balanceMoney")
            Log.d("Order", "获取钱包余额，当前余额为${fragment.balanceMoney}")
            val balance = fragment.balanceMoney.format()
            // Colours characters 0 to 5 of the label, which is its full length, and the formatted
            // balance over its whole length.
            fragment.tv_balance_money.text = SpanBuilder("当前余额:")
                .color(fragment.requireContext(), 0, 5, R.color.color_33).build()
                .append(SpanBuilder(balance).color(fragment.requireContext(), 0, balance.length, R.color.colorAccent).build())
            // This overrides the rider's earlier choice of WeChat or Alipay each time the wallet
            // reloads and the balance is enough.
            if(fragment.canUseBalance()) {
                fragment.payType = 0
                fragment.changePayTypeUI(fragment.tv_balance_pay)
                fragment.tv_charge_balance.gone()
                fragment.tv_balance_low.gone()
            } else {
                fragment.tv_charge_balance.visible()
                fragment.tv_balance_low.visible()
            }
        }
    }

    override fun showToast() = showErrorToast

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
