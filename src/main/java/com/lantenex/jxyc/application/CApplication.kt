/*
 * Starts shared services at launch and fans their events out to listeners that screens register.
 * onCreate initializes MMKV and Fresco, applies any saved server config to Api, then sets up Rong
 * messaging and the socket client. Socket pushes, Rong messages and AMap location fixes each pass
 * through one listener list per kind. The lists are CopyOnWriteArrayList, so a screen may add or
 * remove itself while a dispatch loops. Location fixes also refresh the static lat, lng, city and
 * address.
 */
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
 * 定位、长连接推送与融云消息在这里分发给各页面注册的监听。
 *
 * 推送为 JSON 文本帧 {"type": T, "data": D}，在主线程分发：
 * - T = onDriverResponse | onGoStartAddress | onArriveStartAddress | passengerInCar | startTrip | finishTrip,
 *   D = {orderId, ...}：TripListener 同名方法
 * - T = orderCanceled, D = {orderId, code}：TripListener.orderCanceled（code 120/220 为无司机接单系统取消）
 * - T = driverLocation, D = {orderId, lat, lon, addUpMeter, ...}：DriverLocationListener
 * - T = driverOrientations, D = [{id, lat, lon, bearing, onlineState}]：DriverOrientationListener
 * 连接握手后发送 {"type": "login", "data": {userId, token}}。
 */
open class CApplication : Application(), OnMessageListener {

    companion object {
        /**
         * Last good position from onLocation; stays 0.0 until a fix with errorCode 0 arrives.
         */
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

    /**
     * Main-looper handler; socket messages are posted here so that listeners run on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val locationListeners = CopyOnWriteArrayList<AMapLocationListener>()
    private val tripListeners = CopyOnWriteArrayList<TripListener>()
    private val driverLocationListeners = CopyOnWriteArrayList<DriverLocationListener>()
    private val orientationListeners = CopyOnWriteArrayList<DriverOrientationListener>()
    private val rongMsgListeners = CopyOnWriteArrayList<MessageListener>()

    /**
     * Built on the first startLocation or stopLocation call rather than in onCreate, with
     * onLocation as its callback.
     */
    private val locationClient by lazy {
        AMapLocationClient(this).apply {
            setLocationListener(object : AMapLocationListener {
                override fun onLocationChanged(location: AMapLocation?) = onLocation(location)
            })
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Must come before the config read below and before the socket handshake reads userId and
        // token.
        MMKV.initialize(this)
        Fresco.initialize(this)
        // Each field missing from the saved JSON keeps its Api default. For example, a config
        // holding only ip changes SOCKET_SERVER and leaves BASE_URL and SOCKET_PORT as they were.
        val config = MMKV.defaultMMKV().decodeString("config")
        if (!config.isNullOrEmpty()) {
            Gson().fromJson(config, Config::class.java).apply {
                Api.BASE_URL = baseUrl ?: Api.BASE_URL
                Api.SOCKET_SERVER = ip ?: Api.SOCKET_SERVER
                Api.SOCKET_PORT = port ?: Api.SOCKET_PORT
            }
        }
        initRong()
        // Runs after the override because the socket URL is built from Api.SOCKET_SERVER and
        // SOCKET_PORT.
        initSocket()
    }

    private fun initRong() {
        val manager = RongExtensionManager.getInstance()
        // Removes the first DefaultExtensionModule, if one exists, so that PluginExtension takes
        // its place.
        manager.extensionModules.firstOrNull { it is DefaultExtensionModule }?.let { manager.unregisterExtensionModule(it) }
        manager.registerExtensionModule(PluginExtension())
        RongIM.setOnReceiveMessageListener(object : RongIMClient.OnReceiveMessageWrapperListener() {
            override fun onReceived(message: Message?, left: Int, hasPackage: Boolean, offline: Boolean): Boolean {
                // Every registered MessageListener gets each message with the same arguments; the
                // wrapper then returns false.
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
                    // Read at each successful handshake, so a reconnect sends the current values;
                    // missing ones are sent as empty strings.
                    val data = JSONObject().put("userId", MMKV.defaultMMKV().decodeString("userId", ""))
                            .put("token", MMKV.defaultMMKV().decodeString("token", ""))
                    it.channel().writeAndFlush(TextWebSocketFrame(JSONObject().put("type", "login").put("data", data).toString()))
                }
            })
        })
    }

