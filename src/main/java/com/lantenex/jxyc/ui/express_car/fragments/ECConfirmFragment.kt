/*
 * Shows the confirmation step of an express-car order and fills in the CallOrderBody passed
 * through the fragment arguments. It fetches the priced car types for the route and riding time,
 * then writes back into that same body the user's choices: car type, riding time, remark and a
 * passenger for someone else. Confirming runs privacy consent, then a login check, then an
 * emergency-contact check, and only then posts the order; the returned order number and id go to a
 * parent MainFragment. A local broadcast with action "<package>.action.call_order" posts the order
 * directly and skips those checks. The receiver is registered in onFirstVisibleToUser and
 * unregistered in onDestroy.
 */
package com.lantenex.jxyc.ui.express_car.fragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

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
import com.lantenex.jxyc.ui.express_car.adapters.SelectCarTypeAdapter
import com.lantenex.jxyc.ui.user.EmptyEmergencyContactActivity
import com.lantenex.jxyc.ui.user.LoginActivity
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.ec_fragment_confirm.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class ECConfirmFragment : BaseFragment() {
    /**
     * True only when both callBody.isDepPoint and callBody.isDestPoint are "1"; it makes every
     * price calculation use linePointCost instead of cost.
     */
    private var isRecommendPoint: Boolean = false
    /**
     * Holds the id of the selected car type and is copied into callBody.serviceTypeId each time
     * the selection changes.
     */
    private var carType: String = ""
    private var couponId = ""
    /**
     * Precondition: the arguments must hold a CallOrderBody under "data", or the cast throws on
     * first access; every edit on this screen changes this one object, and that object is what
     * gets posted.
     */
    private val callBody: CallOrderBody by lazy {
        arguments?.getSerializable("data") as CallOrderBody
    }
    /**
     * Backs the adapter; getData clears and refills it, and the selected item is marked by the
     * isSelected flag on each CarType.
     */
    private val mCarTypes = ArrayList<CarType>()
    private val selectCarTypeAdapter: SelectCarTypeAdapter by lazy {
        SelectCarTypeAdapter(mCarTypes)
    }

    override fun contentViewId(): Int = R.layout.ec_fragment_confirm

    /**
     * Lazy, so registration and unregistration use the same instance; onReceive goes straight to
     * confirmCall without the login or emergency-contact checks.
     */
    private val callOrderBroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                confirmCall()
            }
        }
    }

    override fun onFirstVisibleToUser() {
        ViewCompat.setElevation(tvRouteInfo, requireActivity().dip(5).toFloat())
        ViewCompat.setElevation(llInfo, requireActivity().dip(5).toFloat())
        LocalBroadcastManager.getInstance(context!!).registerReceiver(
            callOrderBroadcastReceiver,
            IntentFilter("${context!!.packageName}.action.call_order")
        )
        // 判断是否为推荐路线
        isRecommendPoint = callBody.isDepPoint == "1" && callBody.isDestPoint == "1"
        selectCarTypeAdapter.isRecommendPoint(isRecommendPoint)
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        mRecyclerView.adapter = selectCarTypeAdapter
        fl_time.setOnClickListener {
            //选择日期
            val selectTimeDialog = SelectTimeDialog()
            // The dialog receives callBody.bookingTimeSetting under the "time" key.
            selectTimeDialog.withArguments("time" to callBody.bookingTimeSetting)
            selectTimeDialog.setDialogListener { id, time ->
                if (!time.isNullOrEmpty()) {
                    tv_time.text = time[0]
                    callBody.ridingTimeShow = time[0]
                    callBody.ridingTime = time[1]
                    getData()
                }
            }
            selectTimeDialog.show(childFragmentManager, "std")
        }
        // Keeps a single selection: tapping the item already selected returns early, otherwise all
        // flags are cleared before the tapped one is set.
        selectCarTypeAdapter.setOnItemClickListener { _, position ->
            val data = mCarTypes[position]
            // 判断是否已经选中了
            if (data.isSelected) {
                return@setOnItemClickListener
            }
            mCarTypes.forEach {
                if (it.isSelected) {
                    it.isSelected = false
                }
            }
            data.isSelected = true
            selectCarTypeAdapter.notifyDataSetChanged()
            carType = data.id ?: ""
            callBody.serviceTypeId = carType
            // Money is riders times the unit price, for example 2 riders with cost 35.0 gives
            // 70.0; a null price counts as 0.0, so the total is 0.0.
            val ridingNum = callBody.ridingNum.toInt()
            callBody.money = if (isRecommendPoint) {
                //是推荐路线
                ridingNum * (data.linePointCost ?: 0.0)
            } else {
                ridingNum * (data.cost ?: 0.0)
            }
            // The coupon comes from the selected car type, so changing the type replaces the
            // coupon as well.
            callBody.couponId = data.couponId ?: ""
            callBody.couponMoney = data.couponMoney ?: 0.0
        }
        fl_mark.setOnClickListener {
            startActivityForResult<SetRemarkActivity>(
                0, "content" to callBody.mark
            )
        }
        fl_call4others.setOnClickListener {
            // Passes type 1 when no userId is stored and 0 otherwise; the chosen passenger comes
            // back through onActivityResult with request code 1.
            val userId: String? = MMKV.defaultMMKV().decodeString("userId")
            val type = if (userId.isNullOrEmpty()) 1 else 0
            startActivityForResult<Call4OtherActivity>(1, "type" to type)
        }
        tv_confirm.setOnClickListener {
            // The consent flag defaults to false; only dialog id 1 continues to callOrder, and any
            // other id stops here.
            val privacyPolicies: Boolean = MMKV.defaultMMKV().decodeBool("privacyPolicies", false)
            if (!privacyPolicies) {
                val legalProvisionsAndPrivacyPoliciesDialog =
                    LegalProvisionsAndPrivacyPoliciesDialog()
                legalProvisionsAndPrivacyPoliciesDialog.setDialogListener { id, _ ->
                    if (id == 1) {
                        this@ECConfirmFragment.callOrder()
                    }
                }
                legalProvisionsAndPrivacyPoliciesDialog.show(childFragmentManager, "lpapp")
            } else {
                this@ECConfirmFragment.callOrder()
            }
        }
        tv_time.text = this@ECConfirmFragment.callBody.ridingTimeShow
        // The time row appears only for booking orders (isBooking == 1); other orders use the
        // current time in getData.
        if (callBody.isBooking == 1) {
            fl_time.visible()
            time_right_line.visible()
        } else {
            fl_time.gone()
            time_right_line.gone()
        }
        // Pre-fills the remark saved by callOrder on an earlier order, or an empty remark if none
        // was saved.
        val remark = MMKV.defaultMMKV().decodeString("userRemark", "")
        refreshRemark(remark)

        // Hidden here; getData only sets its text and never shows it again.
        tvRouteInfo.gone()
        // Set before the first request so that every later post of callBody carries it.
        callBody.moduleId = "2"
        getData()
    }


    // 获取数据
    private fun getData() {
        // The coordinates are sent as strings; userId is added only when the user is logged in;
        // ridingTime is the chosen time for bookings, otherwise the current time formatted by
        // toTime.
        val params = mutableMapOf(
            "depLat" to callBody.depLat.toString(),
            "depLon" to callBody.depLon.toString(),
            "destLat" to callBody.destLat.toString(),
            "destLon" to callBody.destLon.toString()
        )
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (!userId.isNullOrEmpty()) {
            params["userId"] = userId
        }
        val currentTime = if (callBody.isBooking == 1) {
            callBody.ridingTime
        } else {
            System.currentTimeMillis().toTime()
        }
        params["cityId"] = callBody.depCityId
        params["isAppointmentOrder"] = callBody.isBooking.toString()
        params["ridingTime"] = currentTime
        Api.get().get("ec/userOrder/callCostList", params).defaultScheduler()
            .subscribe(object :
                RespSubscriber<ArrayList<CarType>>(this) {
                override fun showToast(): Boolean = true
                override fun onSuccess(result: ArrayList<CarType>?, message: String?) {
                    val data = result
                    // The list is replaced, not merged, so a null result leaves it empty.
                    mCarTypes.clear()
                    data?.let {
                        mCarTypes.addAll(it)
                    }
                    if (mCarTypes.isNotEmpty()) {
                        // 默认选择第一个
                        mCarTypes[0].isSelected = true
                        carType = mCarTypes[0].id ?: ""
                        callBody.serviceTypeId = carType
                        val ridingNum = callBody.ridingNum.toInt()
                        callBody.money = if (isRecommendPoint) {
                            //是推荐路线
                            ridingNum * (mCarTypes[0].linePointCost ?: 0.0)
                        } else {
                            ridingNum * (mCarTypes[0].cost ?: 0.0)
                        }
                        callBody.couponId = mCarTypes[0].couponId ?: ""
                        callBody.couponMoney = mCarTypes[0].couponMoney ?: 0.0
                        val distance = mCarTypes[0].orderKm.format()
                        val time = mCarTypes[0].destination.format()
                        // SpanBuilder colours two ranges: the distance starts after the
                        // two-character prefix "全程", and the time ends before the two-character
                        // suffix "分钟". For distance "12.5" the first range is 2 to 6.
                        val originalStr = "全程${distance}公里,约行驶${time}分钟"
                        tvRouteInfo.text =
                            SpanBuilder(originalStr).color(
                                context!!,
                                2,
                                2 + distance.length,
                                R.color.deep_red
                            )
                                .color(
                                    context!!,
                                    originalStr.length - 2 - time.length,
                                    originalStr.length - 2,
                                    R.color.deep_red
                                ).build()
                    }
                    // Runs even when the list is empty, so the adapter drops stale items; the
                    // confirm button is shown after any successful load.
                    selectCarTypeAdapter.notifyDataSetChanged()
                    tv_confirm.visible()
                }

                override fun onError(code: Int, message: String) {
                    super.onError(code, message)
                }

            })
    }

    /**
     * Recomputes callBody.money from the first item flagged selected, using the same
     * recommended-route rule; with no selection callBody is left unchanged.
     */
    private fun calMoney() {
        val seletedType = mCarTypes.filter {
            it.isSelected
        }
        if (seletedType.isNotEmpty()) {
            val selectCarType = seletedType[0]
            val ridingNum = callBody.ridingNum.toInt()
            callBody.money = if (isRecommendPoint) {
                //是推荐路线
                ridingNum * (selectCarType.linePointCost ?: 0.0)
            } else {
                ridingNum * (selectCarType.cost ?: 0.0)
            }
        }
    }

    /**
     * Without a stored userId it opens login with request 12; returning from login reloads prices
     * and does not place the order. A non-empty remark is saved so that the next order pre-fills
     * it.
     */
    fun callOrder() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) {
            goLogin()
        } else {
            callBody.userId = userId
            if (!callBody.mark.isNullOrEmpty()) {
                MMKV.defaultMMKV().encode("userRemark", callBody.mark)
            }
            checkEmergency {
                confirmCall()
            }
        }
    }

    fun confirmCall() {
        showDialog()
        // Posts the entire callBody map, so everything set on this screen is sent.
        Api.get().post("ec/userOrder/comfirmCall", callBody.toMap().toRequestBody()).defaultScheduler()
            .subscribe(object :
                RespSubscriber<JsonObject>(this) {
                override fun showToast(): Boolean = true
                override fun onSuccess(result: JsonObject?, message: String?) {
                    val data: JsonObject? = result
                    data?.let {
                        // Only a parent that is a MainFragment receives the order number and id;
                        // with any other parent, or a null result, nothing more happens after a
                        // successful post.
                        val orderNo = it.optString("orderNo")
                        val orderId = it.optString("orderId")
                        val fragment = parentFragment
                        if (fragment is MainFragment) {
                            fragment.onWaitResponse(orderNo, orderId)
                        }
                    }
                }

                override fun onError(code: Int, message: String) {
                    super.onError(code, message)
                }
            })
    }

    /**
     * 检查是否添加紧急联系人
     */
    private fun checkEmergency(next: () -> Unit) {
        showDialog(null, false)
        val userId = MMKV.defaultMMKV().decodeString("userId")
        // Sends the userId together with both endpoints of the route.
        Api.get().post(
            "ec/userOrder/isAddEmergencyContact", mapOf(
                "userId" to userId,
                "depLat" to callBody.depLat.toString(),
                "depLon" to callBody.depLon.toString(),
                "destLat" to callBody.destLat.toString(),
                "destLon" to callBody.destLon.toString()

            ).toRequestBody()
        ).defaultScheduler()
            .subscribe(object :
                RespSubscriber<JsonPrimitive>(this) {
                override fun showToast(): Boolean = true
                override fun onSuccess(result: JsonPrimitive?, message: String?) {
                    val data = result
                    data?.let {
                        // The server answers "1" when a contact already exists, and next runs;
                        // otherwise it opens EmptyEmergencyContactActivity with request 18, and
                        // the order call does not continue from this method.
                        if (it.asString == "1") {
                            //添加过了
                            next()
                        } else {
                            startActivityForResult<EmptyEmergencyContactActivity>(18)
                        }
                    }
                }

                override fun onError(code: Int, message: String) {
                    super.onError(code, message)
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is handled. Request 1 sets the passenger: type 1 means the user rides,
        // which clears linkman and linkphone. Request 12 follows login. Request 0 returns a
        // remark.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1 && data != null) {
                val type = data.getIntExtra("type", 0)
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
                //登录后返回刷新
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
     * Stores the remark in callBody and switches the labels: an empty remark shows the "备注" label,
     * and a non-empty one shows the remark text instead.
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
            tv_remark_info.text = if (remark.isEmpty()) {
                "无"
            } else {
                remark
            }
        }

    }

    override fun onDestroy() {
        // Pairs with the registration in onFirstVisibleToUser and runs before super.onDestroy
        // while context is still available.
        LocalBroadcastManager.getInstance(context!!)
            .unregisterReceiver(callOrderBroadcastReceiver)
        super.onDestroy()
    }

    private fun goLogin() {
        // Request code 12 routes the return to the reload branch in onActivityResult.
        startActivityForResult<LoginActivity>(12)
    }
}
