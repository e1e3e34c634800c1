/*
 * Bottom panel of a taxi trip that shows status text for the current order's state. The order
 * comes from the "data" argument or is fetched by id, and trip events from CApplication listeners
 * change mOrder.state locally before calling refreshStateUI. refreshStateUI cancels any running
 * ticker, sets texts for the state, may start one Handler ticker (what 0, 1 or 2) that reposts
 * itself every second, and fires network requests whose subscribers write back into the fragment's
 * fields. Driver location updates trigger AMap route searches whose results update the texts and
 * draw on the parent fragment. Listeners are registered on first visibility and removed in
 * onDestroy.
 */
package com.lantenex.jxyc.ui.taxi.fragments

import android.content.Intent
import android.os.Handler
import android.os.Message
import android.widget.FrameLayout
import android.widget.TextView
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.parserTime
import cn.kt.baselib.utils.toTime
import cn.kt.baselib.utils.visible
import cn.velviren.netty.NettyClient
import cn.velviren.netty.OnConnectListener
import cn.velviren.netty.State
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.DriveRouteResult
import com.lantenex.jxyc.R
import com.lantenex.jxyc.application.CApplication
import com.lantenex.jxyc.fragments.MainFragment
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.ui.common.listener.DriverLocationListener
import com.lantenex.jxyc.ui.common.listener.TripListener
import com.lantenex.jxyc.utils.toRequestBody
import io.reactivex.subscribers.DisposableSubscriber
import org.json.JSONObject
import java.util.Calendar

class TCTripBottomFragment : BaseFragment(), Handler.Callback, TripListener, DriverLocationListener, OnConnectListener {
    /**
     * Handler(this) sends every message to handleMessage below on the looper of the thread that
     * first reads this property.
     */
    private val handler: Handler by lazy { Handler(this) }
    /**
     * Set from the driver location's addUpMeter during state 7 and shown as kilometres by ticker
     * 2.
     */
    private var mileCount = 0.0//累计行驶的米数
    /**
     * Reset to 0 on arrival, so the fee refetch in ticker 1 falls on ticks 30, 60 and so on.
     */
    private var waitCount = 0//已等待的时间 用于30后 获取等待费用
    /**
     * Written by WaitFeeSubscriber and reset to 0.0 in onArriveStartAddress.
     */
    internal var waitMoney = 0.0//等待费用
    internal var mOrder: Order = Order()
    internal var freeWaitMinutes = ""//最多免费等待时间
    /**
     * These three strings are parsed by the tickers, and an empty value makes the matching ticker
     * show zero.
     */
    internal var waitTime = ""//开始等待的时间
    internal var waitTimeDriver = ""//等待时间戳
    private var beginTravelTime = ""//开始服务时间戳
    override fun contentViewId(): Int {
        return R.layout.fragment_tc_trip_bottom
    }

    /**
     * Listeners are registered before the order is loaded, so trip events can arrive while
     * getOrderInfo is still pending.
     */
    override fun onFirstVisibleToUser() {
        (activity?.application as? CApplication)?.let {
            it.addTripListener(this)
            it.addDriverLocationListener(this)
        }


        //改变视图
        mOrder = arguments?.let {
            if (it.containsKey("data"))
                it.getSerializable("data") as Order
            else
                Order()
        } ?: Order()
        // Without an id the order is fetched and OrderInfoSubscriber performs the redraw; with
        // neither an id nor an "id" argument the layout keeps its default texts.
        if (mOrder.orderId.isNullOrEmpty()) {
            arguments?.let {
                if (it.containsKey("id")) {
                    getOrderInfo(it.getString("id") ?: "")
                }
            }
        } else {
            refreshStateUI()
        }
        /*
                  待服务:0
                  待抢单:2
                  已接单:3
                  司机出发:4  路径规划 司机 - 开始
                  到达上车地点:5
                  已上车:6
                  开始服务:7 路径
                  待支付:20
                  待评价:21
                  已完成:22*/
        NettyClient.getInstance().addOnConnectListener(this)

    }

