/*
 * Shows the detail screen for one ride order and keeps it in step with the order's numeric state.
 * The order arrives as a serialized intent extra. Every later change to it (server reload, trip
 * push events, payment or cancel results) is followed by changeFragment and/or refreshUI.
 * changeFragment picks the map, finished or cancel fragments, and refreshUI resets the views and
 * then shows the ones that fit the state. onCreate registers the screen with NettyClient and with
 * the CApplication trip and chat listeners, and onDestroy removes it. A socket reconnect reloads
 * the order from the server.
 */
package com.lantenex.jxyc.ui.express_car

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.ScrollView

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.callPhone
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.log
import cn.kt.baselib.utils.optString
import cn.kt.baselib.utils.visible
import cn.velviren.netty.NettyClient
import cn.velviren.netty.OnConnectListener
import cn.velviren.netty.State

import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.application.CApplication
import com.lantenex.jxyc.application.MessageListener
import com.lantenex.jxyc.dialogs.ConfirmDialog
import com.lantenex.jxyc.fragments.RoadMapFragment
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.AlarmCallActivity
import com.lantenex.jxyc.ui.RongChatActivity
import com.lantenex.jxyc.ui.common.dialog.SelectPayDialog
import com.lantenex.jxyc.ui.common.dialog.ShareTripDialog
import com.lantenex.jxyc.ui.common.listener.TripListener
import com.lantenex.jxyc.ui.express_car.fragments.TripCancelBottomFragment
import com.lantenex.jxyc.ui.express_car.fragments.TripDetailFragment
import com.lantenex.jxyc.ui.express_car.fragments.TripFinishedFragment
import com.lantenex.jxyc.ui.user.EmptyEmergencyContactActivity
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message

import kotlinx.android.synthetic.main.activity_order_detail.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments
import org.jetbrains.anko.toast

/**
 * Subclasses change the endpoint prefix, share/alarm/road-map ids and the fragment and activity
 * classes through the open members below, while the state handling stays shared.
 */
open class OrderDetailActivity : TitleActivity(), TripListener, OnConnectListener, MessageListener {

    /**
     * Replaced wholesale by getOrderDetail and mutated in place by the trip events. Click lambdas
     * read this field when tapped, so they always see the current order.
     */
    var order = Order()
    /**
     * Assigned only by showMapFragment, so hideMapFragment has nothing to remove until a map
     * fragment has been created.
     */
    protected var mapFragment: BaseFragment? = null
    /**
     * Set from the emergency-contact list response; once true, later payment successes skip that
     * lookup.
     */
    var hasSetContact = false

    /**
     * 快车的接口前缀、分享类型、模块id（报警、评价）、轨迹类型和页面；专车订单详情 SPOrderDetailActivity 继承本页并替换
     */
    open val module = "ec"
    protected open val shareType = 0
    open val moduleId = 2
    protected open val roadMapType = 3
    /**
     * Opened with request code 2, which onActivityResult does not act on, so returning from it
     * triggers no reload.
     */
    protected open val complaintActivity: Class<out Activity> = ComplaintActivity::class.java
    open val priceDetailActivity: Class<out Activity> = OrderPriceDetailActivity::class.java

    protected open fun newMapFragment(): BaseFragment = TripDetailFragment()

    protected open fun newCancelFragment(): BaseFragment = TripCancelBottomFragment()

    /**
     * getCancelInfo passes true when the imputed cancel fee is above zero, so a charged cancel and
     * a free cancel open different screens.
     */
    protected open fun cancelActivity(paid: Boolean): Class<out Activity> =
            if (paid) CancelOrder2Activity::class.java else CancelOrder1Activity::class.java

