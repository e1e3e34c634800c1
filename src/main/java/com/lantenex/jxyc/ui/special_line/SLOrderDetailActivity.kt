/*
 * Shows a special-line order and keeps the screen in step with its integer order.state. refreshUI
 * maps the state to the title, the right button and the visible panels, and changeFragment picks
 * the content fragment shown in fl_container. The order starts as the intent extra "data" and is
 * then updated in two ways. Trip events arriving through the TripListener registered on
 * CApplication set the state locally, and the Get*Response subscribers replace or amend the order
 * from network replies. Cancelling, paying and complaining run through dialogs and activities, and
 * cancel results come back through onActivityResult.
 */
package com.lantenex.jxyc.ui.special_line

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.callPhone
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.visible

import com.lantenex.jxyc.R
import com.lantenex.jxyc.application.CApplication
import com.lantenex.jxyc.behavior.SheetBehavior
import com.lantenex.jxyc.dialogs.ConfirmDialog
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.ui.common.listener.TripListener
import com.lantenex.jxyc.ui.special_line.dialogs.SelectPayDialog
import com.lantenex.jxyc.ui.special_line.fragments.SLTripCanceledFragment
import com.lantenex.jxyc.ui.special_line.fragments.SLTripDetailFragment
import com.lantenex.jxyc.ui.special_line.fragments.SLTripFinishedFragment
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.sl_activity_order_detail.*

import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

/**
 * 专线订单详情
 */
class SLOrderDetailActivity : TitleActivity(), TripListener {
    /**
     * Shared with the response classes, which read and replace it. onCreate overwrites this
     * placeholder with the intent extra before anything draws.
     */
    var order = Order()
    /**
     * Set by GetEmergencyContactResponse. While it is false, each successful payment starts the
     * contact lookup.
     */
    var hasSetContact = false

    /**
     * Lazy because fl_top exists only after setContentView in onCreate. The callback below and
     * tv_panel both work through this behavior's states.
     */
    private val sheetBehavior by lazy {
        SheetBehavior.from(fl_top.findViewById<RelativeLayout>(R.id.fl_top))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sl_activity_order_detail)
        tv_right.setOnClickListener {
            // States 8, 20, 21 and 22 make the right button a complaint entry, matching the label
            // refreshUI gives it. Any other state treats a tap as cancel and first asks the server
            // for the fee.
            if (order.state == 8 || order.state == 20 || order.state == 21 || order.state == 22) {
                // With no driverId the tap does nothing.
                if (!order.driverId.isNullOrEmpty()) {
                    val driverId = order.driverId ?: ""
                    val id = order.orderId ?: ""
                    // Request code 2 gets no handling in onActivityResult, which reacts only to
                    // code 0.
                    startActivityForResult<ComplaintActivity>(2, "id" to id, "driverId" to driverId)
                }
            } else {
                getCancelInfo()
            }
        }
        // Expands the sheet once the first layout pass completes. The listener removes itself, so
        // later layouts do not expand the sheet again.
        fl_top.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                sheetBehavior.expand()
                fl_top.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        sheetBehavior.setBottomSheetCallback(object : SheetBehavior.SheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // 3: expanded, 4: collapsed
                if (newState == 3) {
                    tv_panel.setImageResource(R.mipmap.arrow_up_black)
                    // Finished and canceled fragments get 0 when the sheet expands and 1 when it
                    // collapses. Other fragments are not notified.
                    val fragment = supportFragmentManager.findFragmentByTag("content")
                    if (fragment is SLTripFinishedFragment) {
                        fragment.onSheetChange(0)
                    } else if (fragment is SLTripCanceledFragment) {
                        fragment.onSheetChange(0)
                    }
                } else if (newState == 4) {
                    tv_panel.setImageResource(R.mipmap.arrow_down_black)
                    val fragment = supportFragmentManager.findFragmentByTag("content")
                    if (fragment is SLTripFinishedFragment) {
                        fragment.onSheetChange(1)
                    } else if (fragment is SLTripCanceledFragment) {
                        fragment.onSheetChange(1)
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })
        // Runs before changeFragment and refreshUI, which both need it. The cast throws if the
        // extra is missing or is not an Order.
        order = intent.getSerializableExtra("data") as Order
        // Empty listeners make these containers clickable, so taps on them are consumed instead of
        // reaching views behind.
        ll.setOnClickListener {}
        fl_top.setOnClickListener {}
        tv_panel.setOnClickListener {
            // Toggles between expanded and collapsed. In any other sheet state the tap is ignored.
            if (sheetBehavior.state == 3) {
                sheetBehavior.collapsed()
            } else if (sheetBehavior.state == 4) {
                sheetBehavior.expand()
            }
        }
        tv_chat.setOnClickListener {
            val easemobId = order.driverInfo?.easemobId ?: ""
            if (easemobId.isEmpty()) {
                return@setOnClickListener
            }

        }
        tv_call_phone.setOnClickListener {
            // Dials secretPhone. A null or empty value leaves the tap without effect.
            val phone = order.secretPhone ?: ""
            if (phone.isEmpty()) {
                return@setOnClickListener
            }
            callPhone(this, phone)
        }
        // Registered here and removed in onDestroy, so trip events stop reaching this activity
        // after it is destroyed.
        if (application is CApplication) {
            (application as CApplication).addTripListener(this)
        }
        changeFragment()
        refreshUI()
    }