    /**
     * Removing all three message types first leaves at most one ticker running after a state
     * change, so an old timer cannot keep overwriting tv_content.
     */
    internal fun refreshStateUI() {
        handler.removeMessages(0)
        handler.removeMessages(1)
        handler.removeMessages(2)
        // The timestamps are copied even when the view is gone, while drawing and starting a
        // ticker need the view.
        waitTime = mOrder.waitTime ?: ""
        waitTimeDriver = mOrder.waitTimeDriver ?: ""
        beginTravelTime = mOrder.beginTravelTime ?: ""
        if (view == null)
            return
        when (mOrder.state) {
            // Waiting for a car: the placeholder text is replaced within the first tick by ticker
            // 0 counting from waitTime.
            0, 2 -> {
                requireView().findViewById<TextView>(R.id.tv_content).text = "正为您寻找车辆，已等待00:00"
                requireView().findViewById<TextView>(R.id.tv_content1).gone()
                handler.sendEmptyMessage(0)
                getCancelFreeTime()
            }
            3 -> {
                requireView().findViewById<TextView>(R.id.tv_content).text = "等待司机出发前往预约地点"
                requireView().findViewById<TextView>(R.id.tv_content1).visible()
                getCancelFreeTime()
            }
            4 -> {
                requireView().findViewById<TextView>(R.id.tv_content).text = "司机已出发，距预约地点0.0公里，预计0分钟到达"
                requireView().findViewById<TextView>(R.id.tv_content1).visible()
                getCancelFreeTime()
            }
            // On arrival the wait time and fee are requested, and ticker 1 starts at once from the
            // timestamp already in mOrder until DriverWaitingTimeSubscriber replaces it.
            5 -> {
                getDriverWaitingTime()
                requireView().findViewById<TextView>(R.id.tv_content1).text = "当前取消订单需支付一定的违约金"
                requireView().findViewById<TextView>(R.id.tv_content1).visible()
                getWaitFee()
                handler.sendEmptyMessage(1)//显示已等待时间
            }
            6 -> {
                requireView().findViewById<TextView>(R.id.tv_content).text = "您已上车，等待司机出发"
                requireView().findViewById<TextView>(R.id.tv_content1).gone()
            }
            // The first route runs from the departure point to the destination, and later location
            // updates replace the start with the driver's position.
            7 -> {
                requireView().findViewById<TextView>(R.id.tv_content1).visible()
                requireView().findViewById<TextView>(R.id.tv_content).text = "已为您服务0分钟，累计行驶0公里"
                requireView().findViewById<TextView>(R.id.tv_content1).text = "距离目的地还有0.0公里，预计行驶0分钟"
                routePath(LatLonPoint(mOrder.depLat ?: 0.0, mOrder.depLon ?: 0.0))
                handler.sendEmptyMessage(2)//显示已服务时间
            }
            // Payment, review and completed states hide the top container and start no ticker.
            20, 21, 22 -> {
                requireView().findViewById<FrameLayout>(R.id.tc_top_container).invisible()
            }
            else -> {
            }
        }
    }

    private fun getOrderInfo(orderId: String) {
        val rtp = mapOf(Pair("orderId", orderId))
        Api.get().post("tc/userOrder/getOrderInfo", rtp.toRequestBody()).defaultScheduler().subscribe(OrderInfoSubscriber(true, this, this))
    }

