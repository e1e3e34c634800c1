/*
 * Collects the choices for a taxi order, shows the price quote and submits the order. The shared
 * CallOrderBody from the arguments is edited in place by the time, remark, fare-increase and
 * ride-for-others controls and by the price quote, and is then posted as the order. Submitting
 * runs in order: booking-time check, privacy consent, login, emergency-contact check, then the
 * confirmCall request, whose order number and id go to a parent MainFragment. A local broadcast
 * can also trigger confirmCall directly.
 */
package com.lantenex.jxyc.ui.taxi.fragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewCompat
import android.widget.Toast

import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.optString
import cn.kt.baselib.utils.toTime
import cn.kt.baselib.utils.visible
import cn.velviren.netty.NettyClient

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.lantenex.jxyc.R
import com.lantenex.jxyc.dialogs.LegalProvisionsAndPrivacyPoliciesDialog
import com.lantenex.jxyc.fragments.MainFragment
import com.lantenex.jxyc.models.CallOrderBody
import com.lantenex.jxyc.models.CarType
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.common.Call4OtherActivity
import com.lantenex.jxyc.ui.common.SetRemarkActivity
import com.lantenex.jxyc.ui.common.dialog.SelectTimeDialog
import com.lantenex.jxyc.ui.common.dialog.SetRedPackageDialog
import com.lantenex.jxyc.ui.user.EmptyEmergencyContactActivity
import com.lantenex.jxyc.ui.user.LoginActivity
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.fragment_taxi_confirm.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.support.v4.withArguments

/**
 * 叫车确认
 */
class TaxiConfirmFragment : BaseFragment() {

