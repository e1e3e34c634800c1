/*
 * Lets a rider review and confirm a special-line ride order built from the SLCallOrderBody passed
 * in the fragment arguments. On first visibility it wires the people-count, time, remark and
 * call-for-others pickers, then loads the car types from the server and preselects the first one,
 * writing its id, fare and coupon into callBody. Every picker, list click and activity result
 * changes that same callBody, which is finally posted as the order. Confirming runs in a fixed
 * order: privacy-policy check, login check, emergency contact lookup, order post, then a payment
 * dialog that hands the order to the parent MainFragment.
 */
package com.lantenex.jxyc.ui.special_line.fragments

import android.app.Activity.RESULT_OK
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.optString
import cn.kt.baselib.utils.visible
import cn.velviren.netty.NettyClient

import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.dialogs.LegalProvisionsAndPrivacyPoliciesDialog
import com.lantenex.jxyc.fragments.MainFragment
import com.lantenex.jxyc.models.CarType
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.common.Call4OtherActivity
import com.lantenex.jxyc.ui.common.SetRemarkActivity
import com.lantenex.jxyc.ui.special_line.adapters.SelectCarTypeAdapter
import com.lantenex.jxyc.ui.special_line.dialogs.SelectPayDialog
import com.lantenex.jxyc.ui.special_line.dialogs.SelectPeopleCountDialog
import com.lantenex.jxyc.ui.special_line.dialogs.SelectTimeDialog
import com.lantenex.jxyc.ui.special_line.models.SLCallOrderBody
import com.lantenex.jxyc.ui.user.EmptyEmergencyContactActivity
import com.lantenex.jxyc.ui.user.LoginActivity
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.sl_fragment_special_line_confirm.*