    /**
     * The safe cast makes this a no-op when the current map fragment is any other type.
     */
    protected open fun onTapLocate() {
        (mapFragment as? TripDetailFragment)?.onTapLocate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)
        tv_right.setTextColor(resources.getColor(R.color.colorAccent))
        tv_right.setTextColor(Color.parseColor("#FF7D41"))
        // Once registered, each CONNECTED state reaches onConnectStateChanged and reloads the
        // order.
        NettyClient.getInstance().addOnConnectListener(this)
        tv_right.setOnClickListener {
            // The same button means complaint in states 8, 9, 15, 20, 21 and 22, and cancel in
            // every other state. A complaint needs a driver id; without one the tap does nothing.
            if (order.state in listOf(8, 9, 15, 20, 21, 22)) {
                if (!order.driverId.isNullOrEmpty()) {
                    startActivityForResult(Intent(this, complaintActivity).putExtra("id", order.orderId ?: "").putExtra("driverId", order.driverId ?: ""), 2)
                }
            } else {
                getCancelInfo()
            }
        }
        // The cast throws if the extra is missing or is not an Order, so callers must always pass
        // "data".
        order = intent.getSerializableExtra("data") as Order
        // An empty click listener makes the view clickable, so taps on these panels are consumed
        // rather than reaching views beneath them.
        ll.setOnClickListener { }
        fl_top.setOnClickListener { }
        tv_panel.setOnClickListener {
            // Toggles the top panel and flips the arrow icon to match the new visibility.
            val visible = if (fl_top.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            fl_top.visibility = visible
            tv_panel.setImageResource(if (visible == View.VISIBLE) R.mipmap.arrow_up_black else R.mipmap.arrow_down_black)
        }
        tv_my_location.setOnClickListener {
            onTapLocate()
        }
        tv_trip_alarm.setOnClickListener {
            alarmCall()
        }
        tv_trip_share.setOnClickListener {
            val dialog = ShareTripDialog()
            dialog.withArguments("id" to order.orderId, "data" to order, "type" to shareType)
            dialog.show(supportFragmentManager, "std")
        }
        tv_chat.setOnClickListener {
            // Chat uses the driver's easemobId as the conversation target; with no id the tap is
            // ignored.
            val chatId = order.driverInfo?.easemobId ?: ""
            if (chatId.isEmpty()) return@setOnClickListener
            val title = order.driverInfo?.driverName + "·" + order.driverInfo?.vehicleNo
            RongChatActivity.startChat(this@OrderDetailActivity, chatId, title, 0)
        }
        tv_call_phone.setOnClickListener {
            // The secret number is preferred. Otherwise the driver phone is dialled, prefixed with
            // "+" and the area code when one exists, e.g. areaNo "44" and phone "2070000000" give
            // "+442070000000".
            val secretPhone = order.secretPhone
            if (secretPhone.isNullOrEmpty()) {
                val phone = order.driverInfo?.phone ?: ""
                if (phone.isEmpty()) return@setOnClickListener
                val areaNo = order.driverInfo?.areaNo
                if (areaNo.isNullOrEmpty()) callPhone(phone)
                else callPhone("+$areaNo$phone")
            } else {
                callPhone(secretPhone)
            }
        }
        // Trip and chat callbacks are only wired when the application is a CApplication.
        val app = application
        if (app is CApplication) {
            app.addTripListener(this)
            app.addRongMsgListener(this)
        }
        // Fragments are placed before refreshUI sizes the scroll view and sets the views for the
        // same state.
        changeFragment()
        refreshUI()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the unread badge on each return to the screen, e.g. after leaving the chat.
        refreshChatCount()
    }