    override fun onResume() {
        super.onResume()
        // Each resume rechecks tv_count against the current state.
        refreshChatCount()
    }

    override fun onDestroy() {
        if (application is CApplication) {
            (application as CApplication).removeTripListener(this)
        }
        super.onDestroy()
    }

    fun refreshUI() {
        // Resets the views to a baseline before the state branches adjust them. States without a
        // branch below keep this baseline.
        gone(rl_driver_info)
        invisible(tv_right)
        gone(rl_wait_driver)
        visible(rl_driver_info)
        gone(tv_no_driver)
        visible(tv_price)
        if (order.state == 3 || order.state == 4 || order.state == 5 || order.state == 6 || order.state == 7 || order.state == 8 || order.state == 21) {
            visible(rl_driver_info)
        }
        when (order.state) {
            // States 0 and 2 wait for a driver. The label first shows ridingTimeLate, and
            // getDriverWaitingTime later overwrites it with the server's beginTravelTime.
            0, 2 -> {
                tv_right.text = "取消订单"
                visible(tv_right)
                visible(rl_wait_driver)
                val parseTime = order.parseTime(order.ridingTimeLate)
                tv_last_time.text = "接单后最迟($parseTime)出发"
                gone(rl_driver_info)
                getDriverWaitingTime()
                setTitle("等待应答")
            }
            // State 1 is unpaid. Every refreshUI in this state opens the pay dialog, whose success
            // sets state 2 and redraws.
            1 -> {
                setTitle("待支付")
                gone(rl_driver_info)
                showPayDialog()
            }
            3 -> {
                tv_right.text = "取消订单"
                visible(tv_right)
                setTitle("等待接驾")
            }
            4 -> {
                tv_right.text = "取消订单"
                visible(tv_right)
                setTitle("等待接驾")
            }
            5 -> {
                tv_right.text = "取消订单"
                visible(tv_right)
                setTitle("等待上车")
            }
            6 -> {
                invisible(tv_right)
                setTitle("已上车")
            }
            7 -> {
                invisible(tv_right)
                setTitle("行程中")
            }
            // States 20 to 22 show trip details. Without driverInfo the complaint button and
            // contact actions are hidden and tv_no_driver is shown.
            20, 21, 22 -> {
                setTitle("行程详情")
                if (order.driverInfo == null) {
                    invisible(tv_right)
                    gone(rl_driver_info)
                    visible(tv_no_driver)
                    gone(tv_chat)
                    gone(tv_call_phone)
                } else {
                    gone(tv_chat)
                    gone(tv_call_phone)
                    visible(tv_right)
                    tv_right.text = "投诉"
                }
            }
            8 -> {
                gone(tv_price)
                setTitle("行程详情")
                tv_right.text = "投诉"
                visible(tv_right)
                gone(tv_chat)
                gone(tv_call_phone)
            }
        }
        // Returns early when driverInfo is null, so the driver views keep their earlier contents.
        refreshDriverInfo()
        tv_time.text = "${order.parseTime()} ${order.ridingNum}人乘车 ${order.serviceName}"
        tv_start_address.text = order.depAddress
        tv_end_address.text = order.destAddress
        // Only the last character is restyled. If format() yields 12.50, the text is "12.50元" with
        // length 6, and the span 5..6 covers only "元".
        val price = "${order.money.format()}元"
        tv_price.text = SpanBuilder(price).color(this, price.length - 1, price.length, R.color.color_33).size(price.length - 1, price.length, 14).build()
        // A null or empty mark hides the remark row.
        if (order.mark.isNullOrEmpty()) {
            gone(tv_remark)
        } else {
            visible(tv_remark)
            tv_remark.text = order.mark
        }
    }

    private fun refreshDriverInfo() {
        if (order.driverInfo == null) {
            return
        }
        headView.setImageURI(order.driverInfo?.avatar)
        tv_name.text = StringBuilder().append(order.driverInfo?.driverName).append("·").append(order.driverInfo?.vehicleNo).toString()
        tv_car_info.text = StringBuilder().append(order.driverInfo?.vehicleColor).append("·").append(order.driverInfo?.brand).append(order.driverInfo?.model).toString()
        // The score is shown with one decimal. For example, 4.86 and 120 give "4.9 120单".
        tv_service_info.text = String.format("%.1f %s单", order.driverInfo?.avgServiceScore, order.driverInfo?.orderCount)
    }

