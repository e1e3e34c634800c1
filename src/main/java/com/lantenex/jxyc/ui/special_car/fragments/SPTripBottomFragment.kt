/*
 * Shows the passenger's status panel for a special-car trip by turning the order's numeric state
 * into one or two text lines and, in some states, a map route. Order state arrives three ways:
 * from the fragment arguments, from the getOrderInfo request (which also runs after a socket
 * reconnect), and from TripListener callbacks that set mOrder.state directly. Each of these paths
 * ends in refreshStateUI. That method clears all handler messages and then starts at most one
 * once-per-second ticker (code 0, 1 or 2) that redraws the elapsed-time text. Driver location
 * pushes rerun the route search, and the first path found sets the remaining distance and time and
 * is passed to the parent fragment for drawing.
 */
package com.lantenex.jxyc.ui.special_car.fragments

import android.content.Intent
import android.os.Handler
import android.os.Message
import android.support.v4.view.ViewCompat
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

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

import org.jetbrains.anko.dip
import org.json.JSONObject

import java.util.Calendar

/**
 * Acts as its own Handler.Callback, so the three ticker codes are handled in handleMessage.
 * Listeners registered in onFirstVisibleToUser are removed only in onDestroy.
 */
class SPTripBottomFragment : BaseFragment(), Handler.Callback, TripListener, DriverLocationListener, OnConnectListener {

    private val handler by lazy { Handler(this) }
    /**
     * Trip distance in meters, copied from the addUpMeter field of location pushes while the state
     * is 7, and shown divided by 1000 as kilometers.
     */
    private var mileCount = 0.0
    /**
     * Counts state-5 ticks; it is reset to 0 on arrival so that the server fee refresh falls on
     * every 30th tick.
     */
    private var waitCount = 0
    /**
     * Latest wait fee from getWaitFee, shown in the state-5 ticker text; reset to 0.0 when the
     * driver arrives.
     */
    internal var waitMoney = 0.0

    //正在寻找车辆
    //    司机已出发,预计x分钟
    //司机已到达：x分钟
    //已为您服务x分钟
    internal var mOrder = Order()

    internal var freeWaitMinutes = ""
    /**
     * These start times are copied from mOrder in refreshStateUI. waitTime is parsed with the
     * pattern yyyy-MM-dd HH:mm:ss, and waitTimeDriver can later be replaced by the getWaitTime
     * response.
     */
    internal var waitTime = ""
    private var waitTimeDriver = ""
    private var beginTravelTime = ""

    override fun onFirstVisibleToUser() {
        view!!.findViewById<LinearLayout>(R.id.llContentInfo).apply {
            ViewCompat.setElevation(this, requireActivity().dip(6).toFloat())
        }

        (activity?.application as? CApplication)?.apply {
            addTripListener(this@SPTripBottomFragment)
            addDriverLocationListener(this@SPTripBottomFragment)
        }

        // A serialized Order under "data" is used first; without it an empty Order is used, and
        // its orderId decides the next step.
        mOrder = arguments?.let {
            if (it.containsKey("data")) it.getSerializable("data") as Order else Order()
        } ?: Order()

        // With no orderId, the order is fetched by the "id" argument and the UI is drawn when it
        // arrives. If neither argument exists, nothing is drawn here.
        if (mOrder.orderId.isNullOrEmpty()) arguments?.apply {
            if (containsKey("id")) {
                val orderId = arguments?.getString("id") ?: ""
                getOrderInfo(orderId)
            }
        } else {
            refreshStateUI()
        }
        // Paired with removeOnConnectListener in onDestroy.
        NettyClient.getInstance().addOnConnectListener(this)
    }