    /**
     * refresh ui by order state
     */
    fun refreshUI() {
        // 默认隐藏分享,报警
        tv_trip_alarm.gone()
        tv_trip_share.gone()
        // 默认显示我的位置
        tv_my_location.visible()
        // 隐藏司机信息
        rl_driver_info.gone()
        tv_right.invisible()
        // 隐藏等待司机信息
        rl_wait_driver.gone()
        // After this reset block the driver panel ends up visible by default. Only the states 0–2
        // branch and the driverless canceled branch hide it again, so repeated calls never keep
        // views from a previous state.
        rl_driver_info.visible()
        tv_no_driver.gone()
        tv_panel.visible()

        Log.d("Order", "快车订单详情,订单状态 = ${order.state}")
        // Done before the state branches so the scroll view height matches whichever fragment
        // changeFragment placed.
        checkScrollViewPosition()
        when (order.state) {
            // The my-location button is hidden for states 8, 9 and 15 on top of the per-state
            // settings below.
            8, 9, 15 -> tv_my_location.gone()
        }
        when (order.state) {
            // States 0, 1 and 2 share this branch: 1 opens the pay dialog, while 0 and 2 show the
            // waiting-for-driver panel and the cancel button.
            0, 1, 2 -> {
                if (order.state == 1) {
                    // 待支付,隐藏司机信息
                    title = "待支付"
                    rl_driver_info.gone()
                    // The dialog opens on each refreshUI while the state is 1; a successful
                    // payment moves the state to 2.
                    showPayDialog()
                } else {
                    // 等待应答,隐藏司机信息
                    tv_right.text = "取消订单"
                    tv_right.visible()
                    rl_wait_driver.visible()
                    // First shows the deadline from ridingTimeLate; getDriverWaitingTime later
                    // overwrites it with the server's beginTravelTime.
                    val time = order.parseTime(order.ridingTimeLate)
                    tv_last_time.text = "接单后最迟($time)出发"
                    rl_driver_info.gone()
                    ll_contact.gone()
                    // 获取司机应答时间
                    getDriverWaitingTime()
                    title = "等待应答"
                }
            }
            // States 3, 4 and 5 show alarm, share and contact and offer cancel; states 6 and 7
            // keep alarm, share and contact but hide tv_right.
            3 -> { // 应答 等待接驾
                tv_trip_alarm.visible()
                tv_trip_share.visible()
                tv_right.text = "取消订单"
                ll_contact.visible()
                tv_right.visible()
                title = "等待接驾"
            }
            4 -> { // 去接驾
                tv_trip_alarm.visible()
                tv_trip_share.visible()
                tv_right.text = "取消订单"
                ll_contact.visible()
                tv_right.visible()
                title = "等待接驾"
            }
            5 -> { // 待乘客上车
                tv_trip_alarm.visible()
                tv_trip_share.visible()
                tv_right.text = "取消订单"
                ll_contact.visible()
                tv_right.visible()
                title = "等待上车"
            }
            6 -> { // 乘客已上车
                tv_trip_alarm.visible()
                tv_trip_share.visible()
                ll_contact.visible()
                tv_right.invisible()
                title = "已上车"
            }
            7 -> { // 已开始服务（行程中）
                tv_trip_alarm.visible()
                tv_trip_share.visible()
                ll_contact.visible()
                tv_right.invisible()
                title = "行程中"
            }
            // States 8 and 9 hide the price and contact controls and turn tv_right into the
            // complaint button.
            8, 9 -> {
                tv_price.gone()
                title = "订单详情"
                tv_right.text = "投诉"
                tv_right.visible()
                tv_chat.gone()
                tv_call_phone.gone()
                ll_contact.gone()
            }
            // For these states the driver panel stays only when driverInfo exists; otherwise the
            // no-driver text replaces it and no complaint button is offered.
            20, 21, 22, 15 -> {
                title = "订单详情"
                tv_panel.gone()
                if (order.driverInfo != null) {
                    tv_chat.gone()
                    tv_call_phone.gone()
                    ll_contact.gone()
                    tv_right.visible()
                    tv_right.text = "投诉"
                } else {
                    tv_right.invisible()
                    rl_driver_info.gone()
                    tv_no_driver.visible()
                    tv_chat.gone()
                    tv_call_phone.gone()
                    ll_contact.gone()
                }
            }
        }
        // Runs after the state branches, so driver fields are filled whenever driverInfo exists,
        // even where the panel is hidden.
        refreshDriverInfo()
        tv_time.text = "${order.parseTime()} ${order.serviceName}"
        tv_start_address.text = order.depAddress
        tv_end_address.text = order.destAddress
        // The last character of the price string gets colour color_33 and size 14. For example, if
        // format() gives "12.50", the string "12.50元" has length 6 and the span covers index 5 to
        // 6.
        val money = order.money.format() + "元"
        tv_price.text = SpanBuilder(money)
                .color(this, money.length - 1, money.length, R.color.color_33)
                .size(money.length - 1, money.length, 14)
                .build()

        // The remark row shows only when mark is non-empty.
        if (order.mark.isNullOrEmpty()) {
            tv_remark.gone()
        } else {
            tv_remark.visible()
            tv_remark.text = order.mark
        }
    }

    private fun refreshDriverInfo() {
        // The block runs only for a non-null driverInfo, and it also refreshes the unread badge.
        order.driverInfo?.run {
            refreshChatCount()
            headView.setImageURI(order.driverInfo?.avatar)
            val name = order.driverInfo?.vehicleNo ?: ""
            val carInfo = "${order.driverInfo?.vehicleColor}·${order.driverInfo?.brand}${order.driverInfo?.model}"
            val driverName = order.driverInfo?.driverName
            // The score is rounded to one decimal, e.g. 4.86 becomes "4.9", followed by the order
            // count.
            val service = String.format("%.1f", order.driverInfo?.avgServiceScore) + "  ${order.driverInfo?.orderCount}单"
            tv_name.text = name
            tv_car_info.text = carInfo
            tv_driver_name.text = driverName
            tv_service_info.text = service
        }
    }

