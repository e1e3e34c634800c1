/*
 * Shows the passenger's trip status panel for one order, with text that changes by `mOrder.state`.
 * `refreshStateUI` drives it: the order comes from arguments, a server fetch or listener
 * callbacks. One-second timers run through the Handler's `handleMessage` loop, and server calls
 * supply the free-cancel deadline and driver waiting data. Driving routes are planned off the main
 * thread with AMap `RouteSearch`. Driver location updates replan the route in states 4 and 7 and
 * go to the parent fragment for drawing. The fragment registers with `CApplication` as a trip and
 * driver-location listener when first visible and unregisters in `onDestroy`.
 */
package com.lantenex.jxyc.ui.special_line.fragments

import android.content.Intent
import android.os.Handler
import android.os.Message
import android.widget.TextView
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.mainScheduler
import cn.kt.baselib.utils.optString
import cn.kt.baselib.utils.parserTime
import cn.kt.baselib.utils.toTime
import cn.kt.baselib.utils.visible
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
import org.json.JSONObject
import java.util.Calendar

/**
 * Implements `Handler.Callback` so its own `handleMessage` runs the per-second tickers posted by
 * `handler`.
 */
class SLTripBottomFragment : BaseFragment(),
    Handler.Callback,
    TripListener,
    DriverLocationListener {

    /**
     * Replaced whole from arguments or `getOrderInfo`, while the trip callbacks below change its
     * state and timestamps in place before refreshing.
     */
    @JvmField
    var mOrder: Order = Order()
    /**
     * `Handler(this)` binds to the Looper of the thread that first reads this lazy property.
     */
    private val handler: Handler by lazy { Handler(this) }
    /**
     * Filled only by `getDriverWaitingTime`, so the state-5 text shows an empty minute count until
     * that response arrives.
     */
    private var freeWaitMinutes = ""//免费等待时长
    /**
     * `refreshStateUI` copies this and the next two fields from `mOrder`. An empty value makes the
     * matching ticker show zero.
     */
    private var waitTime = ""//开始等待时间
    private var waitTimeDriver = ""//司机开始等待时间
    private var beginTravelTime = ""//行程开始时间
    /**
     * Cumulative metres from location updates in state 7, divided by 1000 for the kilometre
     * display.
     */
    private var mileCount: Double = 0.0//行驶里程

    override fun contentViewId(): Int {
        return R.layout.fragment_trip_bottom
    }

    /**
     * Listeners are added before the order is known, so callbacks can arrive while `mOrder` is
     * still the default `Order()`.
     */
    override fun onFirstVisibleToUser() {
        if (activity?.application is CApplication) {
            (activity?.application as CApplication).addTripListener(this)
            (activity?.application as CApplication).addDriverLocationListener(this)
        }
        val bundle = arguments
        mOrder = if (bundle != null && bundle.containsKey("data")) {
            bundle.getSerializable("data") as Order
        } else Order()

        // With no order id, the order is fetched by the "id" argument and its success calls
        // `refreshStateUI`. With neither argument, nothing is shown.
        if (mOrder.orderId.isNullOrEmpty()) {
            if (bundle != null && bundle.containsKey("id")) {
                val orderId = bundle.getString("id").orEmpty()
                getOrderInfo(orderId)
            }
        } else
            refreshStateUI()
    }


    fun refreshStateUI() {
        // Removing all three ticker messages first means a state change never leaves an old ticker
        // running beside a new one.
        handler.removeMessages(0)
        handler.removeMessages(1)
        handler.removeMessages(2)
        waitTime = mOrder.waitTime.orEmpty()
        waitTimeDriver = mOrder.waitTimeDriver.orEmpty()
        beginTravelTime = mOrder.beginTravelTime.orEmpty()
        // Timestamps are copied even without a view, but no ticker restarts then.
        if (view == null) return
        // States not listed here, such as 1, leave the previous text and start no ticker.
        when (mOrder.state) {
            0, 2 -> {
                tv_content.text = "正为您寻找车辆，已等待00:00"
                tv_content1.gone()
                // Starts the self-rescheduling "searching for a car" ticker.
                handler.sendEmptyMessage(0)
                getCancelFreeTime()
            }
            3 -> {
                tv_content.text = "等待司机出发前往预约地点"
                tv_content1.visible()
                getCancelFreeTime()
            }
            4 -> {
                tv_content.text = "司机已出发，距预约地点0.0公里，预计0分钟到达"
                tv_content1.visible()
                getCancelFreeTime()
            }
            5 -> {
                // The ticker starts at once using `mOrder.waitTimeDriver`. The asynchronous
                // response later overwrites the minutes and start time it reads.
                getDriverWaitingTime()
                tv_content1.text = "当前取消订单需支付一定的违约金"
                tv_content1.visible()
                handler.sendEmptyMessage(1)
            }
            6 -> {
                tv_content.text = "您已上车，等待司机出发"
                tv_content1.gone()
            }
            7 -> {
                tv_content.text = "已为您服务0分钟，累计行驶0公里"
                tv_content1.text = "距离目的地还有0.0公里，预计行驶0分钟"
                tv_content1.visible()
                // Starts from the departure point. Since the state is not 4, `routePath` aims at
                // the destination. Null coordinates become 0.0.
                routePath(LatLonPoint(mOrder.depLat ?: 0.0, mOrder.depLon ?: 0.0))
                handler.sendEmptyMessage(2)
            }
        }
    }

    private fun getOrderInfo(orderId: String) {
        Api.get().post("sb/userOrder/getOrderInfo", mapOf("orderId" to orderId).toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<Order>(this) {
                override fun onSuccess(data: Order?, message: String?) {
                    if (data != null) {
                        mOrder = data
                        refreshStateUI()
                    }
                }

                // Unlike the other requests here, failures of this fetch may show a toast.
                override fun showToast() = true

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    /**
     * ## 获取当前免费取消时间
     */
    private fun getCancelFreeTime() {
        // Asks the server for the free-cancellation deadline and shows it in `tv_content1` for
        // states 0 to 4.
        Api.get()
            .post("sb/userOrder/getFreeCancelTime", mapOf("orderId" to (mOrder.orderId.orEmpty())).toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<String>(this) {
                override fun showToast(): Boolean {
                    return false
                }

                override fun onSuccess(data: String?, message: String?) {
                    // A null result keeps whatever `tv_content1` already showed.
                    if (data != null)
                        tv_content1.text = "${data.parseCNTime()} 前可免责取消订单"
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * ## 每秒刷新计时：0 寻找车辆，1 司机等待，2 行程中
     */
    override fun handleMessage(msg: Message?): Boolean {
        // Each branch re-posts its own message after 1000 ms, so it loops until `refreshStateUI`
        // or `onDestroyView` removes it.
        when (msg?.what) {
            0 -> {
                if (waitTime.isEmpty()) {
                    tv_content.text = String.format("正为您寻找车辆，已等待%02d:%02d", 0, 0)
                } else {
                    // Elapsed seconds since the search began; for example, 125 s gives 125/60=2
                    // and 125%60=5, shown as 02:05.
                    val time: Long = ((System.currentTimeMillis() - waitTime.parserTime("yyyy-MM-dd HH:mm:ss")) / 1000)
                    tv_content.text = String.format("正为您寻找车辆，已等待%02d:%02d", time / 60, time % 60)
                }
                handler.sendEmptyMessageDelayed(0, 1000)
            }
            1 -> {
                if (waitTimeDriver.isEmpty()) {
                    tv_content.text =
                        String.format("司机到达预约地点,只会等待您%s分钟,已等您%02d:%02d", "0", 0, 0)
                } else {
                    // `Calendar` time in milliseconds, so this is the same elapsed-seconds sum as
                    // the other tickers.
                    val time: Long = ((Calendar.getInstance().timeInMillis - waitTimeDriver.parserTime()) / 1000)
                    tv_content.text =
                        String.format(
                            "司机到达预约地点,只会等待您%s分钟,已等您%02d:%02d",
                            freeWaitMinutes,
                            time / 60,
                            time % 60
                        )
                }
                handler.sendEmptyMessageDelayed(1, 1000)
            }
            2 -> {
                if (beginTravelTime.isEmpty()) {
                    tv_content.text = "已为您服务0分钟，累计行驶0公里"
                } else {
                    // Only whole minutes are shown; for example, 190 s gives 3, and a `mileCount`
                    // of 2300 shows as 2.3 km.
                    val time: Long = ((System.currentTimeMillis() - beginTravelTime.parserTime()) / 1000)

                    tv_content.text =
                        String.format("已为您服务%s分钟，累计行驶%.1f公里", time / 60, (mileCount / 1000.0))
                }
                handler.sendEmptyMessageDelayed(2, 1000)
            }
        }
        // Returning true tells the Handler every message is handled here.
        return true
    }

    /**
     * Fetches the driver's free waiting minutes and wait start time for state 5.
     */
    private fun getDriverWaitingTime() {
        Api.get()
            .post("sb/userOrder/getWaitTime", mapOf("orderId" to (mOrder.orderId.orEmpty())).toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun showToast(): Boolean {
                    return false
                }

                override fun onSuccess(data: JsonObject?, message: String?) {
                    if (data != null) {
                        // Only fields are updated, and the running state-5 ticker picks them up on
                        // its next tick.
                        freeWaitMinutes = data.optString("freeWaitMinutes")
                        waitTimeDriver = data.optString("waitTime")
                    }
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    /**
     * ## 根据起点终点规划路径
     */
    private fun routePath(startPoint: LatLonPoint) {
        val routeSearch = RouteSearch(context)
        // In state 4 the driver is heading to pickup, so the target is the departure point;
        // otherwise it is the destination.
        val endPoint = if (mOrder.state == 4) LatLonPoint(
            mOrder.depLat ?: 0.0,
            mOrder.depLon ?: 0.0
        ) else LatLonPoint(
            mOrder.destLat ?: 0.0,
            mOrder.destLon ?: 0.0
        )//终点
        val fromAndTo = RouteSearch.FromAndTo(startPoint, endPoint)
        // Driving mode 0 with no pass-by points or avoid areas.
        val query =
            RouteSearch.DriveRouteQuery(fromAndTo, 0, null, null, "")
        object : DisposableSubscriber<DriveRouteResult>() {
            override fun onNext(t: DriveRouteResult?) {
                // Only the first suggested path is used, and an empty result changes nothing.
                if (t?.paths != null && t.paths?.isNotEmpty() == true) {
                    val path = t.paths[0]
                    val time = path.duration
                    val distance = path.distance
                    // For example, a distance of 2500 m and a duration of 600 s show 2.5 km and 10
                    // minutes.
                    if (mOrder.state != 4) {
                        tv_content1.text =
                            String.format("距离目的地还有%.1f公里，预计行驶%d分钟", distance / 1000f, (time / 60))
                    } else {
                        tv_content.text = String.format(
                            "司机已出发，距预约地点%.1f公里，预计%d分钟到达", distance / 1000f, (time / 60)
                        )
                    }
                    // Only these two parent types draw the route; any other parent gets no
                    // overlay.
                    val fragment = parentFragment
                    when (fragment) {
                        is SLTripDetailFragment -> {
                            fragment.drawDriveOverlay(path, startPoint, endPoint)
                        }
                        is MainFragment -> {
                            fragment.drawDriveOverlay(path, startPoint, endPoint)
                        }
                    }
                }
            }

            // Failures are only printed, so the text keeps its last values.
            override fun onError(t: Throwable?) {
                t?.printStackTrace()
            }

            override fun onComplete() {

            }
        }.apply {
            // `calculateDriveRoute` is a blocking call, so it runs on the io scheduler. A null
            // result becomes `ApiException(-1)`, and the result is delivered on the main thread.
            Flowable.just(query)
                .ioScheduler()
                .flatMap {
                    try {
                        val result = routeSearch.calculateDriveRoute(query)
                        if (result != null)
                            Flowable.just(result)
                        else
                            Flowable.error(ApiException(-1, "路径规划出错"))
                    } catch (e: Exception) {
                        Flowable.error(e)
                    }
                }
                .mainScheduler()
                .subscribe(this)
            bind(this@SLTripBottomFragment)
        }
    }

    /**
     * ## 司机接单
     */
    override fun onDriverResponse(orderId: String) {
        // Callbacks change the state locally and do not refetch the order from the server.
        mOrder.state = 3
        refreshStateUI()
    }

    /**
     * ## 司机出发
     */
    override fun onGoStartAddress(orderId: String) {
        mOrder.state = 4
        refreshStateUI()
    }

    /**
     * ## 司机到达起点
     */
    override fun onArriveStartAddress(orderId: String) {
        mOrder.state = 5
        // Stamps arrival locally in the same pattern `handleMessage` parses, so the waiting ticker
        // counts from now.
        mOrder.waitTimeDriver = System.currentTimeMillis().toTime("yyyy-MM-dd HH:mm:ss")
        refreshStateUI()

    }

    /**
     * ## 乘客上车
     */
    override fun passengerInCar(orderId: String) {
        mOrder.state = 6
        refreshStateUI()
    }

    /**
     * ## 行程开始
     */
    override fun startTrip(orderId: String) {
        mOrder.state = 7
        // The service-time ticker counts from this locally stamped start time.
        mOrder.beginTravelTime = System.currentTimeMillis().toTime("yyyy-MM-dd HH:mm:ss")
        refreshStateUI()
    }

    /**
     * ## 行程结束
     */
    override fun finishTrip(orderId: String) {

    }

    /**
     * ## 订单被取消
     */
    override fun orderCanceled(orderId: String, code: Int) {

    }

    /**
     * ## 监听司机位置变化，当行程状态为司机出发以及行程中时，重新规划路径
     */
    override fun onDriverLocationChange(json: JSONObject) {
        val lat = json.optDouble("lat")
        val lon = json.optDouble("lon")
        when (mOrder.state) {
            4 -> {
                routePath(LatLonPoint(lat, lon))
            }
            7 -> {
                routePath(LatLonPoint(lat, lon))
                // Cumulative metres from the update, with 0.0 when the key is absent.
                mileCount = json.optDouble("addUpMeter", 0.0)
                // A NaN value is reset so the display never shows NaN.
                if (mileCount.isNaN())
                    mileCount = 0.0
            }
        }
        // The driver marker is drawn in every state, not only when a route is replanned.
        when (val fragment = parentFragment) {
            is SLTripDetailFragment -> {
                fragment.drawDriverLocation(LatLng(lat, lon))
            }
            is MainFragment -> {
                fragment.drawDriverLocation(LatLng(lat, lon))
            }
        }
    }

    override fun onDestroyView() {
        // Tickers write to views, so they must stop before the view is destroyed.
        handler.removeMessages(0)
        handler.removeMessages(1)
        handler.removeMessages(2)
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the registration made in `onFirstVisibleToUser`.
        if (activity?.application is CApplication) {
            (activity?.application as CApplication).removeTripListener(this)
            (activity?.application as CApplication).removeDriverLocationListener(this)
        }
    }
}