    /**
     * Must be passed as the "data" argument; the cast is non-null, so a missing argument fails on
     * first use. This one object is changed by every control below and posted whole by
     * confirmCall.
     */
    private val callBody by lazy {
        arguments?.getSerializable("data") as CallOrderBody
    }
    /**
     * Calls confirmCall directly, skipping the login and emergency-contact steps of callOrder.
     * Registered in onFirstVisibleToUser and unregistered in onDestroy.
     */
    private val callOrderBroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                confirmCall()
            }

        }
    }

    override fun contentViewId(): Int {
        return R.layout.fragment_taxi_confirm
    }

    override fun useImmersionBar(): Boolean {
        return false
    }

    /**
     * True only when both isDepPoint and isDestPoint are "1"; getData then prices with
     * linePointCost instead of cost.
     */
    var isRecommendPoint = false

    override fun onFirstVisibleToUser() {
        ViewCompat.setElevation(rlContent, requireActivity().dip(6).toFloat())
        // Listens for the action "<packageName>.action.call_order"; an intent with that action
        // from this app starts confirmCall.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(
                callOrderBroadcastReceiver, IntentFilter("${context!!.packageName}.action.call_order")
        )
        isRecommendPoint = callBody.isDepPoint == "1" && callBody.isDestPoint == "1"
        flRootContent.setOnClickListener { }
        fl_time.setOnClickListener {
            SelectTimeDialog()
                    .apply {
                        // Passes the fare rule's booking settings to the dialog. On a pick,
                        // value[0] is the text shown and value[1] the ridingTime sent; prices are
                        // fetched again for the new time.
                        withArguments("time" to callBody.bookingTimeSetting)
                        setDialogListener { _, value ->
                            if (!value.isNullOrEmpty()) {
                                this@TaxiConfirmFragment.tv_time.text = value[0]
                                callBody.ridingTimeShow = value[0]
                                callBody.ridingTime = value[1]
                                getData()
                            }
                        }
                    }
                    .show(childFragmentManager, "std")
        }
        fl_mark.setOnClickListener {
            // Request code 0; the returned "remark" extra is applied in onActivityResult.
            startActivityForResult(AnkoInternals.createIntent(requireActivity(), SetRemarkActivity::class.java, arrayOf(
                    "content" to callBody.mark
            )), 0)
        }
        fl_red_package.setOnClickListener {
            SetRedPackageDialog().apply {
                setDialogListener { type, value ->
                    if (type == 1) {
                        // A non-zero amount is stored and shown with the digits colored. For value
                        // 5 the text "加价5元" is 4 chars long, so the span 2 to 3 covers just "5". A
                        // zero resets the amount and the label.
                        if (value == null || value != 0) {
                            callBody.redPackage = value ?: 0
                            val text = "加价${value}元"
                            this@TaxiConfirmFragment.tv_red_package.text = SpanBuilder(text).color(this@TaxiConfirmFragment.context!!, 2, text.length - 1, R.color.deep_red).build()
                        } else {
                            callBody.redPackage = 0
                            this@TaxiConfirmFragment.tv_red_package.text = "加价叫车"
                        }
                    }
                }
            }.show(childFragmentManager, "srpd")
        }
        fl_call4others.setOnClickListener {
            val openid = MMKV.defaultMMKV().decodeString("userId")
            // The other-rider screen gets type 1 when there is no stored userId, else 0. The
            // picked contact comes back under request code 1.
            val type = if (openid.isNullOrEmpty()) 1 else 0
            startActivityForResult(AnkoInternals.createIntent(requireActivity(), Call4OtherActivity::class.java, arrayOf(
                    "type" to type
            )), 1)
        }
        tvBookingMoney.setOnClickListener {
            AnkoInternals.internalStartActivity(requireActivity(), WebViewActivity::class.java, arrayOf(
                    "url" to "${Api.FEE_RULE}${callBody.depCityId}",
                    "title" to "计费规则"
            ))
        }
        tv_confirm.setOnClickListener {
            // A booking must have a time picked before the order can go.
            if (callBody.isBooking == 1 && callBody.ridingTime == "") {
                Toast.makeText(requireActivity(), "请选择预约时间", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Until the "privacyPolicies" flag is true, the consent dialog comes first, and only
            // its type-1 result goes on to callOrder.
            if (!MMKV.defaultMMKV().decodeBool("privacyPolicies", false)) {
                LegalProvisionsAndPrivacyPoliciesDialog().run {
                    setDialogListener { type, data ->
                        if (type == 1) {
                            callOrder()
                        }
                    }
                    show(this@TaxiConfirmFragment.childFragmentManager, "lpapp")
                }
                return@setOnClickListener
            }
            callOrder()
        }

        tv_time.text = callBody.ridingTimeShow
        // The time row and its divider show only for booking orders.
        if (callBody.isBooking == 1) {
            fl_time.visible()
            time_right_line.visible()
        } else {
            fl_time.gone()
            time_right_line.gone()
        }

        // Discount 10 means no discount, so the label starts as the plain zero fee until the quote
        // arrives.
        refreshMoneyUI(0.0, 0.0, 10.0)
        callBody.moduleId = "3"
        tvMiles.gone()

        // Fills in the last remark that callOrder saved under "userRemark".
        val remark = MMKV.defaultMMKV().decodeString("userRemark", "")
        refreshRemark(remark)
        getData()
    }

    /**
     * Asks the server for car types and prices for the current route and time. userId is sent only
     * when logged in. ridingTime is the picked time for bookings, otherwise the current time.
     */
    fun getData() {
        val map = mutableMapOf(
                "depLat" to callBody.depLat.toString(),
                "depLon" to callBody.depLon.toString(),
                "destLat" to callBody.destLat.toString(),
                "destLon" to callBody.destLon.toString()
        )
        val openid = MMKV.defaultMMKV().decodeString("userId")
        if (!openid.isNullOrEmpty()) {
            map["userId"] = openid
        }
        val time = if (callBody.isBooking == 1)
            callBody.ridingTime
        else
            System.currentTimeMillis().toTime()

        map["isAppointmentOrder"] = callBody.isBooking.toString()
        map["ridingTime"] = time
        map["cityId"] = callBody.depCityId

        Api.get().get("tc/userOrder/callCostList", map)
                .defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<CarType>>(this) {
                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onSuccess(datas: ArrayList<CarType>?, reason: String) {
                        val dataList = datas
                        if (dataList != null) {
                            if (dataList.isNotEmpty()) {
                                // Only the first car type is used: it is marked selected and its
                                // id, price, coupon and booking fee are copied into callBody.
                                dataList[0].isSelected = true
                                callBody.serviceTypeId = dataList[0].id ?: ""
                                // ridingNum is parsed as an integer and multiplies the unit price.
                                // With cost 20.0 and ridingNum "2", money is 40.0.
                                val ridingNum = callBody.ridingNum.toInt()
                                callBody.money = (
                                        if (isRecommendPoint) dataList[0].linePointCost ?: 0.0
                                        else dataList[0].cost ?: 0.0)
                                        .times(ridingNum)
                                callBody.couponId = dataList[0].couponId ?: ""
                                callBody.couponMoney = dataList[0].couponMoney ?: 0.0
                                callBody.appointmentServiceFee = dataList[0].appointmentServiceFee ?: 0.0
                                tvBookingMoney.visible()
                                refreshMoneyUI(
                                        dataList[0].appointmentServiceDiscountFee ?: 0.0,
                                        callBody.appointmentServiceFee,
                                        dataList[0].appointmentServiceFeeDiscount ?: 0.0
                                )
                            }
                        }
                        // The confirm button appears after any successful reply, even when the
                        // list is null or empty.
                        tv_confirm.visible()
                    }

                    override fun onError(statusCode: Int, msg: String) {
                        super.onError(statusCode, msg)
                    }

                })
    }

    /**
     * Builds the service-fee label. At discount 10 or above it reads "服务费…元", where the 3-char
     * prefix puts the fee at index 3. With a 4-char fee string that is span 3 to 7, colored and
     * enlarged. Below 10 the 6-char prefix "服务费折后价" puts the fee at 6 to 6+n. The rest is grey,
     * and the original fee is recolored where it sits just before the closing "元)", 2 chars from
     * the end.
     */
    internal fun refreshMoneyUI(money: Double, discountFee: Double, discount: Double) {
        val fees = money.format()
        val originalFee = discountFee.format()
        val text = if (discount >= 10)
            "服务费${fees}元"
        else
            "服务费折后价${fees}元(原价${originalFee}元)"
        val builder = SpanBuilder(text)
        if (discount < 10) {
            builder
                    .color(context!!, 6, 6 + fees.length, R.color.deep_red).size(6, 6 + fees.length, 18)
                    .color(context!!, 6 + fees.length + 1, text.length, R.color.color_99)
                    .color(context!!, text.length - originalFee.length - 2, text.length - 2, R.color.color_ff9)
        } else {
            builder
                    .color(context!!, 3, 3 + fees.length, R.color.deep_red).size(3, 3 + fees.length, 18)
        }
        tvBookingMoney.text = builder.build()
    }

    /**
     * Without a stored userId, the user is sent to log in and the order stops here. After login,
     * onActivityResult only refreshes prices, so the user has to press confirm again.
     */
    internal fun callOrder() {
        val openid = MMKV.defaultMMKV().decodeString("userId")
        if (openid.isNullOrEmpty()) {
            goLogin()
            return
        }
        callBody.userId = openid
        // A non-empty remark is saved so the next order starts with it.
        if (callBody.mark?.isNotEmpty() == true) {
            MMKV.defaultMMKV().encode("userRemark", callBody.mark)
        }
        checkEmergency {
            confirmCall()
        }
    }

    internal fun confirmCall() {
        // The JSON body is callBody.toMap(), so every field set by the controls and the price
        // quote goes into the order.
        showDialog()
        Api.get().post("tc/userOrder/comfirmCall", callBody.toMap().toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onSuccess(datas: JsonObject?, reason: String) {
                        val obj = datas
                        if (obj != null) {
                            val orderNo = obj.optString("orderNo")
                            val orderId = obj.optString("orderId")
                            // The order is handed on only when this fragment sits inside a
                            // MainFragment; otherwise a successful reply has no effect here.
                            val parent = parentFragment
                            if (parent is MainFragment) {
                                parent.onWaitResponse(orderNo, orderId)
                            }
                        }
                    }

                    override fun onError(statusCode: Int, msg: String) {
                        super.onError(statusCode, msg)
                    }

                })
    }

    /**
     * 检测紧急联系人设
     */
    private fun checkEmergency(next: () -> Unit) {
        // Sends the user id and route. A reply of "1" lets the order go on through next. Any other
        // value opens the emergency-contact screen under request code 18, and the order is not
        // sent. A null reply does nothing.
        showDialog(null, false)
        val openid = MMKV.defaultMMKV().decodeString("userId")
        Api.get().post("tc/userOrder/isAddEmergencyContact", mapOf(
                "userId" to openid,
                "depLat" to callBody.depLat.toString(),
                "depLon" to callBody.depLon.toString(),
                "destLat" to callBody.destLat.toString(),
                "destLon" to callBody.destLon.toString()
        ).toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonPrimitive>(this@TaxiConfirmFragment) {
                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onSuccess(datas: JsonPrimitive?, reason: String) {
                        val status = datas
                        if (status != null) {
                            if (status.asString == "1") {
                                next.invoke()
                            } else {
                                startActivityForResult(AnkoInternals.createIntent(requireActivity(), EmptyEmergencyContactActivity::class.java, emptyArray<Pair<String, Any?>>()), 18)
                            }
                        }
                    }

                    override fun onError(statusCode: Int, msg: String) {
                        super.onError(statusCode, msg)
                    }

                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK results are used. Codes: 0 is the remark, 1 is the rider choice, 12 is
        // login.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1 && data != null) {
                val type = data.getIntExtra("type", 0)
                // Type 1 means the user rides themselves, so the contact fields are cleared.
                // Otherwise the returned name and phone become the contact.
                if (type == 1) {
                    tv_call4others.text = "自己乘车"
                    callBody.linkman = ""
                    callBody.linkphone = ""
                } else {
                    val name = data.getStringExtra("name")
                    val phone = data.getStringExtra("phone")
                    tv_call4others.text = name
                    callBody.linkman = name
                    callBody.linkphone = phone
                }
            } else if (requestCode == 12) {
                // After login, the socket service is started and prices are fetched again, now
                // with the userId.
                NettyClient.getInstance().startService()
                showDialog(null, false)
                getData()
            } else if (requestCode == 0 && data != null) {
                val remark = data.getStringExtra("remark")
                refreshRemark(remark)
            }
        }
    }

    /**
     * Stores the remark in callBody and swaps the labels. An empty remark shows the plain "备注"
     * prompt; otherwise "已备注" is hidden in favor of the remark text.
     */
    private fun refreshRemark(remark: String) {
        callBody.mark = remark
        if (remark.isEmpty()) {
            tv_remark.text = "备注"
            tv_remark.visible()
            tv_remark_info.gone()
        } else {
            tv_remark.text = "已备注"
            tv_remark.gone()
            tv_remark_info.visible()
            tv_remark_info.text = if (remark.isEmpty()) "无" else remark
        }
    }

    override fun onDestroy() {
        // Unregisters the receiver registered in onFirstVisibleToUser, so later broadcasts can no
        // longer reach this fragment.
        LocalBroadcastManager.getInstance(context!!)
                .unregisterReceiver(callOrderBroadcastReceiver)
        super.onDestroy()
    }

    /**
     * 跳转到登录
     */
    private fun goLogin() {
        // Request code 12, which onActivityResult handles.
        startActivityForResult(AnkoInternals.createIntent(requireActivity(), LoginActivity::class.java, emptyArray<Pair<String, Any?>>()), 12)
    }
}
