/*
 * Reads the server's in-progress order lists for four categories and records one order as the
 * owner's unfinished order, with a type code. It then shows or hides the unfinished-order banner.
 * On the owner's first visit it also requests that order's details. The lists are checked in a
 * fixed order and each non-empty one overwrites the previous pick, so the last non-empty list
 * wins.
 */
package com.lantenex.jxyc.fragments

import android.util.Log
import android.widget.TextView
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.optJsonArray
import cn.kt.baselib.utils.optString
import cn.kt.baselib.utils.visible
import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.UnfinishedOrder
import com.lantenex.jxyc.net.RespSubscriber

class ServiceOrderSubscriber(
        private val errorToast: Boolean,
        private val helper: RequestHelper,
        baseHelper: RequestHelper?,
        private val owner: MainFragment
) : RespSubscriber<JsonObject>(baseHelper) {
    override fun onSuccess(t: JsonObject?, msg: String?) {
        val data = t
        if (data != null) {
            val specialCarList = data.optJsonArray("sbOrderList")
            val expressCarList = data.optJsonArray("ecOrderList")
            val towerCarList = data.optJsonArray("tcOrderList")
            val freeTripList = data.optJsonArray("spOrderList")
            Log.d("Order", "进入页面查询进行中的订单....")
            Log.d("Order", "快车订单剩余...." + expressCarList.size())
            Log.d("Order", "专车订单剩余...." + freeTripList.size())
            Log.d("Order", "出租车订单剩余...." + towerCarList.size())
            // Each branch keeps only the first order of its list. For example, if sbOrderList and
            // spOrderList are both non-empty, the stored type ends as 3, not 2. The codes 0 to 3
            // line up with OrderDetailSubscriber's mode values.
            if (specialCarList.size() > 0) {
                val obj = specialCarList[0] as JsonObject
                owner.unfinishedOrder = UnfinishedOrder(
                        obj.optString("orderId")
                )
                owner.unfinishedOrder?.type = 2
            }
            if (expressCarList.size() > 0) {
                val obj = expressCarList[0] as JsonObject
                owner.unfinishedOrder = UnfinishedOrder(
                        obj.optString("orderId")
                )
                owner.unfinishedOrder?.type = 0
            }
            if (towerCarList.size() > 0) {
                val obj = towerCarList[0] as JsonObject
                owner.unfinishedOrder = UnfinishedOrder(
                        obj.optString("orderId")
                )
                owner.unfinishedOrder?.type = 1
            }
            if (freeTripList.size() > 0) {
                val obj = freeTripList[0] as JsonObject
                owner.unfinishedOrder = UnfinishedOrder(
                        obj.optString("orderId")
                )
                owner.unfinishedOrder?.type = 3
            }
            // This method never resets unfinishedOrder, so an order set by an earlier response
            // still counts when all four lists come back empty. A callState of 1 or more hides the
            // banner even when an order exists.
            if (owner.unfinishedOrder != null && owner.callState < 1) {
                owner.requireView().findViewById<TextView>(R.id.tv_unfinish_order).visible()
                // isFirst is cleared here, so needGoLocation and the detail request happen once
                // per owner. They only happen on a pass that also shows the banner.
                if (owner.isFirst) {
                    Log.d("Order", "进入页面查询完毕，第一次进入页面....")
                    owner.needGoLocation = true
                    owner.isFirst = false
                    //获取服务中的订单信息
                    if (owner.unfinishedOrder != null) {
                        Log.d("Order", "存在进行中的订单，准备获取订单详情....")
                        owner.showDialog("获取订单详情中...", false)
                        // getOrderDetail is a member extension on String declared in MainFragment,
                        // hence the with(owner). A missing id becomes an empty string, and a
                        // missing type falls back to 0.
                        with(owner) { (owner.unfinishedOrder?.id ?: "").getOrderDetail(
                                owner.unfinishedOrder?.type ?: 0,
                                1
                        ) }
                    }
                }
            } else {
                owner.requireView().findViewById<TextView>(R.id.tv_unfinish_order).gone()
            }
        }
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

    override fun showToast(): Boolean = errorToast
}
