package com.lantenex.jxyc.application

import android.app.Application
import android.os.Handler
import android.os.Looper
import cn.velviren.netty.NettyClient
import cn.velviren.netty.NettyConfig
import cn.velviren.netty.OnMessageListener
import cn.velviren.netty.OnPipelineConfigListener
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationListener
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lantenex.jxyc.models.AppSetting
import com.lantenex.jxyc.models.Config
import com.lantenex.jxyc.models.NearbyDriver
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.ui.PluginExtension
import com.lantenex.jxyc.ui.common.listener.DriverLocationListener
import com.lantenex.jxyc.ui.common.listener.DriverOrientationListener
import com.lantenex.jxyc.ui.common.listener.TripListener
import com.tencent.mmkv.MMKV
import io.netty.channel.ChannelFutureListener
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.reactivex.netty.protocol.http.websocket.WebSocketClientHandler
import io.rong.imkit.DefaultExtensionModule
import io.rong.imkit.RongExtensionManager
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Message
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 定位、长连接推送（订单状态、司机位置、附近司机）与融云消息在这里分发给各页面注册的监听。
 *
 * 推送为 JSON 文本帧 {"type": "...", "data": {...}}：
 * - orderState: {orderId, state, code}，state 3 司机接单、4 去接驾、5 到达上车点、6 乘客上车、7 开始行程、8 行程结束、
 *   20/21/22 订单取消（code 120/220 为无司机接单系统取消）
 * - driverLocation: {orderId, lat, lon, addUpMeter}
 * - nearbyDrivers: {drivers: [{id, lat, lon, bearing, onlineState}]}
 * 连接握手后发送 {"type": "login", "data": {userId, token}}。
 */
class CApplication : Application(), OnMessageListener {

    companion object {
        var lat = 0.0
        var lng = 0.0
        var city = ""
        var address = ""
        /** 请求是否签名 */
        var authOpen = false
        /** 登录过期弹窗是否已显示 */
        @get:JvmName("isShowShouldLogin")
        var showShouldLogin = false
    }

    var appSetting = ArrayList<AppSetting>()

    private val handler = Handler(Looper.getMainLooper())
    private val locationListeners = CopyOnWriteArrayList<AMapLocationListener>()
    private val tripListeners = CopyOnWriteArrayList<TripListener>()
    private val driverLocationListeners = CopyOnWriteArrayList<DriverLocationListener>()
    private val orientationListeners = CopyOnWriteArrayList<DriverOrientationListener>()
    private val rongMsgListeners = CopyOnWriteArrayList<MessageListener>()

    private val locationClient by lazy {
        AMapLocationClient(this).apply {
            setLocationListener(object : AMapLocationListener {
                override fun onLocationChanged(location: AMapLocation?) = onLocation(location)
            })
        }
    }

    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        Fresco.initialize(this)
        val config = MMKV.defaultMMKV().decodeString("config")
        if (!config.isNullOrEmpty()) {
            Gson().fromJson(config, Config::class.java).apply {
                Api.BASE_URL = baseUrl ?: Api.BASE_URL
                Api.SOCKET_SERVER = ip ?: Api.SOCKET_SERVER
                Api.SOCKET_PORT = port ?: Api.SOCKET_PORT
            }
        }
        initRong()
        initSocket()
    }

    private fun initRong() {
        RongIM.init(this, "RONG_APP_KEY")
        val manager = RongExtensionManager.getInstance()
        manager.extensionModules.firstOrNull { it is DefaultExtensionModule }?.let { manager.unregisterExtensionModule(it) }
        manager.registerExtensionModule(PluginExtension())
        RongIM.addOnReceiveMessageListener(object : RongIMClient.OnReceiveMessageWrapperListener() {
            override fun onReceived(message: Message?, left: Int, hasPackage: Boolean, offline: Boolean): Boolean {
                rongMsgListeners.forEach { it.onReceived(message, left, hasPackage, offline) }
                return false
            }
        })
    }

    private fun initSocket() {
        val client = NettyClient.getInstance()
        client.init(this, NettyConfig().setWebSocket(true).setUrl("ws://${Api.SOCKET_SERVER}:${Api.SOCKET_PORT}"))
        client.addOnMessageListener(this)
        // 握手完成后登记当前用户，服务端据此推送
        client.setOnPipelineConfigListener(OnPipelineConfigListener { pipeline ->
            pipeline.get(WebSocketClientHandler::class.java)?.addHandshakeFinishedListener(ChannelFutureListener {
                if (it.isSuccess) {
                    val data = JSONObject().put("userId", MMKV.defaultMMKV().decodeString("userId", ""))
                            .put("token", MMKV.defaultMMKV().decodeString("token", ""))
                    it.channel().writeAndFlush(TextWebSocketFrame(JSONObject().put("type", "login").put("data", data).toString()))
                }
            })
        })
    }

    override fun onMessageReceived(msg: String) {
        val json = try {
            JSONObject(msg)
        } catch (e: JSONException) {
            return
        }
        val data = json.optJSONObject("data") ?: JSONObject()
        handler.post { dispatch(json.optString("type"), data) }
    }

    private fun dispatch(type: String, data: JSONObject) {
        when (type) {
            "orderState" -> {
                val orderId = data.optString("orderId")
                val state = data.optInt("state")
                tripListeners.forEach {
                    when (state) {
                        3 -> it.onDriverResponse(orderId)
                        4 -> it.onGoStartAddress(orderId)
                        5 -> it.onArriveStartAddress(orderId)
                        6 -> it.passengerInCar(orderId)
                        7 -> it.startTrip(orderId)
                        8 -> it.finishTrip(orderId)
                        20, 21, 22 -> it.orderCanceled(orderId, data.optInt("code"))
                    }
                }
            }
            "driverLocation" -> driverLocationListeners.forEach { it.onDriverLocationChange(data) }
            "nearbyDrivers" -> {
                val drivers = data.optJSONArray("drivers")?.toString() ?: return
                val list: MutableList<NearbyDriver> = Gson().fromJson(drivers, object : TypeToken<ArrayList<NearbyDriver>>() {}.type)
                orientationListeners.forEach { it.onDriverOrientations(list) }
            }
        }
    }

    private fun onLocation(location: AMapLocation?) {
        if (location != null && location.errorCode == 0) {
            lat = location.latitude
            lng = location.longitude
            city = location.city ?: ""
            address = location.address ?: ""
        }
        locationListeners.forEach { it.onLocationChanged(location) }
    }

    fun startLocation() = locationClient.startLocation()

    fun stopLocation() = locationClient.stopLocation()

    fun addLocationListener(listener: AMapLocationListener) = locationListeners.addIfAbsent(listener)

    fun removeLocationListener(listener: AMapLocationListener) = locationListeners.remove(listener)

    fun addTripListener(listener: TripListener) = tripListeners.addIfAbsent(listener)

    fun removeTripListener(listener: TripListener) = tripListeners.remove(listener)

    fun addDriverLocationListener(listener: DriverLocationListener) = driverLocationListeners.addIfAbsent(listener)

    fun removeDriverLocationListener(listener: DriverLocationListener) = driverLocationListeners.remove(listener)

    fun addOrientationListener(listener: DriverOrientationListener) = orientationListeners.addIfAbsent(listener)

    fun addRongMsgListener(listener: MessageListener) = rongMsgListeners.addIfAbsent(listener)

    fun removeRongMsgListener(listener: MessageListener) = rongMsgListeners.remove(listener)
}
