/*
 * Shows the ride-confirmation screen for a special-car call. It prices the trip for each car type,
 * lets the rider pick a car type, booking time, remark and passenger, and then places the order.
 * Every choice is written into the one CallOrderBody passed in the arguments, and that same object
 * is later sent as the order. getData fetches the car-type list and preselects the first entry,
 * and calMoney turns the selected entry into callBody.money. Confirming runs callOrder, which
 * needs a stored userId, then checkEmergency, and only then confirmCall; activity results for
 * request codes 0, 1 and 12 feed the remark, passenger and login back into the screen.
 */
package com.lantenex.jxyc.ui.special_car.fragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager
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
import com.lantenex.jxyc.ui.special_car.adapters.SelectCarTypeAdapter
import com.lantenex.jxyc.ui.user.EmptyEmergencyContactActivity
import com.lantenex.jxyc.ui.user.LoginActivity
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.ec_fragment_confirm.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class SPConfirmFragment : BaseFragment() {

    /**
     * Lazily reads the order draft from the "data" argument. The cast throws if that argument is
     * absent, so the fragment must be created with a CallOrderBody under that key. Every handler
     * below changes this one shared instance.
     */
    private val callBody by lazy { arguments?.getSerializable("data") as CallOrderBody }
    private val mCarTypes = arrayListOf<CarType>()
    /**
     * Set once in onFirstVisibleToUser; calMoney uses it to choose linePointCost over cost.
     */
    private var isRecommendPoint = false // 是否位于推荐点
    /**
     * Id of the selected car type, copied into callBody.serviceTypeId whenever the selection
     * changes; it is empty when the entry has no id.
     */
    private var carType = ""
    private var couponId = ""

    private val selectCarTypeAdapter by lazy { SelectCarTypeAdapter(mCarTypes) }

    /**
     * Any local broadcast with action packageName + ".action.call_order" submits callBody as it
     * stands, without the login and emergency-contact steps that callOrder runs first.
     */
    private val callOrderBroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                confirmCall()
            }
        }
    }

    override fun contentViewId(): Int {
        return R.layout.ec_fragment_confirm
    }

    override fun onFirstVisibleToUser() {
        ViewCompat.setElevation(tvRouteInfo, requireActivity().dip(5).toFloat())
        ViewCompat.setElevation(llInfo, requireActivity().dip(5).toFloat())
        // Registered here and removed in onDestroy, so once the fragment has first been shown, the
        // receiver lives until the fragment is destroyed.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(
                callOrderBroadcastReceiver,
                IntentFilter(context!!.packageName + ".action.call_order")
        )
        // Both departure and destination must be flagged "1". For example, isDepPoint "1" with
        // isDestPoint "0" keeps normal pricing.
        isRecommendPoint = callBody.isDepPoint == "1" && callBody.isDestPoint == "1"
        selectCarTypeAdapter.isRecommendPoint(isRecommendPoint)
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        mRecyclerView.adapter = selectCarTypeAdapter
        fl_time.setOnClickListener {
            SelectTimeDialog()
                    .withArguments(
                            "time" to callBody.bookingTimeSetting
                    ).apply {
                        // The dialog returns a list: index 0 is the label shown in tv_time and
                        // ridingTimeShow, and index 1 is the value sent as ridingTime. A new time
                        // fetches prices again, because the request to callCostList includes
                        // ridingTime.
                        setDialogListener { _, data ->
                            if (data != null && data.isNotEmpty()) {
                                tv_time.text = data[0]
                                callBody.ridingTimeShow = data[0]
                                callBody.ridingTime = data[1]
                                getData()
                            }
                        }
                    }.show(childFragmentManager, "std")
        }
        selectCarTypeAdapter.setOnItemClickListener { _, position ->
            val selectCarType = mCarTypes[position]
            // Tapping the current selection does nothing, so the list is not redrawn and the price
            // is not worked out again.
            if (selectCarType.isSelected) return@setOnItemClickListener
            // Deselects every other entry so exactly one stays selected, which calMoney relies on
            // when it takes the first selected item.
            mCarTypes.filter { it.isSelected }.forEach { it.isSelected = !it.isSelected }
            selectCarType.isSelected = !selectCarType.isSelected
            selectCarTypeAdapter.notifyDataSetChanged()
            carType = selectCarType.id ?: ""
            callBody.serviceTypeId = carType
            // calMoney reads only the selection flags and isRecommendPoint, so it can run before
            // the coupon fields are copied.
            calMoney()
            callBody.couponId = selectCarType.couponId ?: ""
            callBody.couponMoney = selectCarType.couponMoney ?: 0.0
        }
        fl_mark.setOnClickListener {
            startActivityForResult<SetRemarkActivity>(0, "content" to callBody.mark)
        }
        fl_call4others.setOnClickListener {
            // Tells the passenger screen whether the user is logged in: 1 when no userId is
            // stored, otherwise 0.
            startActivityForResult<Call4OtherActivity>(1, "type" to if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) 1 else 0)
        }

        tv_confirm.setOnClickListener {
            // Until "privacyPolicies" is stored as true, confirming goes through the policy
            // dialog. Only listener type 1 continues to callOrder; any other type leaves the order
            // unsent.
            if (!MMKV.defaultMMKV().decodeBool("privacyPolicies", false)) {
                LegalProvisionsAndPrivacyPoliciesDialog().apply {
                    this.setDialogListener { type, _ ->
                        when (type) {
                            1 -> {
                                callOrder()
                            }
                        }
                    }
                }.show(childFragmentManager, "lpapp")
            } else {
                callOrder()
            }
        }
        tv_time.text = callBody.ridingTimeShow
        // Time picking is only offered for bookings; immediate rides use the current time in
        // getData.
        if (callBody.isBooking == 1) {
            fl_time.visible()
            time_right_line.visible()
        } else {
            fl_time.gone()
            time_right_line.gone()
        }
        // Prefills the remark that an earlier callOrder saved; an empty string shows the default
        // "备注" state.
        val remark = MMKV.defaultMMKV().decodeString("userRemark", "")
        refreshRemark(remark)
        tvRouteInfo.gone()
        // Set on callBody before any order is sent, so every order from this screen carries this
        // module id.
        callBody.moduleId = "4"
        getData()
    }

    /**
     * Requests the car-type price list for the trip and rebuilds mCarTypes from it. userId is only
     * added when logged in, which is why the list is fetched again when login returns with request
     * code 12.
     */
    private fun getData() {
        val requestBody = mutableMapOf(
                "depLat" to callBody.depLat.toString(),
                "depLon" to callBody.depLon.toString(),
                "destLat" to callBody.destLat.toString(),
                "destLon" to callBody.destLon.toString()
        ).apply {
            val userId = MMKV.defaultMMKV().decodeString("userId")
            if (!userId.isNullOrEmpty()) {
                this["userId"] = userId
            }
        }
        // Bookings use the time chosen in the dialog; immediate rides send the current clock time
        // through toTime.
        val ridingTime = if (callBody.isBooking == 1) {
            callBody.ridingTime
        } else {
            System.currentTimeMillis().toTime()
        }
        requestBody["cityId"] = callBody.depCityId
        requestBody["isAppointmentOrder"] = callBody.isBooking.toString()
        requestBody["ridingTime"] = ridingTime
        Api.get()
                .get("sp/userOrder/callCostList", requestBody)
                .defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<CarType>>(this) {
                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }

                    override fun onSuccess(t: ArrayList<CarType>?, msg: String?) {
                        val data = t
                        // Replaces the list as a whole, so any earlier selection is lost and the
                        // first entry becomes selected again. A null body leaves the list empty.
                        mCarTypes.clear()
                        data?.let { mCarTypes.addAll(it) }
                        if (mCarTypes.isNotEmpty()) {
                            mCarTypes[0].isSelected = true
                            carType = mCarTypes[0].id ?: ""
                            callBody.serviceTypeId = carType
                            calMoney()
                            callBody.couponId = mCarTypes[0].couponId ?: ""
                            callBody.couponMoney = mCarTypes[0].couponMoney ?: 0.0
                            // The two colour spans are found by length. With route "12.5" and
                            // duration "30", the text is 16 characters long: the route spans 2 to
                            // 6 after "全程", and the duration spans 12 to 14, ending two characters
                            // before the closing "分钟".
                            val route = mCarTypes[0].orderKm.format()
                            val duration = mCarTypes[0].destination.format()
                            val text = "全程" + route + "公里,约行驶" + duration + "分钟"
                            tvRouteInfo.text = SpanBuilder(text)
                                    .color(context!!, 2, 2 + route.length, R.color.deep_red)
                                    .color(context!!, text.length - 2 - duration.length, text.length - 2, R.color.deep_red)
                                    .build()
                        }
                        // Runs even for an empty list, so the confirm button appears after any
                        // successful response.
                        selectCarTypeAdapter.notifyDataSetChanged()
                        tv_confirm.visible()
                    }
                })
    }

    /**
     * Sets callBody.money to the selected type's per-seat price times ridingNum, counting missing
     * prices as 0.0. For example, cost 20.0, linePointCost 15.0 and ridingNum 2 give 30.0 at a
     * recommended point and 40.0 otherwise. With nothing selected, money is left unchanged.
     */
    private fun calMoney() {
        val kotlinSelectedCar = mCarTypes.filter { it.isSelected }
        if (kotlinSelectedCar.isNotEmpty()) {
            val selectCarType = kotlinSelectedCar[0]
            val ridingNum = callBody.ridingNum.toInt()
            val pointPrice = selectCarType.cost ?: 0.0
            val linePointPrice = selectCarType.linePointCost ?: 0.0
            callBody.money = if (isRecommendPoint) {
                linePointPrice * ridingNum
            } else {
                pointPrice * ridingNum
            }
        }
    }

    /**
     * Checks a user's tap before ordering: without a stored userId it opens login and stops, so
     * the user must confirm again after logging in. A non-empty remark is saved as "userRemark"
     * for the next visit, and then the emergency-contact check runs confirmCall.
     */
    private fun callOrder() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) {
            goLogin()
            return
        }
        callBody.userId = userId
        if (callBody.mark.isNullOrEmpty().not()) {
            MMKV.defaultMMKV().encode("userRemark", callBody.mark)
        }
        checkEmergency {
            confirmCall()
        }
    }

    /**
     * Posts the whole callBody as a map. On success it passes orderNo and orderId to the parent,
     * and does nothing more when the parent is not a MainFragment or the body is null.
     */
    private fun confirmCall() {
        showDialog()
        Api.get()
                .post("sp/userOrder/comfirmCall", callBody.toMap().toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }

                    override fun onSuccess(t: JsonObject?, msg: String?) {
                        val result = t
                        result?.let {
                            val orderNo = it.optString("orderNo")
                            val orderId = it.optString("orderId")
                            (parentFragment as? MainFragment)?.onWaitResponse(orderNo, orderId)
                        }
                    }
                })
    }

    /**
     * Shows a non-cancelable progress dialog while waiting. It runs next only when the server
     * answers "1"; any other value opens the emergency-contact screen with request code 18
     * instead, and this call places no order.
     */
    private fun checkEmergency(next: () -> Unit) {
        showDialog(canCancel = false)
        Api.get()
                .post("sp/userOrder/isAddEmergencyContact",
                        mapOf(
                                "userId" to MMKV.defaultMMKV().decodeString("userId"),
                                "depLat" to callBody.depLat.toString(),
                                "depLon" to callBody.depLon.toString(),
                                "destLat" to callBody.destLat.toString(),
                                "destLon" to callBody.destLon.toString()
                        ).toRequestBody()
                )
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonPrimitive>(this) {
                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onSuccess(t: JsonPrimitive?, msg: String?) {
                        val result = t
                        result?.let {
                            if (it.asString == "1") {
                                next()
                            } else {
                                startActivityForResult<EmptyEmergencyContactActivity>(18)
                            }
                        }
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Request code 1 is the passenger screen. Type 1 means the user rides themselves, so
            // the contact fields are cleared; otherwise the returned name and phone become the
            // contact.
            if (requestCode == 1 && data != null) {
                if (data.getIntExtra("type", 0) == 1) {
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
                NettyClient.getInstance().startService()
                showDialog(canCancel = false)
                getData()
            } else if (requestCode == 0 && data != null) {
                val remark = data.getStringExtra("remark")
                refreshRemark(remark)
            }
        }
    }

    /**
     * Stores the remark in callBody and switches between the plain label and the remark text; an
     * empty remark brings back "备注".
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
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(callOrderBroadcastReceiver)
        super.onDestroy()
    }

    private fun goLogin() {
        startActivityForResult<LoginActivity>(12)
    }
}
