/*
 * Shows one taxi order and keeps its screen in step with the order's numeric state. The Order
 * comes from the "data" extra and is held in `order`. changeFragment picks the map and bottom
 * fragments for the state, and refreshUI redraws the header, buttons and driver card. State
 * changes arrive as trip callbacks registered on CApplication, as a Netty reconnect, or as results
 * from child activities. Each one either sets order.state and calls refreshUI, or calls
 * getOrderDetail, which replaces `order` and reruns both. Listeners added in onCreate are removed
 * in onDestroy.
 */
package com.lantenex.jxyc.ui.taxi

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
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
import com.lantenex.jxyc.ui.taxi.fragments.TCTripCancelBottomFragment
import com.lantenex.jxyc.ui.taxi.fragments.TCTripDetailFragment
import com.lantenex.jxyc.ui.taxi.fragments.TCTripFinishedFragment
import com.lantenex.jxyc.ui.user.EmptyEmergencyContactActivity
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message

import kotlinx.android.synthetic.main.activity_taxi_order_detail.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

/**
 * Receives trip events through TripListener, chat messages through MessageListener and connection
 * changes through OnConnectListener; all three are registered in onCreate.
 */
class TaxiOrderDetailActivity : TitleActivity(), TripListener, MessageListener, OnConnectListener {

    /**
     * Holds the order being shown. Trip callbacks change its state in place, and getOrderDetail
     * replaces it with the server's copy. It stays a blank Order() only until onCreate reads the
     * intent extra.
     */
    var order: Order = Order()

