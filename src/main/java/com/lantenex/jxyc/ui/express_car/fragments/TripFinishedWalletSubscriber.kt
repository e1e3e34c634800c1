/*
 * Takes the wallet/home reply requested by TripFinishedFragment.getWalletInfo, stores the balance
 * on the fragment and shows it. It then selects balance payment when canUseBalance passes, or
 * shows the recharge link and low-balance hint when it fails. The fragment's choice of pay type
 * therefore changes when this reply arrives.
 */
package com.lantenex.jxyc.ui.express_car.fragments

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

import kotlinx.android.synthetic.main.fragment_trip_finished.*

/**
 * 获取钱包余额信息
 */
class TripFinishedWalletSubscriber(private val errorToast: Boolean,
                                   private val helper: RequestHelper,
                                   baseHelper: RequestHelper,
                                   private val fragment: TripFinishedFragment):RespSubscriber<JsonObject>(baseHelper) {

    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
    override fun onSuccess(data: JsonObject?, msg: String?) {

        if(data != null){

            // Must be set before canUseBalance below, which compares the amount due against this
            // value.
            fragment.balanceMoney = data.optDouble("balanceMoney")
            Log.d("Order", "获取钱包余额，当前余额为${fragment.balanceMoney}")
            val s = fragment.balanceMoney.format()
            // The first five characters, which are the whole label, get color_33. The formatted
            // amount gets colorAccent over its full length.
            val span = SpanBuilder("当前余额:")
                    .color(fragment.requireContext(), 0, 5, R.color.color_33)
                    .build()
            span.append(SpanBuilder(s)
                    .color(fragment.requireContext(), 0, s.length, R.color.colorAccent)
                    .build()
            )
            fragment.tv_balance_money.text = span

            if (fragment.canUseBalance()) {
                fragment.payType = 0
                fragment.changePayTypeUI(fragment.tv_balance_pay)
                fragment.tv_charge_balance.gone()
                fragment.tv_balance_low.gone()
            } else {
                // A short balance leaves payType as it was, for example the WeChat default.
                fragment.tv_charge_balance.visible()
                fragment.tv_balance_low.visible()
            }
        }

    }
}