    /**
     * The bottom fragment goes into bottom_frame and the map or road map into fl_container. States
     * 8 and 15 show the finished fragment and remove the map. States 20–22 show the cancel
     * fragment plus a fresh map. State 9 shows the finished fragment and a road map only once
     * userEvaluation exists. Every other state shows the live map.
     */
    fun changeFragment() {
        when (order.state) {
            8, 15 -> {
                val fragment = TripFinishedFragment()
                fragment.withArguments("data" to order)
                fragment.userVisibleHint = true
                // commitAllowingStateLoss lets the transaction commit even after
                // onSaveInstanceState, e.g. when a network callback arrives late.
                supportFragmentManager.beginTransaction()
                        .replace(R.id.bottom_frame, fragment, "bottom")
                        .commitAllowingStateLoss()
                hideMapFragment()
            }
            20, 21, 22 -> { // 取消订单
                val fragment = newCancelFragment()
                fragment.withArguments("data" to order)
                fragment.userVisibleHint = true
                supportFragmentManager.beginTransaction()
                        .replace(R.id.bottom_frame, fragment, "bottom")
                        .commitAllowingStateLoss()
                showMapFragment()
            }
            9 -> {
                val fragment = TripFinishedFragment()
                fragment.withArguments("data" to order)
                fragment.userVisibleHint = true
                supportFragmentManager.beginTransaction()
                        .replace(R.id.bottom_frame, fragment, "bottom")
                        .commitAllowingStateLoss()
                // Without an evaluation nothing new goes into fl_container, so whatever it held
                // stays; checkScrollViewPosition gives the scroll view full height for this same
                // case.
                if (order.userEvaluation != null) {
                    showRoadMapFragment()
                }
            }
            else -> { // 地图
                showMapFragment()
            }
        }
    }

    private fun showRoadMapFragment() {
        // A missing order id is passed as an empty string.
        val fragment = RoadMapFragment.create(roadMapType, order.orderId ?: "")
        fragment.userVisibleHint = true
        supportFragmentManager.beginTransaction()
                .replace(R.id.fl_container, fragment, "content")
                .commitAllowingStateLoss()
    }