    /**
     * Becomes true only after the emergency contact list comes back non-empty, so later payments
     * skip that request.
     */
    private var hasSetContact = false
    /**
     * Holds the last TCTripDetailFragment created by showMapFragment. It is null until then, and
     * when it is null the locate button does nothing.
     */
    private var mapFragment: TCTripDetailFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_taxi_order_detail)
        // Pairs with removeOnConnectListener in onDestroy; onConnectStateChanged refetches the
        // order on every CONNECTED event.
        NettyClient.getInstance().addOnConnectListener(this)
        tv_right.setTextColor(resources.getColor(R.color.colorAccent))
        tv_right.setOnClickListener {
            // The state is read when the button is tapped, not when the listener is set, so the
            // action follows the latest refresh.
            when (order.state) {
                in listOf(8, 9, 15, 20, 21, 22) -> {
                    // A complaint opens only when a non-empty driverId exists. Request code 2 is
                    // ignored by onActivityResult, so coming back from ComplaintActivity triggers
                    // no refetch.
                    order.driverId?.let {
                        if (!it.isNullOrEmpty()) {
                            startActivityForResult<ComplaintActivity>(2,
                                    "id" to (order.orderId ?: ""), "driverId" to it)
                        }
                    }
                }
                else -> {
                    // For every other state the button starts the cancel flow, which first asks
                    // the server for the fee.
                    getCancelInfo()
                }
            }
        }
        // The caller must pass an Order under "data"; a missing extra or one of another type makes
        // this cast throw.
        order = intent.getSerializableExtra("data") as Order
        // Setting empty click listeners makes these containers clickable, so taps on them are
        // consumed and do not reach the views underneath.
        ll.setOnClickListener {}
        fl_top.setOnClickListener {}
        tv_panel.setOnClickListener {
            // The top panel and the arrow icon are toggled together, so the arrow always matches
            // whether the panel is shown.
            val closeTop = fl_top.visibility == View.VISIBLE
            fl_top.visibility = if (closeTop) View.GONE else View.VISIBLE
            tv_panel.setImageResource(if (closeTop) R.mipmap.arrow_down_black else R.mipmap.arrow_up_black)
        }
        tv_chat.setOnClickListener {
            // The driver's easemobId is used as the chat target; without one the tap is ignored.
            val receiverId = order.driverInfo?.easemobId ?: ""
            if (receiverId.isEmpty()) return@setOnClickListener
            RongChatActivity.startChat(this, receiverId, "${order.driverInfo?.driverName}·${order.driverInfo?.vehicleNo}", 0)
        }
        tv_my_location.setOnClickListener { mapFragment?.onTapLocate() }
        tv_trip_alarm.setOnClickListener { alarmCall() }
        tv_trip_share.setOnClickListener {
            ShareTripDialog().withArguments("id" to order.orderId, "data" to order, "type" to 1).show(supportFragmentManager, "std")
        }
        // secretPhone takes precedence over the driver's own number. Without it, a non-empty
        // areaNo is prefixed with "+": areaNo "44" and phone "12345" dial "+4412345".
        tv_call_phone.setOnClickListener {
            if (order.secretPhone.isNullOrEmpty()) {
                val phone = order.driverInfo?.phone ?: ""
                if (phone.isEmpty()) return@setOnClickListener
                val no = order.driverInfo?.areaNo
                if (no.isNullOrEmpty()) {
                    callPhone(phone)
                } else {
                    callPhone("+$no$phone")
                }
            } else {
                callPhone(order.secretPhone ?: "")
            }
        }
        // Registration happens only when the application is a CApplication; onDestroy checks the
        // same condition before removing.
        if (application is CApplication) {
            (application as CApplication).addTripListener(this)
            (application as CApplication).addRongMsgListener(this)
        }
        // changeFragment runs before refreshUI, and getOrderDetail, whenCancelPay and the payment
        // path repeat this same order.
        changeFragment()
        refreshUI()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the unread badge is rechecked after returning from the chat
        // screen.
        refreshChatCount()
    }

    /**
     * Puts a fixed set of views back to a baseline and then applies the state's changes.
     * tv_call_phone, tv_chat and tv_price are hidden by some branches, but only tv_price is shown
     * again, at the end.
     */
    fun refreshUI() {
        tv_trip_alarm.gone()
        tv_trip_share.gone()
        tv_my_location.visible()
        rl_driver_info.gone()
        tv_right.invisible()
        rl_wait_driver.gone()
        rl_driver_info.visible()
        tv_no_driver.gone()
        tv_panel.visible()
        // States 8, 9 and 15 hide the locate button, because changeFragment removes the map in
        // states 8 and 15 and may replace it in state 9.
        when (order.state) {
            8 -> tv_my_location.gone()
            9 -> tv_my_location.gone()
            15 -> tv_my_location.gone()
        }
        // Resizes the scroll view before the per-state branches, and the sizing depends only on
        // state and userEvaluation.
        checkScrollViewPosition()
        Log.d("Order", "出租车订单详情,订单状态 = ${order.state}")
        when (order.state) {
            8 -> tv_my_location.gone()
            15 -> tv_my_location.gone()
        }
        // States not listed here (for example 10) keep only the baseline set above.
        when (order.state) {
            0, 2 -> {
                tv_right.text = "取消订单"
                tv_right.visible()
                rl_wait_driver.visible()
                // Shows ridingTimeLate at once; getDriverWaitingTime later overwrites the same
                // text with the server's beginTravelTime.
                val lastTime = order.parseTime(order.ridingTimeLate)
                tv_last_time.text = "接单后最迟($lastTime)出发"
                rl_driver_info.gone()
                getDriverWaitingTime()
                setTitle("等待应答")
                ll_contact.gone()
            }
            3, 4 -> {
                tv_trip_alarm.visible()
                tv_trip_share.visible()
                tv_right.text = "取消订单"
                tv_right.visible()
                ll_contact.visible()
                setTitle("等待接驾")
            }
            5 -> {
                tv_trip_alarm.visible()
                tv_trip_share.visible()
                tv_right.text = "取消订单"
                tv_right.visible()
                ll_contact.visible()
                setTitle("等待上车")
            }
            6 -> {
                tv_trip_alarm.visible()
                tv_trip_share.visible()
                tv_right.invisible()
                ll_contact.visible()
                setTitle("已上车")
            }
            7 -> {
                tv_trip_alarm.visible()
                tv_trip_share.visible()
                tv_right.invisible()
                ll_contact.visible()
                setTitle("行程中")
            }
            8 -> {
                tv_call_phone.gone()
                tv_chat.gone()
                ll_contact.gone()
                tv_right.text = "投诉"
                tv_right.visible()
                tv_price.gone()
                setTitle("订单详情")
            }
            9 -> {
                tv_call_phone.gone()
                tv_chat.gone()
                ll_contact.gone()
                tv_right.text = "投诉"
                tv_right.visible()
                tv_price.gone()
                setTitle("订单详情")
            }
            15, 20, 21, 22 -> {
                setTitle("订单详情")
                tv_panel.gone()
                // Without driver info, tv_no_driver replaces the driver card and the complaint
                // button stays hidden.
                if (order.driverInfo == null) {
                    tv_right.invisible()
                    rl_driver_info.gone()
                    tv_no_driver.visible()
                    tv_call_phone.gone()
                    tv_chat.gone()
                    ll_contact.gone()
                } else {
                    tv_call_phone.gone()
                    tv_chat.gone()
                    ll_contact.gone()
                    tv_right.visible()
                    tv_right.text = "投诉"
                }
            }
            // awaiting payment
            1 -> {
                setTitle("待支付")
                rl_driver_info.gone()
                showPayDialog()
            }
        }
        // Does nothing when driverInfo is null, so the driver card keeps its earlier text.
        refreshDriverInfo()
        tv_time.text = order.parseTime() + " " + order.serviceName
        tv_start_address.text = order.depAddress
        tv_end_address.text = order.destAddress
        // This runs after the state branches, so a positive redPacketFee shows tv_price again even
        // in states 8 and 9; a null fee counts as 0.
        if ((order.redPacketFee ?: 0.0) > 0) {
            tv_price.visible()
        } else {
            tv_price.gone()
        }
        val text = "加价" + format(order.redPacketFee) + "元"
        // The span runs from index 2 to length-1, so it covers only the amount. If format returns
        // "5", the text is "加价5元" (length 4) and indices 2..3 mark "5".
        tv_price.text = SpanBuilder(text).color(this, 2, text.length - 1, R.color.deep_red).size(2, text.length - 1, 18).build()

        // An empty or null mark hides the remark row rather than showing a blank one.
        if (order.mark.isNullOrEmpty()) {
            tv_remark.gone()
        } else {
            tv_remark.visible()
            tv_remark.text = order.mark
        }
    }

    private fun refreshDriverInfo() {
        if (order.driverInfo == null) return
        // Also called from refreshUI through here, so the badge follows driver info each time the
        // screen is redrawn.
        refreshChatCount()
        headView.setImageURI(order.driverInfo?.avatar)
        val plate = order.driverInfo?.vehicleNo ?: ""
        val carInfo = "${order.driverInfo?.vehicleColor}·${order.driverInfo?.brand}${order.driverInfo?.model}"
        val name = order.driverInfo?.driverName
        // Gives one decimal of score and the order count: score 4.86 and count 120 give "4.9
        // 120单".
        val server = String.format("%.1f  %s单", order.driverInfo?.avgServiceScore, order.driverInfo?.orderCount)
        tv_name.text = plate
        tv_car_info.text = carInfo
        tv_driver_name.text = name
        tv_service_info.text = server
    }

    /**
     * Puts the bottom fragment in bottom_frame and the map in fl_container, both using replace, so
     * repeated calls swap the fragments rather than stacking them. commitAllowingStateLoss lets
     * this run from network callbacks even after the state has been saved.
     */
    fun changeFragment() {
        when (order.state) {
            20, 21, 22 -> {
                val fragment = TCTripCancelBottomFragment()
                fragment.withArguments("data" to order)
                fragment.userVisibleHint = true
                supportFragmentManager.beginTransaction().replace(R.id.bottom_frame, fragment, "bottom").commitAllowingStateLoss()
                showMapFragment()
            }
            // In states 8 and 15 the live map is removed, which checkScrollViewPosition makes up
            // for by stretching the scroll view.
            8,15 -> {
                val fragment = TCTripFinishedFragment()
                fragment.withArguments("data" to order)
                fragment.userVisibleHint = true
                supportFragmentManager.beginTransaction().replace(R.id.bottom_frame, fragment, "bottom").commitAllowingStateLoss()
                hideMapFragment()
            }
            // In state 9 the route map replaces the live map only when an evaluation exists;
            // otherwise fl_container keeps whatever it held.
            9 -> {
                val fragment = TCTripFinishedFragment()
                fragment.withArguments("data" to order)
                fragment.userVisibleHint = true
                supportFragmentManager.beginTransaction().replace(R.id.bottom_frame, fragment, "bottom").commitAllowingStateLoss()
                if (order.userEvaluation != null) {
                    showRoadMapFragment()
                }
            }
            else -> showMapFragment()
        }
    }

    private fun showRoadMapFragment() {
        val fragment = RoadMapFragment.create(2, order.orderId ?: "")
        fragment.userVisibleHint = true
        supportFragmentManager.beginTransaction().replace(R.id.fl_container, fragment, "content").commitAllowingStateLoss()
    }

    /**
     * Creates a new fragment on every call and stores it in mapFragment, so locate and hide act on
     * the newest instance.
     */
    private fun showMapFragment() {
        mapFragment = TCTripDetailFragment()
        mapFragment?.withArguments("data" to order)
        mapFragment?.userVisibleHint = true
        supportFragmentManager.beginTransaction().replace(R.id.fl_container, mapFragment!!, "content").commitAllowingStateLoss()
    }

    /**
     * Removes only the instance stored in mapFragment.
     */
    private fun hideMapFragment() {
        if (mapFragment != null) {
            supportFragmentManager.beginTransaction().remove(mapFragment!!).commitAllowingStateLoss()
        }
    }

    /**
     * Makes the scroll view fill the screen, with an 8dp top margin, in the same cases where
     * changeFragment shows no map: states 8 and 15, and state 9 without an evaluation. Otherwise
     * it wraps its content so the map shows above it. The wrap branches leave topMargin unchanged.
     */
    private fun checkScrollViewPosition() {
        val params = scroll_view.layoutParams as RelativeLayout.LayoutParams
        when (order.state) {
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
        scroll_view.layoutParams = params
    }

    /**
     * A missing orderId is sent as an empty string rather than left out.
     */
    private fun alarmCall() {
        val orderId = order.orderId ?: ""
        startActivity(Intent(this, AlarmCallActivity::class.java).putExtra("Mode", 3).putExtra("OrderId", orderId))
    }

    /**
     * Called after child-activity results, driver responses, trip finish and reconnects. A null
     * body leaves the current order and screen as they are.
     */
    private fun getOrderDetail() {
        val orderId = order.orderId ?: ""
        Api.get().post("tc/userOrder/getOrderInfo", mapOf("orderId" to orderId).toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<Order>(this) {
                override fun showToast() = true
                // Replacing the whole order, and not just its state, brings in fields such as
                // driverInfo and userEvaluation that the fragment choices depend on.
                override fun onSuccess(data: Order?, msg: String) {
                    val o = data
                    if (o != null) {
                        order = o
                        changeFragment()
                        refreshUI()
                    }
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    /**
     * Called only from the state 0/2 branch of refreshUI; it updates only tv_last_time.
     */
    private fun getDriverWaitingTime() {
        val orderId = order.orderId ?: ""
        Api.get().post("tc/userOrder/getWaitTime", mapOf("orderId" to orderId).toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    // Failures here show no toast, so the ridingTimeLate text stays on screen.
                    override fun showToast() = false
                    override fun onSuccess(data: JsonObject?, msg: String) {
                        val origin = data
                        if (origin != null) {
                            val time = origin.optString("beginTravelTime")
                            val lastTime = order.parseTime(time)
                            tv_last_time.text = "接单后最迟($lastTime)出发"
                        }
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }
                })
    }

    /**
     * A blocking progress dialog is shown before the fee request. isCancelDriver is always sent as
     * "0" from here.
     */
    private fun getCancelInfo() {
        showDialog(canCancel = false)
        val orderId = order.orderId ?: ""
        Api.get().post("tc/userOrder/imputedCancelMoney", mapOf("orderId" to orderId, "isCancelDriver" to "0").toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<Double>(this) {
                    override fun showToast() = true
                    // The fee decides both the dialog text and which cancel screen opens. Both
                    // screens use request code 0, so a RESULT_OK return refetches the order.
                    override fun onSuccess(data: Double?, msg: String) {
                        (data as Double?)?.let { money ->
                            val dialog = ConfirmDialog()
                            var right = "确定取消"
                            var left = "不取消了"
                            val text: CharSequence
                            if (money > 0) {
                                val input = format(money)
                                // The 11 characters before the amount put "￥" at index 10, so the
                                // span covers "￥" plus the amount: input "3.5" colors indices
                                // 10..13.
                                text = SpanBuilder("当前取消订单需要收取￥${input}作为服务费，您确定要取消该订单吗？")
                                        .color(this@TaxiOrderDetailActivity, 10, input.length + 11, R.color.deep_red).build()
                                dialog.withArguments("msg" to text, "left" to left, "right" to right)
                            } else {
                                // Only state 2 gets the matching-driver wording and its own button
                                // labels; other zero-fee states get the plain question.
                                text = if (order.state != 2) {
                                    "您确定要取消订单吗？"
                                } else {
                                    right = "取消叫车"
                                    left = "继续等待"
                                    "平台正在为您匹配优质司机，您确认要取消吗?"
                                }
                                dialog.withArguments("msg" to text, "left" to left, "right" to right)
                            }
                            // Only direction 1 acts; any other direction just closes the dialog,
                            // with the order unchanged.
                            dialog.setDialogListener { direction, _ ->
                                if (direction == 1) {
                                    if (money > 0) {
                                        startActivityForResult<TCCancelOrder2Activity>(0, "id" to order.orderId)
                                    } else {
                                        startActivityForResult<TCCancelOrder1Activity>(0, "id" to order.orderId)
                                    }
                                }
                            }
                            dialog.show(supportFragmentManager, "cd")
                        }
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }
                })
    }

    /**
     * Result 1 treats the order as paid: state 2 is set locally, without a server fetch, and the
     * emergency contact check follows. Result -1 closes the screen. Other results do nothing.
     */
    private fun showPayDialog() {
        val payDialog = SelectPayDialog()
        payDialog.withArguments("money" to order.money, "orderNo" to order.orderNo)
        payDialog.setDialogListener { result, _ ->
            if (result == 1) {
                order.state = 2
                refreshUI()
                if (!hasSetContact) {
                    getEmergencyContact()
                }
            } else if (result == -1) {
                Toast.makeText(this, "取消支付", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
        payDialog.show(supportFragmentManager, "spd")
    }

    /**
     * The user id comes from the default MMKV store; with none stored, no request is made and
     * hasSetContact stays false.
     */
    private fun getEmergencyContact() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) return
        showDialog(canCancel = false)
        Api.get().post("userEmergencyContact/list", mapOf("userId" to userId).toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<*>>(this) {
                    override fun showToast() = true
                    override fun onSuccess(data: ArrayList<*>?, msg: String) {
                        val list = data
                        // An empty or null list sends the user to add a contact. A failed request
                        // leaves hasSetContact false, so the next successful payment asks again.
                        hasSetContact = !list.isNullOrEmpty()
                        if (!hasSetContact) {
                            startActivity<EmptyEmergencyContactActivity>()
                        }
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }
                })
    }

    /**
     * Sets state 20 locally, so changeFragment shows the cancel bottom fragment with the live map.
     */
    fun whenCancelPay() {
        order.state = 20
        changeFragment()
        refreshUI()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 0 (the cancel screens) with RESULT_OK triggers the loading dialog and
        // a refetch.
        if (resultCode == RESULT_OK && requestCode == 0) {
            showDialog()
            getOrderDetail()
        }
    }

    /**
     * Refetches without comparing orderId, so any driver response reloads the order shown here.
     */
    override fun onDriverResponse(orderId: String) {
        getOrderDetail()
    }

    override fun onGoStartAddress(orderId: String) {
        // Trip events act only on the displayed order, as orderCanceled does. The guard skips the
        // redraw when the state is unchanged.
        if (orderId == order.orderId && order.state != 4) {
            order.state = 4
            refreshUI()
        }
    }

    override fun onArriveStartAddress(orderId: String) {
        if (orderId == order.orderId && order.state != 5) {
            order.state = 5
            refreshUI()
        }
    }

    override fun passengerInCar(orderId: String) {
        if (orderId == order.orderId && order.state != 6) {
            order.state = 6
            refreshUI()
        }
    }

    /**
     * Like the other guards, a repeated event for state 7 does not redraw the screen.
     */
    override fun startTrip(orderId: String) {
        if (orderId == order.orderId && order.state != 7) {
            order.state = 7
            refreshUI()
        }
    }

    /**
     * The state is set to 8 before the fetch, so a repeated event is ignored. The fragments change
     * only when the server copy arrives and getOrderDetail reruns changeFragment.
     */
    override fun finishTrip(orderId: String) {
        if (orderId == order.orderId && order.state != 8) {
            order.state = 8
            getOrderDetail()
        }
    }

    /**
     * There is no state guard, so each matching cancel event opens another dialog.
     */
    override fun orderCanceled(orderId: String, code: Int) {
        log(this, "------->$orderId----->${order.orderId}")
        if (orderId == order.orderId) {
            showCanceledDialog(code)
        }
    }

    /**
     * Changes only the header and buttons; fragments stay as changeFragment last chose them. A
     * null state matches no branch in refreshUI.
     */
    fun refreshState(state: Int?) {
        order.state = state
        refreshUI()
    }

    private fun showCanceledDialog(code: Int) {
        // Codes 120 and 220 pick the first message; any other code picks the second.
        val msg = if (code == 120 || code == 220) {
            "暂无司机接单，系统已自动取消该订单！"
        } else {
            "司机已取消该订单！行程已结束!"
        }
        val dialog = ConfirmDialog()
        // The dialog has no left button and cannot be dismissed, so the only way out is the
        // confirm button, which returns RESULT_OK to the caller.
        dialog.withArguments("hideLeft" to true,"msg" to msg, "cancelable" to false)
        dialog.setDialogListener { direction, _ ->
            if (direction == 1) {
                setResult(RESULT_OK)
                finish()
            }
        }
        dialog.show(supportFragmentManager, "cd")
    }

    private fun refreshChatCount() {
        // From state 8 on the badge is always hidden; a null state counts as 0, so the badge is
        // still checked.
        if ((order.state ?: 0) >= 8) {
            tv_count.invisible()
            return
        }
        // Without an easemobId the badge keeps its previous visibility.
        order.driverInfo?.easemobId?.let { receiverId ->
            RongIM.getInstance().getConversation(Conversation.ConversationType.PRIVATE, receiverId, object : RongIMClient.ResultCallback<Conversation>() {
                override fun onSuccess(p0: Conversation?) {
                    if (p0 != null && p0.unreadMessageCount > 0) {
                        tv_count.visible()
                    } else {
                        tv_count.invisible()
                    }
                }

                // On failure the error is only printed and the badge is left as it was.
                override fun onError(p0: RongIMClient.ErrorCode?) {
                    println("获取失败对话失败P0 = $p0")
                }
            })
        }
    }

    /**
     * Removes exactly the listeners that onCreate added, using the same CApplication check.
     */
    override fun onDestroy() {
        NettyClient.getInstance().removeOnConnectListener(this)
        if (application is CApplication) {
            (application as CApplication).removeTripListener(this)
            (application as CApplication).removeRongMsgListener(this)
        }
        super.onDestroy()
    }

    override fun onReceived(message: Message?, p1: Int, p2: Boolean, hasMore: Boolean) {
        // Posts to the UI thread so that tv_count is changed only there, whatever thread delivers
        // the message.
        runOnUiThread {
            refreshChatCount()
        }
    }

    override fun onConnectStateChanged(state: State) {
        // Other connection states are ignored; each CONNECTED event reloads the order from the
        // server.
        if (state == State.CONNECTED) {
            getOrderDetail()
        }
    }

}
