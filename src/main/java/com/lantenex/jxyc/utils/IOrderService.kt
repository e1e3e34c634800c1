/*
 * Fetches an order by id and opens the matching detail screen for result with request code 0. Both
 * toDetail variants post the id as a request body, subscribe with defaultScheduler, and in
 * onSuccess start the activity with the order under the key "data" before calling the optional
 * callback. The fragment variant picks the screen from the endpoint path, while the activity
 * variant always uses the express endpoint and screen. showToast returns true in both subscribers.
 */
package com.lantenex.jxyc.utils

import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.defaultScheduler
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.express_car.OrderDetailActivity
import com.lantenex.jxyc.ui.special_car.SPOrderDetailActivity
import com.lantenex.jxyc.ui.taxi.TaxiOrderDetailActivity
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.startActivityForResult

interface IOrderService {
    companion object {
        /**
         * url must be one of the three getOrderInfo paths below; any other path still fetches the
         * order and fires the callback but opens no screen.
         */
        fun toDetail(url: String, fragment: BaseFragment, orderId: String, callback: OrderServiceCallback?) {
            Api.get().post(url, mapOf("orderId" to orderId).toRequestBody())
                    .defaultScheduler()
                    .subscribe(object : RespSubscriber<Order>(fragment) {
                        override fun onSuccess(t: Order?, msg: String?) {
                            (t as Order?)?.apply {
                                when(url) {
                                    // 出租车
                                    "tc/userOrder/getOrderInfo" -> fragment.startActivityForResult(AnkoInternals.createIntent(fragment.requireActivity(), TaxiOrderDetailActivity::class.java, arrayOf("data" to t)), 0)
                                    // 快车
                                    "ec/userOrder/getOrderInfo" -> fragment.startActivityForResult(AnkoInternals.createIntent(fragment.requireActivity(), OrderDetailActivity::class.java, arrayOf("data" to t)), 0)
                                    // 特殊车
                                    "sp/userOrder/getOrderInfo" -> fragment.startActivityForResult(AnkoInternals.createIntent(fragment.requireActivity(), SPOrderDetailActivity::class.java, arrayOf("data" to t)), 0)
                                }
                                // Runs after startActivityForResult returns, whichever branch
                                // matched.
                                callback?.onSuccess()
                            }
                        }

                        override fun showToast(): Boolean {
                            return true
                        }
                    })
        }

        fun toDetail(activity: BaseActivity, orderId: String, callback: OrderServiceCallback?) {
            // Only express orders can be opened from here; the fragment overload covers taxi and
            // special cars.
            Api.get().post("ec/userOrder/getOrderInfo", mapOf("orderId" to orderId).toRequestBody())
                    .defaultScheduler()
                    .subscribe(object : RespSubscriber<Order>(activity) {
                        override fun onSuccess(t: Order?, msg: String?) {
                            (t as Order?)?.apply {
                                activity.startActivityForResult<OrderDetailActivity>(0, "data" to t)
                                callback?.onSuccess()
                            }
                        }

                        override fun showToast(): Boolean {
                            return true
                        }
                    })
        }
    }
}