    internal fun refreshStateUI() {
        // Returns early when there is no view, because every branch writes to views.
        if (view == null) return
        // Stopping all three tickers first keeps at most one running, so a change such as state 5
        // to 6 stops the wait-fee clock.
        handler.removeMessages(0)
        handler.removeMessages(1)
        handler.removeMessages(2)
        waitTime = mOrder.waitTime.orEmpty()
        waitTimeDriver = mOrder.waitTimeDriver.orEmpty()
        beginTravelTime = mOrder.beginTravelTime.orEmpty()
        when (mOrder.state) {
            // States 0 and 2 start the search timer at 00:00 and request the free-cancel deadline.
            // tv_content1 is hidden here, although its text is still filled in when that response
            // arrives.
            2, 0 -> {
                view!!.findViewById<TextView>(R.id.tv_content).text =
                    "正为您寻找车辆，已等待00:00"
                view!!.findViewById<TextView>(R.id.tv_content1).gone()

                handler.sendEmptyMessage(0)
                getCancelFreeTime()
            }
            3 -> {
                //                司机已接单
                view!!.findViewById<TextView>(R.id.tv_content).text = "等待司机出发前往预约地点"
                view!!.findViewById<TextView>(R.id.tv_content1).visible()
                getCancelFreeTime()
            }
            4 -> {
                //                司机已出发
                view!!.findViewById<TextView>(R.id.tv_content).text =
                    "司机已出发，距预约地点0.0公里，预计0分钟到达"
                view!!.findViewById<TextView>(R.id.tv_content1).visible()
                getCancelFreeTime()
            }
            5 -> {
                //                司机已到达（等待中）
                getDriverWaitingTime()
                view!!.findViewById<TextView>(R.id.tv_content1).text = "当前取消订单需支付一定的违约金"
                view!!.findViewById<TextView>(R.id.tv_content1).visible()
                getWaitFee()
                handler.sendEmptyMessage(1)
            }
            6 -> {
                //                乘客已上车（等待中）
                view!!.findViewById<TextView>(R.id.tv_content).text = "您已上车，等待司机出发"
                view!!.findViewById<TextView>(R.id.tv_content1).gone()
            }
            7 -> {
                //                訂單進行中
                view!!.findViewById<TextView>(R.id.tv_content1).visible()

                view!!.findViewById<TextView>(R.id.tv_content).text = "已为您服务0分钟，累计行驶0公里"

                view!!.findViewById<TextView>(R.id.tv_content1).text = "距离目的地还有0.0公里，预计行驶0分钟"
                // Starts the route at the departure point; later location pushes replace it with
                // the driver's position.
                routePath(LatLonPoint(mOrder.depLat ?: 0.0, mOrder.depLon ?: 0.0))
                handler.sendEmptyMessage(2)
            }
            // These three codes only hide the top container. A code not listed here only stops the
            // tickers and copies the time fields.
            20, 21, 22 -> {
                view!!.findViewById<FrameLayout>(R.id.tc_top_container).invisible()
            }
        }
    }

    /**
     * On a non-null Order, replaces mOrder completely and re-renders. A null payload leaves the
     * screen unchanged.
     */
    private fun getOrderInfo(orderId: String) {
        val params = mapOf("orderId" to orderId)
        Api.get().post("sp/userOrder/getOrderInfo", params.toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<Order>(this) {
                override fun onSuccess(data: Order?, msg: String?) {
                    (data as Order?)?.let {
                        mOrder = it
                        refreshStateUI()
                    }
                }

                override fun showToast() = true
            })
    }

