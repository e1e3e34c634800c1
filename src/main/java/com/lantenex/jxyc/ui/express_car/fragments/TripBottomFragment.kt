/*
 * Shows the bottom status panel for one ride order, with text that follows the order's numeric
 * state. The order comes from the fragment arguments or is fetched by id. Trip events then move
 * mOrder.state forward, and each event calls refreshStateUI. refreshStateUI clears the handler's
 * three tick messages (0, 1, 2) and restarts the one that fits the state. Each tick redraws a
 * counter and reschedules itself every second until it is cleared again. Driver location updates
 * start route searches whose first path updates the distance text and is drawn by the parent
 * fragment, and a socket reconnect reloads the order.
 */
package com.lantenex.jxyc.ui.express_car.fragments

import android.content.Intent
import android.os.Handler
import android.os.Message
import android.support.v4.view.ViewCompat

import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.mainScheduler
import cn.kt.baselib.utils.optDouble
import cn.kt.baselib.utils.optString
import cn.kt.baselib.utils.parserTime
import cn.kt.baselib.utils.toTime
import cn.kt.baselib.utils.visible
import cn.velviren.netty.NettyClient
import cn.velviren.netty.OnConnectListener
import cn.velviren.netty.State

import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RouteSearch
import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.application.CApplication
import com.lantenex.jxyc.fragments.MainFragment
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.ApiException
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.common.listener.DriverLocationListener
import com.lantenex.jxyc.ui.common.listener.TripListener
import com.lantenex.jxyc.utils.parseCNTime
import com.lantenex.jxyc.utils.toRequestBody

import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber

import kotlinx.android.synthetic.main.fragment_trip_bottom.*

import org.jetbrains.anko.dip
import org.json.JSONObject

import java.util.Calendar

class TripBottomFragment : BaseFragment(), Handler.Callback, TripListener, DriverLocationListener, OnConnectListener {
    /**
     * Cumulative driven meters, taken from "addUpMeter" in state 7; message 2 shows it as
     * kilometres with one decimal, so 12345 becomes "12.3".
     */
    private var mileCount: Double = 0.0
    /**
     * Delivers messages 0, 1 and 2 to handleMessage; only one of them should be pending at a time.
     */
    private val handler by lazy { Handler(this) }

    /**
     * Stays an empty Order until the arguments or getOrderInfo supply one; its orderId is sent
     * with every request.
     */
    private var mOrder: Order = Order()

    /**
     * Trip and location listeners are registered before the order is loaded, and the matching
     * removals are in onDestroy.
     */
    override fun onFirstVisibleToUser() {
        ViewCompat.setElevation(llContentInfo, requireActivity().dip(6).toFloat())
        (activity?.application as? CApplication)?.run {
            addTripListener(this@TripBottomFragment)
            addDriverLocationListener(this@TripBottomFragment)
        }

        // A serialized Order under "data" takes priority; the "id" key is used only when that
        // order has no orderId.
        mOrder = if (arguments != null && arguments!!.containsKey("data")) {
            arguments!!.getSerializable("data") as Order
        } else {
            Order()
        }
        // With neither a usable "data" nor an "id", refreshStateUI never runs and the panel keeps
        // its layout defaults.
        if (mOrder.orderId.isNullOrEmpty()) {
            if (arguments != null && arguments!!.containsKey("id")) {
                getOrderInfo(arguments?.getString("id") ?: "")
            }
        } else {
            refreshStateUI()
        }

        NettyClient.getInstance().addOnConnectListener(this)
    }

