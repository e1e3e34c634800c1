package com.lantenex.jxyc.ui.special_car

import android.content.Intent
import cn.velviren.netty.NettyClient
import com.google.gson.JsonObject
import com.lantenex.jxyc.ui.taxi.TaxiTest
import org.junit.After
import stubs.server.User
import stubs.server.driverNext
import stubs.server.endOrder
import stubs.server.md5

/** Helpers of the special car tests (the generic ones come from the taxi tests): orders on the stand-in server, the detail screen. */
abstract class SPTest : TaxiTest() {

    /** Stops the socket and lets the drivers of unfinished special car orders go, for the next test. */
    @After
    fun stopSocket() {
        NettyClient.getInstance().stopWebService()
        synchronized(server) { server.orders.values.filter { it.module == "sp" && it.state in 3..7 }.forEach { server.endOrder(it, 21) } }
    }

    /** The socket, as MainActivity starts it, logged in as [user]. */
    fun startSocket(user: User) {
        NettyClient.getInstance().startService()
        startRequestedServices()
        waitFor(10000, "the socket login") { server.socket.clients.containsValue(user.id) }
    }

    /** A 舒适型 order from 天安门广场 to 北京西站, moved on by the driver (and paid, for 9) until it reaches [state]. */
    fun spOrder(user: User, state: Int = 2): stubs.server.Order {
        val placed = call(user, "sp/userOrder/comfirmCall", "serviceTypeId" to "sp1", "depCityId" to "110100",
                "depAddress" to "天安门广场", "depLat" to "39.9055", "depLon" to "116.3976",
                "destAddress" to "北京西站", "destLat" to "39.8949", "destLon" to "116.3219", "destCityId" to "110100") as JsonObject
        val order = server.orders[placed["orderId"].asString]!!
        while (order.state < minOf(state, 8)) server.driverNext(order.id)
        if (state == 9) {
            setWallet(user, order.payMoney)
            call(user, "sp/userOrder/payOrderBalance", "orderNo" to order.orderNo, "payPwd" to md5("123456"))
        }
        return order
    }

    /** SPOrderDetailActivity with the order, as OrderDetailSubscriber and the trip list start it. */
    fun spDetail(order: stubs.server.Order): SPOrderDetailActivity =
            open(Intent(app, SPOrderDetailActivity::class.java).putExtra("data", appOrder(order)))
}