    fun changeFragment() {
        // State 8 maps to the finished fragment, 20 to 22 map to the canceled one, and every other
        // state maps to the detail fragment. The "content" tag is what the sheet callback looks
        // up.
        val fragment = when (order.state) {
            8 -> SLTripFinishedFragment()
            20, 21, 22 -> SLTripCanceledFragment()
            else -> SLTripDetailFragment()
        }
        // Each call builds a new fragment from the current order, so callers must update order
        // first.
        fragment.withArguments("data" to order)
        fragment.userVisibleHint = true
        // commitAllowingStateLoss does not throw when a network or trip callback lands after state
        // is saved. The transaction can then be lost if the activity is recreated.
        supportFragmentManager.beginTransaction().replace(R.id.fl_container, fragment, "content").commitAllowingStateLoss()
    }

    private fun refreshChatCount() {
        // IntRange(3, 8) includes both ends, so states 3 through 8 leave tv_count as it is and
        // every other state hides it.
        val range = IntRange(3, 8)
        if (order.state !in range) {
            invisible(tv_count)
        }
    }

    private fun getOrderDetail() {
        // A missing orderId is sent as an empty string.
        val id = order.orderId ?: ""
        val params = mapOf("orderId" to id)
        // The activity serves as both request helpers and as the screen the response updates.
        val subscriber = GetOrderDetailResponse(true, this, this, this)
        Api.get().post("sb/userOrder/getOrderInfo", params.toRequestBody())
                .defaultScheduler()
                .subscribe(subscriber)
    }

    private fun getDriverWaitingTime() {
        val id = order.orderId ?: ""
        val params = mapOf("orderId" to id)
        // false suppresses error toasts, so a failed lookup quietly keeps the ridingTimeLate
        // label.
        val subscriber = GetDriverWaitingTimeResponse(false, this, this, this)
        Api.get().post("sb/userOrder/getWaitTime", params.toRequestBody())
                .defaultScheduler()
                .subscribe(subscriber)
    }

    private fun getCancelInfo() {
        // Shows a non-cancelable progress dialog before the fee request goes out.
        showDialog(canCancel = false)
        val id = order.orderId ?: ""
        val params = mapOf("orderId" to id, "isCancelDriver" to "0")
        val subscriber = GetCancelInfoResponse(true, this, this, this)
        Api.get().post("sb/userOrder/imputedCancelMoney", params.toRequestBody())
                .defaultScheduler()
                .subscribe(subscriber)
    }

    /**
     * 支付订单
     */
    private fun showPayDialog() {
        val dialog = SelectPayDialog()
        // Action 1 is treated as paid and -1 as abandoned. Any other action is ignored.
        dialog.withArguments("money" to order.payMoney, "orderNo" to order.orderNo)
        dialog.setDialogListener { action, params ->
            if (action == 1) {
                // State 2 is set locally without a reload, so the waiting view appears at once.
                // refreshUI then also starts the wait-time request.
                order.state = 2
                refreshUI()
                if (!hasSetContact) {
                    getEmergencyContact()
                }
            } else if (action == -1) {
                Toast.makeText(this, "取消支付", Toast.LENGTH_SHORT).show()
                // Abandoning payment closes the detail page entirely.
                finish()
            }
        }
        dialog.show(supportFragmentManager, "spd")
    }

    /**
     * 获取紧急联系人
     */
    private fun getEmergencyContact() {
        // Reads userId from the default MMKV store. Without one the lookup is skipped and
        // hasSetContact stays false, so the next payment tries again.
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) {
            return
        }
        showDialog(canCancel = false)
        val map = mapOf("userId" to userId)
        val subscriber = GetEmergencyContactResponse(true, this, this, this)
        Api.get().post("userEmergencyContact/list", map.toRequestBody())
                .defaultScheduler()
                .subscribe(subscriber)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 取消订单
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            // Code 0 comes from either cancel screen opened by GetCancelInfoResponse. On OK the
            // order is reloaded, and GetOrderDetailResponse swaps the fragment and redraws.
            showDialog()
            getOrderDetail()
        }
    }

    override fun onDriverResponse(orderId: String) {
        // This handler does not compare orderId, so any acceptance event reloads the displayed
        // order, including its driverInfo.
        getOrderDetail()
    }

    override fun onGoStartAddress(orderId: String) {
        // Each guard skips a redundant refresh on a repeated event. Like orderCanceled, these
        // handlers act only on the displayed order.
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

    override fun startTrip(orderId: String) {
        if (orderId == order.orderId && order.state != 7) {
            order.state = 7
            refreshUI()
        }
    }

    override fun finishTrip(orderId: String) {
        if (orderId == order.orderId && order.state != 8) {
            // Only finishTrip also calls changeFragment, because state 8 needs the finished
            // fragment. States 4 to 7 all stay on the detail fragment.
            order.state = 8
            changeFragment()
            refreshUI()
        }
    }

    override fun orderCanceled(orderId: String, code: Int) {
        if (orderId == order.orderId) {
            showCanceledDialog()
        }
    }

    private fun showCanceledDialog() {
        val dialog = ConfirmDialog()
        // Only the confirm button is offered. Confirming returns RESULT_OK to the caller and
        // closes this page.
        dialog.withArguments("hideLeft" to true, "msg" to "司机已取消该订单，您可以重新呼叫")
        dialog.setDialogListener { action, params ->
            if (action == 1) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
        dialog.show(supportFragmentManager, "cd")
    }
}