import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class SLConfirmFragment : BaseFragment() {


    /**
     * Set by checkEmergency from whether the contact list came back non-empty; read after payment
     * to decide whether to open the emergency contact screen.
     */
    var hasSetContact = false
    /**
     * Chooses linePointCost over cost in every fare calculation below.
     */
    var isRecommendPoint = false
    /**
     * Id of the selected car type, empty when the id is null; kept in step with
     * callBody.serviceTypeId.
     */
    var carType = ""
    private var couponId = ""//优惠券id
    /**
     * Cast on first access, so the fragment must be created with a "data" argument holding an
     * SLCallOrderBody or this throws; the same object is mutated everywhere and posted as the
     * order.
     */
    val callBody by lazy { arguments?.getSerializable("data") as SLCallOrderBody }

    /**
     * Shared by reference with the adapter, so it is cleared and refilled in place and the adapter
     * only redraws after notifyDataSetChanged.
     */
    val mCarTypes = ArrayList<CarType>()
    val selectCarTypeAdapter by lazy { SelectCarTypeAdapter(mCarTypes) }
    override fun contentViewId(): Int {
        return R.layout.sl_fragment_special_line_confirm
    }

    /**
     * Registered on first visibility and unregistered in onDestroy.
     */
    private val callOrderBroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
            }
        }
    }

    override fun onFirstVisibleToUser() {
        // True only when both flags are exactly "1"; any other value, including null, gives false.
        isRecommendPoint = callBody.isDepPoint == "1" && callBody.isDestPoint == "1"

        selectCarTypeAdapter.isRecommendPoint(isRecommendPoint)
        // context!! needs the fragment to be attached when this runs.
        LocalBroadcastManager.getInstance(context!!)
                .registerReceiver(callOrderBroadcastReceiver, IntentFilter("${context!!.packageName}.action.call_order"))
        mRecyclerView.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            adapter = selectCarTypeAdapter
        }
        fl_people_count.setOnClickListener {
            SelectPeopleCountDialog().apply {
                setDialogListener { type, peopleCount ->
                    this@SLConfirmFragment.tv_people_count.text = "${peopleCount}乘车"
                    // Strips the unit character from the dialog label, so "3人" becomes "3"; a null
                    // label falls back to "1". ridingNum is later passed to toInt(), so it must
                    // stay plain digits.
                    callBody.ridingNum = peopleCount?.replace("人", "") ?: "1"
                    selectCarTypeAdapter.setPeopleNum(callBody.ridingNum.toInt())
                    // Reprices the currently selected car with the new rider count.
                    calMoney()
                }
            }.show(childFragmentManager, "scd")
        }
        fl_time.setOnClickListener {
            SelectTimeDialog().apply {
                setDialogListener { type, bean ->
                    if (bean != null && bean.isNotEmpty()) {
                        this@SLConfirmFragment.tv_time.text = bean[0]
                        callBody.ridingTimeShow = bean[0]
                        callBody.ridingTime = bean[1]
                    }
                }
            }.show(childFragmentManager, "std")
        }
        selectCarTypeAdapter.setOnItemClickListener { adapterView: View, i: Int ->
            val bean = mCarTypes[i]
            // Tapping the already selected car does nothing, keeping the current fare and coupon.
            if (bean.isSelected) {
                return@setOnItemClickListener
            }
            // Keeps at most one car type selected, which calMoney relies on when it takes the
            // first selected entry.
            mCarTypes.forEach {
                if (it.isSelected)
                    it.isSelected = false
            }
            bean.isSelected = true
            selectCarTypeAdapter.notifyDataSetChanged()
            //切换车辆，重新计算价格
            carType = bean.id ?: ""
            callBody.serviceTypeId = carType

            val pCount = callBody.ridingNum.toInt()
            // Fare is riders times unit price, for example 2 riders at cost 30.0 gives 60.0; a
            // null price counts as 0.0.
            callBody.money = pCount * (if (isRecommendPoint) bean.linePointCost ?: 0.0 else bean.cost ?: 0.0)
            // Coupon follows the chosen car, so switching cars replaces the coupon id and amount.
            callBody.couponId = bean.couponId ?: ""
            callBody.couponMoney = bean.couponMoney ?: 0.0
        }
        fl_mark.setOnClickListener {
            // Handled under request code 0 in onActivityResult, which passes the returned remark
            // to refreshRemark.
            startActivityForResult<SetRemarkActivity>(0, "content" to callBody.mark)
        }
        fl_call4others.setOnClickListener {
            val userId = MMKV.defaultMMKV().decodeString("userId")
            // Passes 0 when a user id is stored and 1 when not; the choice comes back under
            // request code 1.
            val type = if (!userId.isNullOrEmpty()) 0 else 1
            startActivityForResult<Call4OtherActivity>(1, "type" to type)
        }
        tv_confirm.setOnClickListener {
            val isAccept = MMKV.defaultMMKV().decodeBool("privacyPolicies", false)
            // Without stored acceptance the policy dialog is shown first, and only operation 1
            // continues into the same contact check and order call.
            if (!isAccept) {
                val dialog = LegalProvisionsAndPrivacyPoliciesDialog()
                dialog.setDialogListener { operation, bean ->
                    if (operation == 1) {
                        checkEmergency {
                            callOrder()
                        }
                    }
                }
                dialog.show(childFragmentManager, "lpapp")
            } else {
                checkEmergency {
                    callOrder()
                }
            }
        }
        tv_time.text = callBody.ridingTimeShow
        // Restores the last remark saved by callOrder, or an empty one that hides the label.
        val remark = MMKV.defaultMMKV().decodeString("userRemark", "")
        refreshRemark(remark)
        callBody.moduleId = "1"
        // Loads car types last, after the body and views are set up, since the load writes fare
        // fields into callBody.
        getData()
    }

    private fun getData() {
        // seatNum is sent as the current rider count; userId is added only when logged in.
        val options = mutableMapOf("serviceLineId" to callBody.serviceLineId,
                "seatNum" to callBody.ridingNum)
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (!userId.isNullOrEmpty()) {
            options["userId"] = userId
        }
        Api.get().get("sb/userOrder/callCostList", options)
                .defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<CarType>>(this) {
                    override fun onSuccess(data: ArrayList<CarType>?, message: String?) {
                        val datas = (data as ArrayList<CarType>?)
                        mCarTypes.clear()
                        datas?.let {
                            mCarTypes.addAll(it)
                        }
                        // Preselects the first car with the same pricing as a list click; an empty
                        // result leaves carType and serviceTypeId at their earlier values.
                        if (mCarTypes.isNotEmpty()) {
                            mCarTypes[0].isSelected = true
                            carType = mCarTypes[0].id ?: ""
                            callBody.serviceTypeId = carType
                            val pCount = callBody.ridingNum.toInt()
                            callBody.money = pCount * (if (isRecommendPoint) mCarTypes[0].linePointCost
                                    ?: 0.0 else mCarTypes[0].cost ?: 0.0)
                            callBody.couponId = mCarTypes[0].couponId ?: ""
                            callBody.couponMoney = mCarTypes[0].couponMoney ?: 0.0
                        }
                        selectCarTypeAdapter.notifyDataSetChanged()
                    }

                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onError(errorCode: Int, msg: String) {
                        super.onError(errorCode, msg)
                    }
                })
    }

    private fun calMoney() {
        // Reprices the first selected car for the current rider count; with no selection money is
        // left unchanged, and unlike a list click the coupon fields are not touched.
        val tempSelectCarType = mCarTypes.filter {
            it.isSelected
        }
        if (tempSelectCarType.isNotEmpty()) {
            val bean = tempSelectCarType[0]
            val pCount = callBody.ridingNum.toInt()
            val price = (if (isRecommendPoint) bean.linePointCost else bean.cost) ?: 0.0
            callBody.money = pCount * price
        }
    }

    /**
     * When no user is stored it opens login and never runs next; otherwise it fetches the
     * contacts, records hasSetContact, then runs next, so an error response skips next.
     */
    private fun checkEmergency(next: () -> Unit) {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) {
            goLogin()
        } else {
            // The progress dialog cannot be cancelled while the contact request runs.
            showDialog(canCancel = false)
            Api.get().post("userEmergencyContact/list", mapOf("userId" to userId).toRequestBody())
                    .defaultScheduler()
                    .subscribe(object : RespSubscriber<ArrayList<*>>(this@SLConfirmFragment) {
                        override fun onSuccess(data: ArrayList<*>?, message: String?) {
                            hasSetContact = data != null && data.isNotEmpty()
                            next()
                        }

                        override fun showToast(): Boolean {
                            return true
                        }

                        override fun onError(errorCode: Int, msg: String) {
                            super.onError(errorCode, msg)

                        }
                    })
        }
    }

    /**
     * Re-reads the user id because the policy dialog path may arrive here later; a missing id
     * opens login instead of posting.
     */
    private fun callOrder() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) {
            goLogin()
        } else {
            callBody.userId = userId
            // Only a non-empty remark is saved, so clearing the remark keeps the earlier stored
            // one for next time.
            if (!callBody.mark.isNullOrEmpty())
                MMKV.defaultMMKV().encode("userRemark", callBody.mark)
            showDialog()
            Api.get().post("sb/userOrder/comfirmCall", callBody.toMap().toRequestBody())
                    .defaultScheduler()
                    .subscribe(object : RespSubscriber<JsonObject>(this@SLConfirmFragment) {
                        override fun onSuccess(data: JsonObject?, message: String?) {
                            val orderData = (data as JsonObject?)
                            // A null payload shows no payment dialog.
                            if (orderData != null) {
                                val orderNo = orderData.optString("orderNo")
                                val orderId = orderData.optString("orderId")
                                val dialog = SelectPayDialog()
                                // The payment dialog gets callBody.payMoney and the order number
                                // returned by the server.
                                dialog.withArguments("money" to callBody.payMoney, "orderNo" to orderNo)
                                dialog.setDialogListener { operation, _ ->
                                    if (operation == 1) {
                                        // The wait-for-response handoff happens only when this
                                        // fragment is hosted inside a MainFragment.
                                        if (parentFragment is MainFragment) {
                                            (parentFragment as MainFragment).onWaitResponse(orderNo, orderId)
                                        }
                                        // After a successful payment, riders with no emergency
                                        // contact are sent to set one up.
                                        if (!hasSetContact) {
                                            startActivity<EmptyEmergencyContactActivity>("type" to 2)
                                        }
                                    }
                                }
                                dialog.show(childFragmentManager, "spd")
                            }
                        }

                        override fun showToast(): Boolean {
                            return true
                        }

                        override fun onError(errorCode: Int, msg: String) {
                            super.onError(errorCode, msg)
                        }
                    })
        }
    }

    private fun goLogin() {
        // Request code 12 is handled in onActivityResult, which resumes the session after login.
        startActivityForResult<LoginActivity>(12)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK leaves callBody and the views unchanged.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                1 -> {
                    if (data != null) {
                        val type = data.getIntExtra("type", 0)
                        // Type 1 means the rider travels themselves, so the contact name and phone
                        // are cleared.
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
                    }
                }
                12 -> {
                    // After login the client service is started and car types reloaded, this time
                    // with userId in the query.
                    NettyClient.getInstance().startService()
                    showDialog(canCancel = false)
                    getData()
                }
                0 -> {
                    if (data != null) {
                        val remark = data.getStringExtra("remark")
                        refreshRemark(remark)

                    }
                }
            }
        }
    }

    /**
     * Stores the remark in callBody and shows the label only for a non-empty remark.
     */
    private fun refreshRemark(remark: String) {
        callBody.mark = remark
        if (remark.isEmpty()) {
            tv_remark_info.gone()
        } else {
            tv_remark_info.visible()
            tv_remark_info.text = if (remark.isEmpty()) "无" else remark
        }
    }

    override fun onDestroy() {
        // Pairs with the registration in onFirstVisibleToUser; context!! needs the fragment to
        // still be attached here.
        LocalBroadcastManager.getInstance(context!!)
                .unregisterReceiver(callOrderBroadcastReceiver)
        super.onDestroy()
    }
}