    private fun refreshStateUI() {
        // Clearing all three tickers first keeps exactly one loop alive. Otherwise a state change
        // would leave the old counter running, and repeating the same state would double its rate.
        handler.removeMessages(0)
        handler.removeMessages(1)
        handler.removeMessages(2)

        // Timestamps are copied before the view check, so the tickers read current values even if
        // the view is created later.
        waitTime = mOrder.waitTime ?: ""
        waitTimeDriver = mOrder.waitTimeDriver ?: ""
        beginTravelTime = mOrder.beginTravelTime ?: ""
        // Without a view, the synthetic view properties below cannot be reached.
        if (view == null) return
        when (mOrder.state) {
            // 正在寻找车辆
            2, 0 -> {
                tv_content.text = "正为您寻找车辆，已等待00:00"
                tv_content1.gone()
                handler.sendEmptyMessage(0)
                // For states 0, 2, 3 and 4, tv_content1 is later replaced by the free-cancellation
                // deadline when that request answers.
                getCancelFreeTime()
            }
            // 司机已接单
            3 -> {
                tv_content.text = "等待司机出发前往预约地点"
                tv_content1.visible()
                getCancelFreeTime()
            }
            // 司机已出发
            4 -> {
                tv_content.text = "司机已出发，距预约地点0.0公里，预计0分钟到达"
                tv_content1.visible()
                getCancelFreeTime()
            }
            // 司机已到达预约地点
            5 -> {
                // The waiting start is refetched from the server, and the fee is fetched once now
                // and again every 30 ticks of message 1.
                getDriverWaitingTime()
                tv_content1.text = "当前取消订单需支付一定的违约金"
                tv_content1.visible()
                getWaitFee()
                handler.sendEmptyMessage(1)
            }
            // 乘客已上车
            6 -> {
                tv_content.text = "您已上车，等待司机出发"
                tv_content1.gone()
            }
            // 行程已开始
            7 -> {
                tv_content1.visible()
                tv_content.text = "已为您服务0分钟，累计行驶0公里"
                tv_content1.text = "距离目的地还有0.0公里，预计行驶0分钟"
                // Starts at the departure point; because the state is not 4, routePath targets the
                // destination.
                routePath(LatLonPoint(mOrder.depLat ?: 0.0, mOrder.depLon ?: 0.0))
                handler.sendEmptyMessage(2)
            }
            // These states hide the top container and start no ticker.
            20, 21, 22 -> {
                tc_top_container.invisible()
            }
            else -> {

            }
        }
    }