    private fun showMapFragment() {
        // A new instance is made on each call, and it replaces whatever fl_container holds under
        // the tag "content".
        mapFragment = newMapFragment()
        mapFragment?.withArguments("data" to order)
        mapFragment?.userVisibleHint = true
        val fragment = mapFragment
        fragment?.let {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.fl_container, it, "content")
                    .commitAllowingStateLoss()
        }
    }

    /**
     * Removes only the fragment tracked in mapFragment, not a road map placed by
     * showRoadMapFragment.
     */
    private fun hideMapFragment() {
        mapFragment?.let {
            supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
    }

    private fun checkScrollViewPosition() {
        val scrollView = findViewById<ScrollView>(R.id.scroll_view)
        // The cast requires scroll_view's parent to be a RelativeLayout; any other parent throws
        // ClassCastException.
        val params = scrollView.layoutParams as RelativeLayout.LayoutParams
        when (order.state) {
            // Full height with an 8dp top margin is used in the cases where changeFragment puts no
            // map or road map above the details (8, 15, and 9 without evaluation); all other
            // states wrap content.
            8, 15 -> {
                params.height = ViewGroup.LayoutParams.MATCH_PARENT
                params.topMargin = dip(8)
            }
            9 -> {
                if (order.userEvaluation == null) {
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT
                    params.topMargin = dip(8)
                } else {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }
            else -> {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
        // Reassigning the params makes the view apply the new height and margin.
        scrollView.layoutParams = params
    }

    /**
     * 报警电话
     */
    private fun alarmCall() {
        // The module id (2 express) and the order id are passed to the alarm call screen.
        startActivity(Intent(this, AlarmCallActivity::class.java).putExtra("Mode", moduleId).putExtra("OrderId", order.orderId ?: ""))
    }

    /**
     * 获取订单详情
     */
    private fun getOrderDetail() {
        // Posts the order id to the module-prefixed path, e.g. "ec/userOrder/getOrderInfo" for
        // module "ec". On success it replaces the order and reruns changeFragment and refreshUI;
        // null data leaves the current order as it is.
        Api.get()
                .post("$module/userOrder/getOrderInfo", mapOf("orderId" to (order.orderId ?: "")).toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<Order>(this) {
                    override fun onSuccess(data: Order?, message: String?) {
                        val result = data as? Order
                        result?.run {
                            order = result
                            changeFragment()
                            refreshUI()
                        }
                    }

                    override fun showToast() = true
                })
    }

    /**
     * 获取司机等待应答时间
     */
    private fun getDriverWaitingTime() {
        // Replaces the deadline text set in refreshUI with the server's beginTravelTime; errors
        // are not toasted here.
        Api.get()
                .post("$module/userOrder/getWaitTime", mapOf("orderId" to (order.orderId ?: "")).toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun onSuccess(data: JsonObject?, message: String?) {
                        val json = data as? JsonObject
                        if (null != json) {
                            val time = json.optString("beginTravelTime")
                            val sdf = order.parseTime(time)
                            tv_last_time.text = "接单后最迟($sdf)出发"
                        }
                    }

                    override fun showToast() = false
                })
    }

    /**
     * 获取取消时间/费用
     */
    private fun getCancelInfo() {
        // A non-cancelable progress dialog is shown while the cancel fee is computed.
        showDialog(canCancel = false)
        Api.get()
                .post("$module/userOrder/imputedCancelMoney", mapOf("orderId" to (order.orderId
                        ?: ""), "isCancelDriver" to "0").toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<Double>(this) {
                    override fun onSuccess(data: Double?, message: String?) {
                        val result = data as? Double
                        result?.run {
                            val dialog = ConfirmDialog()
                            // A positive fee is shown with the amount highlighted. The prefix
                            // before "￥" is 10 characters, so for money "5.00" the span runs from
                            // 10 to 15 and covers "￥5.00".
                            if (result > 0) {
                                val money = result.format()
                                val str = "当前取消订单需要收取￥$money" + "作为服务费，您确定要取消该订单吗？"
                                val content = SpanBuilder(str)
                                        .color(this@OrderDetailActivity, 10, money.length + 11, R.color.deep_red)
                                        .build()
                                dialog.withArguments("msg" to content, "left" to "不取消了", "right" to "确定取消")
                            } else {
                                // With no fee, state 2 gets the still-matching wording and every
                                // other state the plain confirmation.
                                val hint = if (order.state != 2) "您确定要取消订单吗？"
                                else "平台正在为您匹配优质司机，您确认要取消吗?"
                                dialog.withArguments("msg" to hint, "left" to "不取消了", "right" to "确定取消")
                            }
                            dialog.setDialogListener { flag, _ ->
                                if (flag == 1) {
                                    // Only flag 1, the confirm button, opens the cancel screen. It
                                    // uses request code 0, so a RESULT_OK return reloads the
                                    // order.
                                    startActivityForResult(Intent(this@OrderDetailActivity, cancelActivity(result > 0)).putExtra("id", order.orderId), 0)
                                }
                            }
                            dialog.show(supportFragmentManager, "cd")
                        }
                    }

                    override fun showToast() = true
                })
    }

    /**
     * 显示支付弹窗
     */
    private fun showPayDialog() {
        val dialog = SelectPayDialog()
        // Flag 1 marks the order as paid locally (state 2), refreshes and checks emergency
        // contacts. Flag -1 toasts and closes the screen. Other flags do nothing.
        dialog.withArguments("money" to order.money, "orderNo" to order.orderNo)
        dialog.setDialogListener { flag, data ->
            when (flag) {
                1 -> {
                    order.state = 2
                    refreshUI()
                    // 获取紧急联系人是否为空
                    if (!hasSetContact) getEmergencyContact()
                }
                -1 -> {
                    toast("取消支付")
                    finish()
                }
            }
        }
        dialog.show(supportFragmentManager, "spd")
    }

    private fun getEmergencyContact() {
        // The user id comes from the default MMKV store; without one the contact check is skipped.
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) return
        showDialog(canCancel = false)
        Api.get()
                .post("userEmergencyContact/list", mapOf("userId" to userId).toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<*>>(this) {
                    override fun onSuccess(data: ArrayList<*>?, message: String?) {
                        // A null or empty list counts as no contacts and opens
                        // EmptyEmergencyContactActivity.
                        hasSetContact = !(data as? ArrayList<*>).isNullOrEmpty()
                        if (!hasSetContact) startActivity<EmptyEmergencyContactActivity>()
                    }

                    override fun showToast() = true
                })
    }

    /**
     * 当支付界面点击取消按钮回调
     */
    fun whenCancelPay() {
        // Sets the canceled state 20 locally, so changeFragment shows the cancel fragment and a
        // new map without a server round trip.
        order.state = 20
        changeFragment()
        refreshUI()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful cancel screen (request 0) reloads the order from the server.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            showDialog()
            getOrderDetail()
        }
    }

    /**
     * Reloads for any driver response without comparing orderId with the shown order.
     */
    override fun onDriverResponse(orderId: String) {
        // 司机应答
        getOrderDetail()
    }

    /**
     * These trip events act on the displayed order only when orderId matches, like
     * orderCanceled. The guard avoids redundant refreshes when an event repeats.
     */
    override fun onGoStartAddress(orderId: String) {
        // 去接客
        if (orderId == order.orderId && order.state != 4) {
            order.state = 4
            refreshUI()
        }
    }

    override fun onArriveStartAddress(orderId: String) {
        // 到达上车点
        if (orderId == order.orderId && order.state != 5) {
            order.state = 5
            refreshUI()
        }
    }

    override fun passengerInCar(orderId: String) {
        // 乘客上车
        if (orderId == order.orderId && order.state != 6) {
            order.state = 6
            refreshUI()
        }
    }

    override fun startTrip(orderId: String) {
        // 开始行程
        if (orderId == order.orderId && order.state != 7) {
            order.state = 7
            refreshUI()
        }
    }

    override fun finishTrip(orderId: String) {
        // 行程结束
        if (orderId == order.orderId && order.state != 8) {
            // Sets 8 locally, then reloads; the reload replaces the order with the server copy and
            // switches fragments through changeFragment.
            order.state = 8
            getOrderDetail()
        }
    }

    override fun orderCanceled(orderId: String, code: Int) {
        // 订单被取消
        log("------->$orderId----->${order.orderId}")
        // Cancellations for other orders are ignored.
        if (orderId == order.orderId) {
            showCanceledDialog(code)
        }
    }

    /**
     * Updates only the views, not the fragments, so the bottom and map fragments keep what the
     * previous state placed.
     */
    fun refreshState(state: Int?) {
        order.state = state
        refreshUI()
    }

    private fun showCanceledDialog(code: Int) {
        // 创建提示弹窗
        val cancelReason = when (code) {
            // Codes 120 and 220 select the no-driver auto-cancel message; every other code gets
            // the driver-cancelled message.
            120, 220 -> "暂无司机接单，系统已自动取消该订单！"
            else -> "司机已取消该订单！行程已结束!"
        }
        val dialog = ConfirmDialog()
        // The dialog has only a confirm button and cannot be dismissed. Confirming returns
        // RESULT_OK to the caller and closes this screen.
        dialog.withArguments("hideLeft" to true, "msg" to cancelReason, "cancelable" to false)
        dialog.setDialogListener { flag, _ ->
            if (flag == 1) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
        dialog.show(supportFragmentManager, "cd")
    }

    private fun refreshChatCount() {
        // A null state counts as 0. States 8 and above always hide the badge without querying.
        val state = order.state ?: 0
        if (state >= 8) {
            tv_count.invisible()
        } else {
            order.driverInfo?.easemobId?.also { id ->
                RongIM.getInstance().getConversation(Conversation.ConversationType.PRIVATE, id, object : RongIMClient.ResultCallback<Conversation>() {
                    override fun onSuccess(p0: Conversation?) {
                        if (p0 != null && p0.unreadMessageCount > 0) {
                            tv_count.visible()
                        } else {
                            tv_count.invisible()
                        }
                    }

                    override fun onError(p0: RongIMClient.ErrorCode?) {
                        println("获取失败对话失败P0 = $p0")
                    }

                })
            }
        }
    }

    override fun onConnectStateChanged(state: State) {
        when (state) {
            // Each reconnect reloads the order, picking up state changes missed while
            // disconnected; other states are ignored.
            State.CONNECTED -> getOrderDetail()
            else -> {

            }
        }
    }

    override fun onDestroy() {
        // Mirrors the registrations in onCreate so the listeners stop calling into a destroyed
        // screen.
        NettyClient.getInstance().removeOnConnectListener(this)
        val app = application
        if (app is CApplication) {
            app.removeTripListener(this)
            app.removeRongMsgListener(this)
        }
        super.onDestroy()
    }

    override fun onReceived(message: Message?, p1: Int, p2: Boolean, p3: Boolean) {
        // Posts to the UI thread before the badge is touched; the message and the other parameters
        // are not used.
        runOnUiThread {
            refreshChatCount()
        }
    }
}
