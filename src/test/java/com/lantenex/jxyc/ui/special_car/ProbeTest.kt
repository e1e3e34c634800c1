package com.lantenex.jxyc.ui.special_car

import android.content.Intent
import cn.velviren.netty.NettyClient
import com.google.gson.Gson
import com.lantenex.jxyc.AppTest
import com.lantenex.jxyc.models.Order
import org.junit.Test
import org.robolectric.Robolectric
import stubs.server.Req
import stubs.server.gson
import stubs.server.driverNext

class ProbeTest : AppTest() {
    @Test
    fun probe() {
        val user = signIn()
        val placed = synchronized(server) {
            server.routes["sp/userOrder/comfirmCall"]!!.h(Req("sp/userOrder/comfirmCall", mapOf("serviceTypeId" to "sp1",
                "depAddress" to "天安门", "depLat" to "39.9087", "depLon" to "116.3975", "depCityId" to "110100",
                "destAddress" to "北京西站", "destLat" to "39.8949", "destLon" to "116.3219", "destCityId" to "110100"), user))
        }
        println("PLACED $placed")
        NettyClient.getInstance().startService()
        startRequestedServices()
        val id = gson.toJsonTree(placed).asJsonObject["orderId"].asString
        val order = Gson().fromJson(gson.toJson(server.orders[id]), Order::class.java)
        val a = Robolectric.buildActivity(SPOrderDetailActivity::class.java, Intent(app, SPOrderDetailActivity::class.java).putExtra("data", order)).setup().get()
        waitFor(2000) { false.also { } || true }
        println("TEXTS1 " + texts(a))
        Thread.sleep(1500)
        synchronized(server) { server.driverNext(id) }
        waitFor { a.title == "等待接驾" }
        println("TEXTS2 " + texts(a))
        synchronized(server) { server.driverNext(id) }
        waitFor { a.title == "等待接驾" }
        synchronized(server) { server.driverNext(id) }
        waitFor { a.title == "等待上车" }
        println("TEXTS3 " + texts(a))
    }
}