    override fun onMessageReceived(msg: String) {
        // Text that is not a JSON object is dropped without any dispatch.
        val json = try {
            JSONObject(msg)
        } catch (e: JSONException) {
            return
        }
        // Posted messages run on the main thread, one after another in arrival order.
        handler.post { dispatch(json) }
    }

    private fun dispatch(json: JSONObject) {
        // If data is missing or not an object, an empty object is used instead. For
        // driverOrientations the data is an array, which is read separately below.
        val data = json.optJSONObject("data") ?: JSONObject()
        val orderId = data.optString("orderId")
        // Types not listed are ignored; for orderCanceled, a missing code is passed as 0.
        when (json.optString("type")) {
            "onDriverResponse" -> tripListeners.forEach { it.onDriverResponse(orderId) }
            "onGoStartAddress" -> tripListeners.forEach { it.onGoStartAddress(orderId) }
            "onArriveStartAddress" -> tripListeners.forEach { it.onArriveStartAddress(orderId) }
            "passengerInCar" -> tripListeners.forEach { it.passengerInCar(orderId) }
            "startTrip" -> tripListeners.forEach { it.startTrip(orderId) }
            "finishTrip" -> tripListeners.forEach { it.finishTrip(orderId) }
            "orderCanceled" -> tripListeners.forEach { it.orderCanceled(orderId, data.optInt("code")) }
            "driverLocation" -> driverLocationListeners.forEach { it.onDriverLocationChange(data) }
            "driverOrientations" -> {
                // If data is not an array, dispatch returns without notifying anyone.
                val drivers = json.optJSONArray("data")?.toString() ?: return
                // Parsed once; the same list goes to every orientation listener.
                val list: MutableList<NearbyDriver> = Gson().fromJson(drivers, object : TypeToken<ArrayList<NearbyDriver>>() {}.type)
                orientationListeners.forEach { it.onDriverOrientations(list) }
            }
        }
    }

    private fun onLocation(location: AMapLocation?) {
        // The statics change only on a non-null fix with errorCode 0, so a failed fix keeps the
        // last good position.
        if (location != null && location.errorCode == 0) {
            lat = location.latitude
            lng = location.longitude
            city = location.city ?: ""
            address = location.address ?: ""
        }
        // Listeners get every callback, including null or failed locations, so they must check the
        // result themselves.
        locationListeners.forEach { it.onLocationChanged(location) }
    }

    fun startLocation() = locationClient.startLocation()

    fun stopLocation() = locationClient.stopLocation()

    /**
     * addIfAbsent stops a listener from being registered twice; each remove returns whether the
     * listener was present.
     */
    fun addLocationListener(listener: AMapLocationListener) = locationListeners.addIfAbsent(listener)

    fun removeLocationListener(listener: AMapLocationListener) = locationListeners.remove(listener)

    fun addTripListener(listener: TripListener) = tripListeners.addIfAbsent(listener)

    fun removeTripListener(listener: TripListener) = tripListeners.remove(listener)

    fun addDriverLocationListener(listener: DriverLocationListener) = driverLocationListeners.addIfAbsent(listener)

    fun removeDriverLocationListener(listener: DriverLocationListener) = driverLocationListeners.remove(listener)

    fun addOrientationListener(listener: DriverOrientationListener) = orientationListeners.addIfAbsent(listener)

    fun removeOrientationListener(listener: DriverOrientationListener) = orientationListeners.remove(listener)

    fun addRongMsgListener(listener: MessageListener) = rongMsgListeners.addIfAbsent(listener)

    fun removeRongMsgListener(listener: MessageListener) = rongMsgListeners.remove(listener)
}