    private fun getCancelFreeTime() {
        val orderId = mOrder.orderId ?: ""
        val rtp = mapOf(Pair("orderId", orderId))
        Api.get().post("tc/userOrder/getFreeCancelTime", rtp.toRequestBody()).defaultScheduler().subscribe(CancelFreeTimeSubscriber(false, this, this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Each case redraws tv_content and posts itself again after 1000 ms, so it ticks once a second
     * until refreshStateUI or onDestroyView removes it. Returning true marks the message as
     * handled.
     */
    override fun handleMessage(msg: Message?): Boolean {
        when (msg?.what) {
            0 -> {
                if (waitTime.isEmpty())
                    requireView().findViewById<TextView>(R.id.tv_content).text = String.format("正为您寻找车辆，已等待%02d:%02d", 0, 0)
                else {
                    // Elapsed seconds since waitTime. For 125 s the text shows 125/60 = 02 and
                    // 125%60 = 05, giving "02:05". A waitTime ahead of the device clock is clamped
                    // to 00:00.
                    var time = (System.currentTimeMillis() - waitTime.parserTime("yyyy-MM-dd HH:mm:ss")) / 1000
                    if (time < 0)
                        time = 0L
                    requireView().findViewById<TextView>(R.id.tv_content).text = String.format("正为您寻找车辆，已等待%02d:%02d", time / 60, time % 60)
                }
                handler.sendEmptyMessageDelayed(0, 1000)//显示已等待时间
            }
            1 -> {
                waitCount++
                val text = if (waitTimeDriver.isEmpty()) String.format("司机到达预约地点,已等您%02d:%02d", 0,0)
                else {
                    // Elapsed seconds from waitTimeDriver to now, split into minutes and seconds
                    // the same way as in case 0.
                    val second = waitTimeDriver.parserTime()
                    val c = Calendar.getInstance()
                    val m = (c.timeInMillis - second) / 1000
                    String.format("司机到达预约地点,已等您%02d:%02d", m / 60, m % 60)
                }
                requireView().findViewById<TextView>(R.id.tv_content).text = SpanBuilder(text).build()
                handler.sendEmptyMessageDelayed(1, 1000)
                // Every 30th tick refreshes waitMoney through getWaitFee.
                if (waitCount % 30 == 0)
                    getWaitFee()
            }
            2 -> {
                if (beginTravelTime.isEmpty())
                    requireView().findViewById<TextView>(R.id.tv_content).text = "已为您服务0分钟，累计行驶0公里"
                else {
                    val second = beginTravelTime.parserTime()
                    val c = Calendar.getInstance()
                    val m = (c.timeInMillis - second) / 1000
                    // Whole minutes from m/60 and kilometres from the metre count. For example,
                    // 200 s and 1500 m give "已为您服务3分钟，累计行驶1.5公里".
                    requireView().findViewById<TextView>(R.id.tv_content).text = String.format("已为您服务%s分钟，累计行驶%.1f公里", m / 60, mileCount / 1000)
                }
                handler.sendEmptyMessageDelayed(2, 1000)
            }
        }
        return true
    }

    private fun getDriverWaitingTime() {
        val orderId = mOrder.orderId ?: ""
        val rtp = mapOf(Pair("orderId", orderId))
        Api.get().post("tc/userOrder/getWaitTime", rtp.toRequestBody()).defaultScheduler().subscribe(DriverWaitingTimeSubscriber(false, this, this))
    }

    private fun getWaitFee() {
        val orderId = mOrder.orderId ?: ""
        val rtp = mapOf(Pair("orderId", orderId))
        Api.get().post("tc/userOrder/getWaitFee", rtp.toRequestBody()).defaultScheduler().subscribe(WaitFeeSubscriber(false, this, this))
    }

    /**
     * Searches a driving route and uses only the first path. The end point is the departure point
     * in state 4 and the destination in every other state. The first path's metres are divided by
     * 1000 and its seconds by 60, so 3200 m and 540 s show as 3.2 km and 9 minutes.
     */
    private fun routePath(startPoint: LatLonPoint) {
        val endPoint = if (mOrder.state == 4) LatLonPoint(mOrder.depLat ?: 0.0, mOrder.depLon ?: 0.0) else LatLonPoint(mOrder.destLat
                ?: 0.0, mOrder.destLon ?: 0.0)
        Api.routeSearch(context!!, startPoint, endPoint).subscribeWith(object : DisposableSubscriber<DriveRouteResult>() {
            override fun onComplete() {
            }

            override fun onNext(t: DriveRouteResult?) {
                val paths = t?.paths
                if (paths?.isNotEmpty() == true) {
                    val path = paths[0]

                    when (mOrder.state) {
                        4 -> {
                            val distance = path.distance
                            val duration = path.duration
                            // In state 4 the driver's distance to the pickup point goes into
                            // tv_content, and every other state writes the remaining trip into
                            // tv_content1.
                            requireView().findViewById<TextView>(R.id.tv_content).text = String.format("司机已出发，距预约地点%.1f公里，预计%d分钟到达", distance / 1000, duration / 60)

                        }
                        else -> {
                            val distance = path.distance
                            val duration = path.duration
                            requireView().findViewById<TextView>(R.id.tv_content1).text = String.format("距离目的地还有%.1f公里，预计行驶%d分钟", distance / 1000, duration / 60)
                        }
                    }
                    // The route overlay is drawn only when the parent is one of these two fragment
                    // types, and any other parent gets only the texts.
                    when (val p = parentFragment) {
                        is TCTripDetailFragment -> p.drawDriveOverlay(path, startPoint, endPoint)
                        is MainFragment -> p.drawDriveOverlay(path, startPoint, endPoint)
                    }
                }
            }


            override fun onError(t: Throwable?) {
                t?.printStackTrace()
            }
        }).bind(this)
    }

    /**
     * Each trip event sets the state locally instead of refetching, and refreshStateUI redraws and
     * restarts the matching ticker.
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
        // Stamps the local arrival time so ticker 1 counts from 00:00 straight away, and resets
        // the fee counters for the new wait.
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
        // Local start time for ticker 2 until the order is refetched.
        mOrder.beginTravelTime = System.currentTimeMillis().toTime("yyyy-MM-dd HH:mm:ss")
        refreshStateUI()
    }

    override fun orderCanceled(orderId: String, code: Int) {

    }

    override fun finishTrip(orderId: String) {

    }

    /**
     * Missing lat or lon fall back to 0.0. Route updates run only in states 4, 6 and 7, while the
     * driver marker is moved for every state.
     */
    override fun onDriverLocationChange(json: JSONObject) {
        val lat = json.optDouble("lat", 0.0)
        val lon = json.optDouble("lon", 0.0)
        when (mOrder.state) {
            7 -> {
                routePath(LatLonPoint(lat, lon))
                // Stored after the route request and shown on ticker 2's next tick.
                mileCount = json.optDouble("addUpMeter", 0.0)
            }
            4, 6 -> {
                routePath(LatLonPoint(lat, lon))
            }
        }
        when (val p = parentFragment) {
            is TCTripDetailFragment -> p.drawDriverLocation(LatLng(lat, lon))
            is MainFragment -> p.drawDriverLocation(LatLng(lat, lon))
        }
    }

    /**
     * Stops the tickers, since each tick calls requireView, which throws once the view is
     * destroyed.
     */
    override fun onDestroyView() {
        handler.removeMessages(0)
        handler.removeMessages(1)
        handler.removeMessages(2)
        super.onDestroyView()
    }

    /**
     * After every reconnect, an order with an id is fetched again and its state is redrawn from
     * the server's copy.
     */
    override fun onConnectStateChanged(state: State?) {
        if (state == State.CONNECTED) {
            mOrder.orderId?.run {
                getOrderInfo(this)
            }
        }
    }

    /**
     * Undoes the registrations made in onFirstVisibleToUser.
     */
    override fun onDestroy() {
        super.onDestroy()
        NettyClient.getInstance().removeOnConnectListener(this)
        (activity?.application as? CApplication)?.let {
            it.removeTripListener(this)
            it.removeDriverLocationListener(this)
        }
    }
}