    private fun getCancelFreeTime() {
        val params = mapOf("orderId" to mOrder.orderId.orEmpty())
        Api.get().post("sp/userOrder/getFreeCancelTime", params.toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<String>(this) {
                override fun onSuccess(data: String?, msg: String?) {
                    (data as String?)?.let {
                        // The response text is passed through parseCNTime before it is shown as
                        // the free-cancel deadline.
                        view!!.findViewById<TextView>(R.id.tv_content1).text =
                            "${it.parseCNTime()} 前可免责取消订单"
                    }
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }

                override fun showToast() = false
            })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Each branch redraws tv_content and reposts its own code one second later, so a ticker runs
     * until refreshStateUI or onDestroyView removes it.
     */
    override fun handleMessage(msg: Message?): Boolean {
        // 已为您服务20分钟，累计行驶5公里
        // 距离目的地还有0.2公里，预计行驶2分钟
        when (msg?.what) {
            0 -> {
                if (waitTime.isEmpty()) {
                    view!!.findViewById<TextView>(R.id.tv_content).text =
                        String.format("正为您寻找车辆，已等待%02d:%02d", 0, 0)
                } else {
                    // Seconds since waitTime, clamped at 0 when the device clock is behind. For
                    // 125 seconds the text reads 02:05.
                    var cDiff = (System.currentTimeMillis() - waitTime.parserTime("yyyy-MM-dd HH:mm:ss")) / 1000
                    if (cDiff < 0) cDiff = 0
                    view!!.findViewById<TextView>(R.id.tv_content).text =
                        String.format("正为您寻找车辆，已等待%02d:%02d", cDiff / 60, cDiff % 60)
                }

                handler.sendEmptyMessageDelayed(0, 1000)
            }
            1 -> {
                waitCount++
                val format = format(waitMoney)
                val msg = if (waitTimeDriver.isEmpty()) {
                    String.format("司机到达预约地点,已等您%02d:%02d，等待费" + "¥$format", 0, 0)
                } else {
                    val waitTimeMills = waitTimeDriver.parserTime()
                    val timeDiff = (Calendar.getInstance().timeInMillis - waitTimeMills) / 1000
                    String.format(
                        "司机到达预约地点,已等您%02d:%02d，等待费" + "¥$format",
                        timeDiff / 60,
                        timeDiff % 60
                    )
                }

                // The red span starts at the message length minus the amount length minus 1, so it
                // covers the yen sign and the amount. For "3.50", the last five characters are
                // colored.
                view!!.findViewById<TextView>(R.id.tv_content).text =
                    SpanBuilder(msg)
                        .color(requireContext(), msg.length - format.length - 1, msg.length, R.color.red)
                        .build()
                handler.sendEmptyMessageDelayed(1, 1000)
                //                每30s從服務端更新等待費數據
                if (waitCount % 30 == 0)
                    getWaitFee()
            }
            2 -> {
                if (beginTravelTime.isEmpty()) {
                    view!!.findViewById<TextView>(R.id.tv_content).text = "已为您服务0分钟，累计行驶0公里"
                } else {
                    val cTime = beginTravelTime.parserTime()
                    val timeDiff = (Calendar.getInstance().timeInMillis - cTime) / 1000
                    view!!.findViewById<TextView>(R.id.tv_content).text =
                        String.format("已为您服务%s分钟，累计行驶%.1f公里", timeDiff / 60, mileCount / 1000.0)
                }

                handler.sendEmptyMessageDelayed(2, 1000)
            }
        }
        // Returning true marks every message as handled, including codes not listed above.
        return true
    }

    private fun getDriverWaitingTime() {
        val params = mapOf("orderId" to mOrder.orderId.orEmpty())
        Api.get().post("sp/userOrder/getWaitTime", params.toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                // The response fields are only stored; ticker 1 picks up the new waitTimeDriver on
                // its next tick.
                override fun onSuccess(data: JsonObject?, msg: String?) {
                    (data as JsonObject?)?.let {
                        freeWaitMinutes = it.optString("freeWaitMinutes")
                        waitTimeDriver = it.optString("waitTime")
                    }
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }

                override fun showToast() = false
            })
    }