    /**
     * Only a non-null order replaces mOrder. This request returns true from showToast, while the
     * other requests in this class return false.
     */
    private fun getOrderInfo(id: String) {
        Api.get()
                .post("ec/userOrder/getOrderInfo", mapOf("orderId" to id).toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<Order>(this@TripBottomFragment) {
                    override fun onSuccess(data: Order?, msg: String) {
                        if (data != null) {
                            mOrder = data
                            refreshStateUI()
                        }
                    }

                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }
                })
    }

    private fun getCancelFreeTime() {
        Api.get()
                .post("ec/userOrder/getFreeCancelTime", mapOf("orderId" to (mOrder.orderId ?: "")).toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<String>(this@TripBottomFragment) {
                    override fun onSuccess(data: String?, msg: String) {
                        if (data != null) {
                            // The server string goes through parseCNTime before being shown as the
                            // deadline.
                            tv_content1.text = "${data.parseCNTime()} 前可免责取消订单"
                        }
                    }

                    override fun showToast(): Boolean {
                        return false
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }
                })
    }


    /**
     * Counts message-1 ticks and is reset when the driver arrives, which restarts the 30-tick fee
     * refresh cycle.
     */
    private var waitCount = 0
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Last fee from getWaitFee; each message-1 tick reads it, so a new fee appears on the next
     * tick.
     */
    private var waitMoney = 0.0
    override fun handleMessage(msg: Message?): Boolean {
        when (msg?.what) {
            0 -> {
                if (waitTime.isEmpty()) {
                    tv_content.text = String.format("正为您寻找车辆，已等待%02d:%02d", 0, 0)
                } else {
                    // Elapsed seconds since waitTime; for example, 125 s gives diff / 60 = 2 and
                    // diff % 60 = 5, shown as "02:05".
                    var diff = (System.currentTimeMillis() - waitTime.parserTime("yyyy-MM-dd HH:mm:ss")) / 1000
                    // A start time later than the device clock would give negative seconds, so it
                    // is shown as 00:00.
                    if (diff < 0) diff = 0
                    tv_content.text = String.format("正为您寻找车辆，已等待%02d:%02d", diff / 60, diff % 60)
                }
                handler.sendEmptyMessageDelayed(0, 1000)
            }
            1 -> {
                // The counter increments before the modulo test, so the first refetch happens on
                // tick 30, about 30 s after the fetch in refreshStateUI.
                waitCount++
                val money = waitMoney.format()

                val content: String
                if (waitTimeDriver.isEmpty()) {
                    content = String.format("司机到达预约地点,已等您%02d:%02d，等待费¥$money", 0, 0)
                } else {
                    val parser = waitTimeDriver.parserTime()
                    val currentTime = Calendar.getInstance()
                    var diff = (currentTime.timeInMillis - parser) / 1000
                    content = String.format("司机到达预约地点,已等您%02d:%02d，等待费¥$money", diff / 60, diff % 60)
                }
                val builder = SpanBuilder(content)
                // The colored span starts one character before the money text, so it covers the
                // "¥" sign and the amount at the end of the string.
                tv_content.text = builder.color(context!!, content.length - money.length - 1, content.length, R.color.red).build()
                handler.sendEmptyMessageDelayed(1, 1000)

                // 每30秒刷新一次等待费
                if (waitCount % 30 == 0) {
                    getWaitFee()
                }
            }
            2 -> {
                if (beginTravelTime.isEmpty()) {
                    tv_content.text = "已为您服务0分钟，累计行驶0公里"
                } else {
                    val parser = beginTravelTime.parserTime()
                    val currentTime = Calendar.getInstance()
                    val diff = (currentTime.timeInMillis - parser) / 1000
                    // Minutes use integer division, so 150 s shows 2. Distance is mileCount in km,
                    // so 2500 m shows "2.5".
                    tv_content.text = String.format("已为您服务%s分钟，累计行驶%.1f公里", diff / 60, (mileCount / 1000))
                }
                handler.sendEmptyMessageDelayed(2, 1000)
            }
        }
        return true
    }


    private var freeWaitMinutes = ""
    /**
     * The next three fields are copied from mOrder in refreshStateUI; an empty value makes the
     * matching ticker show zeros.
     */
    private var waitTime = ""
    private var waitTimeDriver = ""
    private var beginTravelTime = ""

    /**
     * Fetches the driver's waiting start and free minutes for state 5 and updates the fields when
     * the reply arrives.
     */
    private fun getDriverWaitingTime() {
        Api.get()
                .post("ec/userOrder/getWaitTime", mapOf("orderId" to (mOrder.orderId ?: "")).toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this@TripBottomFragment) {
                    override fun onSuccess(data: JsonObject?, msg: String) {
                        if (data != null) {
                            // This overwrites waitTimeDriver, which message 1 reads; message 0
                            // reads waitTime instead.
                            freeWaitMinutes = data.optString("freeWaitMinutes")
                            waitTimeDriver = data.optString("waitTime")
                        }
                    }

                    override fun showToast(): Boolean {
                        return false
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }
                })
    }

    /**
     * Stores the current fee in waitMoney only; the screen is updated by the ticker, not here.
     */
    private fun getWaitFee() {
        Api.get()
                .post("ec/userOrder/getWaitFee", mapOf("orderId" to (mOrder.orderId ?: "")).toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this@TripBottomFragment) {
                    override fun onSuccess(data: JsonObject?, msg: String) {
                        if (data != null) {
                            waitMoney = data.optDouble("waitFee")
                        }
                    }

                    override fun showToast(): Boolean {
                        return false
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }
                })
    }

    /**
     * Plans a driving route from startPoint. In state 4 the route ends at the departure point,
     * otherwise at the destination.
     */
    private fun routePath(startPoint: LatLonPoint) {

        val routeSearch = RouteSearch(context)
        val endPoint: LatLonPoint
        if (mOrder.state == 4) {
            endPoint = LatLonPoint(mOrder.depLat ?: 0.0, mOrder.depLon ?: 0.0)
        } else {
            endPoint = LatLonPoint(mOrder.destLat ?: 0.0, mOrder.destLon ?: 0.0)
        }
        // Mode 0 with no waypoints, no avoid areas and no avoid road.
        val driveQuery = RouteSearch.DriveRouteQuery(RouteSearch.FromAndTo(startPoint, endPoint),
                0, null,
                null, "")
        val subscriber = object : DisposableSubscriber<DriveRouteResult>() {
            override fun onNext(t: DriveRouteResult?) {
                if (t != null) {
                    t.paths?.run {
                        if (isNotEmpty()) {
                            val drivePath = get(0)

                            val distance = drivePath.distance
                            val duration = drivePath.duration
                            // State 4 writes distance-to-pickup into tv_content; other states
                            // write remaining trip into tv_content1. For example, 3456 m and 630 s
                            // show "3.5" km and 10 minutes.
                            if (mOrder.state != 4) {
                                tv_content1.text = String.format("距离目的地还有%.1f公里，预计行驶%d分钟", distance / 1000f, duration / 60)
                            } else {
                                tv_content.text = String.format("司机已出发，距预约地点%.1f公里，预计%d分钟到达", distance / 1000f, duration / 60)
                            }
                            // The path is drawn only when the parent is TripDetailFragment or
                            // MainFragment; other parents get just the text.
                            if (parentFragment is TripDetailFragment) {
                                (parentFragment as TripDetailFragment).drawDriveOverlay(drivePath, startPoint, endPoint)
                            } else if (parentFragment is MainFragment) {
                                (parentFragment as MainFragment).drawDriveOverlay(drivePath, startPoint, endPoint)
                            }
                        }
                    }
                }
            }

            // A failed search only prints the stack trace, so the previous text stays.
            override fun onError(t: Throwable?) {
                t?.printStackTrace()
            }

            override fun onComplete() {

            }
        }
        // The route calculation blocks, so it runs inside flatMap on the io scheduler, and a null
        // result becomes an ApiException with code -1. Results are handled on the main scheduler.
        Flowable.just(driveQuery)
                .ioScheduler()
                .flatMap {
                    try {
                        val result = routeSearch.calculateDriveRoute(driveQuery)
                        if (result != null) {
                            Flowable.just(result)
                        } else {
                            Flowable.error(ApiException(-1, "路径规划出错"))
                        }
                    } catch (t: Exception) {
                        Flowable.error(t)
                    }
                }
                .mainScheduler()
                .subscribe(subscriber)
        // The subscription is tied to the fragment through bind.
        subscriber.bind(this@TripBottomFragment)
    }


    override fun orderCanceled(orderId: String, code: Int) {

    }

    /**
     * Each trip callback ignores orderId, sets the local state and rebuilds the panel.
     */
    override fun onDriverResponse(orderId: String) {
        mOrder.state = 3
        refreshStateUI()
    }

    override fun onGoStartAddress(orderId: String) {
        mOrder.state = 4
        refreshStateUI()
    }

    override fun onArriveStartAddress(orderId: String) {
        mOrder.state = 5
        // Setting the arrival time to now lets the wait counter start near 00:00 before
        // getDriverWaitingTime replies. The fee and tick count restart from zero.
        mOrder.waitTimeDriver = System.currentTimeMillis().toTime("yyyy-MM-dd HH:mm:ss")
        waitMoney = 0.0
        waitCount = 0

        refreshStateUI()
    }

    override fun passengerInCar(orderId: String) {
        mOrder.state = 6
        refreshStateUI()
    }

    override fun startTrip(orderId: String) {
        mOrder.state = 7
        // The service-time counter for message 2 starts from this local time.
        mOrder.beginTravelTime = System.currentTimeMillis().toTime("yyyy-MM-dd HH:mm:ss")
        refreshStateUI()
    }

    override fun finishTrip(orderId: String) {

    }

    /**
     * In states 4, 6 and 7 each location update starts a new route search; state 6 routes to the
     * destination.
     */
    override fun onDriverLocationChange(json: JSONObject) {
        val lat = json.optDouble("lat")
        val lon = json.optDouble("lon")
        when (mOrder.state) {
            4, 6 -> {
                routePath(LatLonPoint(lat, lon))
            }
            7 -> {
                routePath(LatLonPoint(lat, lon))
                // Stored after routePath starts; the next message-2 tick shows the new mileage.
                mileCount = json.optDouble("addUpMeter", 0.0)
            }
        }

        // The driver marker is forwarded in every state, not only in those that plan routes.
        if (parentFragment is TripDetailFragment) {
            (parentFragment as TripDetailFragment).drawDriverLocation(LatLng(lat, lon))
        } else if (parentFragment is MainFragment) {
            (parentFragment as MainFragment).drawDriverLocation(LatLng(lat, lon))
        }
    }

    /**
     * The tickers stop before the views are destroyed, so no handler callback writes to views that
     * no longer exist.
     */
    override fun onDestroyView() {
        handler.removeMessages(0)
        handler.removeMessages(1)
        handler.removeMessages(2)
        super.onDestroyView()
    }

    /**
     * A reconnect reloads the order, so state changes missed while disconnected are applied; with
     * no orderId it returns early.
     */
    override fun onConnectStateChanged(state: State?) {
        if (state == State.CONNECTED) {
            getOrderInfo(mOrder.orderId ?: return)
        }
    }

    /**
     * Removes the listeners added in onFirstVisibleToUser, so destroyed fragments stop getting
     * trip and connection events.
     */
    override fun onDestroy() {
        super.onDestroy()
        NettyClient.getInstance().removeOnConnectListener(this)
        (activity?.application as? CApplication)?.run {
            removeTripListener(this@TripBottomFragment)
            removeDriverLocationListener(this@TripBottomFragment)
        }
    }

    override fun contentViewId(): Int {
        return R.layout.fragment_trip_bottom
    }


}