    private fun getWaitFee() {
        val params = mapOf("orderId" to mOrder.orderId.orEmpty())
        Api.get().post("sp/userOrder/getWaitFee", params.toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(data: JsonObject?, msg: String?) {
                    (data as JsonObject?)?.let {
                        // A missing waitFee becomes 0.0; the shown text changes on the next tick,
                        // not at once.
                        waitMoney = it.optDouble("waitFee", 0.0)
                    }
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }

                override fun showToast() = false
            })
    }

    private fun routePath(startPoint: LatLonPoint) {
        val routeSearch = RouteSearch(context)
        // 司机前往上车点时以上车点为终点，否则以目的地为终点
        val endPoint = if (mOrder.state == 4)
            LatLonPoint(mOrder.depLat ?: 0.0, mOrder.depLon ?: 0.0)
        else
            LatLonPoint(mOrder.destLat ?: 0.0, mOrder.destLon ?: 0.0)
        val fromAndTo =
            RouteSearch.FromAndTo(startPoint, endPoint)
        // 第一个参数表示路径规划的起点和终点，第二个参数表示驾车模式，
        // 第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
        val query = RouteSearch.DriveRouteQuery(
            fromAndTo, 0, null,
            null, ""
        )

        val observer = object : DisposableSubscriber<DriveRouteResult>() {
            override fun onNext(t: DriveRouteResult?) {
                val drivePath = t?.paths
                if (drivePath.isNullOrEmpty()) return
                val mDrivePath = drivePath[0]
                // Distance is in meters and duration in seconds: 2360 and 420 show as 2.4 km and 7
                // minutes.
                val distance = mDrivePath.distance
                val duration = mDrivePath.duration
                // Outside state 4 the result goes to tv_content1 as distance to the destination.
                // In state 4 it replaces tv_content with distance to the pickup point.
                if (mOrder.state != 4)
                    view!!.findViewById<TextView>(R.id.tv_content1).text =
                        String.format("距离目的地还有%.1f公里，预计行驶%d分钟", distance / 1000.0f, duration / 60)
                else
                    view!!.findViewById<TextView>(R.id.tv_content).text =
                        String.format("司机已出发，距预约地点%.1f公里，预计%d分钟到达", distance / 1000.0f, duration / 60)
                // Only these two parent types receive the path for drawing; under any other parent
                // nothing is drawn.
                when (val parent = parentFragment) {
                    is SPTripDetailFragment -> parent.drawDriveOverlay(mDrivePath, startPoint, endPoint)
                    is MainFragment -> parent.drawDriveOverlay(mDrivePath, startPoint, endPoint)
                }
            }

            override fun onError(t: Throwable?) {
                // Route errors are only printed, so the texts keep their previous values.
                t?.printStackTrace()
            }

            override fun onComplete() {

            }
        }

        // calculateDriveRoute blocks, so it runs on the io scheduler. A null result becomes an
        // ApiException with code -1, and only real results reach onNext on the main scheduler.
        Flowable.just(query)
            .ioScheduler()
            .flatMap {
                return@flatMap try {
                    val driveRouteResult = routeSearch.calculateDriveRoute(query)
                    if (driveRouteResult != null) Flowable.just(driveRouteResult) else Flowable.error<DriveRouteResult>(
                        ApiException(
                            -1, "路径规划出错"
                        )
                    )
                } catch (e: Exception) {
                    Flowable.error<DriveRouteResult>(e)
                }
            }
            .mainScheduler()
            .subscribe(observer)
        observer.bind(this@SPTripBottomFragment)
    }

    override fun onDriverResponse(orderId: String) {
//        司机响应接单
        mOrder.state = 3
        refreshStateUI()
    }

    override fun onGoStartAddress(orderId: String) {
//        司机出发前往上车点
        mOrder.state = 4
        refreshStateUI()
    }

    override fun onArriveStartAddress(orderId: String) {
//        司机到达上车点 -- 开始等待
        mOrder.state = 5
        // Stamps now as the arrival time so the wait clock starts at 00:00. The fee and tick count
        // also restart for the new wait.
        mOrder.waitTimeDriver = System.currentTimeMillis().toTime("yyyy-MM-dd HH:mm:ss")
        waitMoney = 0.0
        waitCount = 0
        refreshStateUI()
    }

    override fun passengerInCar(orderId: String) {
//        乘客上车 -- 结束等待
        mOrder.state = 6
        refreshStateUI()
    }

    override fun startTrip(orderId: String) {
//        开始行程
        mOrder.state = 7
        // Stamps now as the trip start, so the served minutes begin at 0.
        mOrder.beginTravelTime = System.currentTimeMillis().toTime("yyyy-MM-dd HH:mm:ss")
        refreshStateUI()
    }

    override fun onDriverLocationChange(json: JSONObject) {
        // A missing lat or lon gives NaN from JSONObject.optDouble, and that NaN goes into both
        // the route and the marker.
        val lat = json.optDouble("lat")
        val lng = json.optDouble("lon")

        when (mOrder.state) {
            // States 4 and 6 re-plan from the driver's current position. State 7 also updates the
            // travelled distance.
            4, 6 -> routePath(LatLonPoint(lat, lng))
            7 -> {
                routePath(LatLonPoint(lat, lng))
                mileCount = json.optDouble("addUpMeter", 0.0)
            }
        }
        // The driver marker is forwarded in every state, not only the routed ones.
        when (val parent = parentFragment) {
            is SPTripDetailFragment -> parent.drawDriverLocation(LatLng(lat, lng))
            is MainFragment -> parent.drawDriverLocation(LatLng(lat, lng))
        }
    }

    override fun finishTrip(orderId: String) {

    }

    override fun orderCanceled(orderId: String, code: Int) {

    }

    override fun onDestroyView() {
        // Stops the tickers so no queued message redraws after the view is gone.
        handler.removeMessages(0)
        handler.removeMessages(1)
        handler.removeMessages(2)

        super.onDestroyView()
    }

    override fun onConnectStateChanged(connectState: State) {
        //        網絡重連後從服務器獲取訂單狀態
        if (connectState == State.CONNECTED)
            // After a reconnect the order is fetched again, so state changes missed while offline
            // are shown.
            mOrder.orderId?.let {
                getOrderInfo(it)
            }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters everything added in onFirstVisibleToUser.
        NettyClient.getInstance().removeOnConnectListener(this)
        (activity?.application as? CApplication)?.apply {
            removeTripListener(this@SPTripBottomFragment)
            removeDriverLocationListener(this@SPTripBottomFragment)
        }
    }

    override fun contentViewId(): Int = R.layout.fragment_trip_bottom
}
