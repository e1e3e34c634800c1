/*
 * Shows a centered, 300dp-wide dialog for rating a trip with a star score, optional text and a
 * grid of selectable option tags. On view creation it fills the tag list, binds it to a two-column
 * grid and requests the order details for the "id" argument. The detail subscriber then fills in
 * the driver's avatar, name and vehicle fields. Submitting posts the score, text and selected tags
 * together with the stored "userId", and a successful response toasts and closes the dialog.
 */
package com.lantenex.jxyc.ui.special_line.dialogs

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.defaultScheduler

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.EvaluateOption
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.common.adapter.EvaluateOptionAdapter
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.dialog_evaluate_trip.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.toast
import org.jetbrains.anko.wrapContent

class EvaluateTripDialog : BaseDialogFragment<String>() {

    /**
     * Both arguments fall back to an empty string when missing, so requests are still sent,
     * carrying an empty id.
     */
    private val id by lazy { arguments?.getString("id") ?: "" }
    private val driverId by lazy { arguments?.getString("driverId") ?: "" }
    /**
     * The same list is used by getData, the adapter and submit, so selections made through the
     * adapter are read back in submit.
     */
    private val mEvaluateOptions = arrayListOf<EvaluateOption>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The window is only available once the dialog exists, so its size and gravity are set
        // here rather than in onCreate.
        dialog?.window?.setLayout(requireActivity().dip(300), wrapContent)
        dialog?.window?.setGravity(Gravity.CENTER)
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_evaluate_trip, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = GridLayoutManager(context, 2)
        // Runs before the adapter is built, so the grid starts with all four options.
        getData()
        mRecyclerView.adapter = EvaluateOptionAdapter(mEvaluateOptions)
        tv_close.setOnClickListener { dismissAllowingStateLoss() }
        tv_submit.setOnClickListener { submit() }
        getOrderDetail(id)
    }

    private fun getData() {
        mEvaluateOptions.add(EvaluateOption("车内整洁"))
        mEvaluateOptions.add(EvaluateOption("活地图路准"))
        mEvaluateOptions.add(EvaluateOption("驾驶平稳"))
        mEvaluateOptions.add(EvaluateOption("态度好服务棒 "))
    }

    private fun getOrderDetail(id: String) {
        Api.get().post(
            "sb/userOrder/getOrderInfo",
            mapOf("orderId" to id).toRequestBody()
        )
            .defaultScheduler()
            .subscribe(OrderDetailSubscriber(true, this, this))
    }

    /**
     * At the only call site, helper and dialog are the same dialog instance.
     */
    private class OrderDetailSubscriber(
        private val errorToast: Boolean,
        private val helper: RequestHelper,
        private val dialog: EvaluateTripDialog
    ) : RespSubscriber<Order>(helper) {

        override fun onSuccess(data: Order?, msg: String?) {
            val order = data
            // When driver info is absent, the header views keep their layout defaults.
            val driagerInfo = order?.driverInfo
            if (driagerInfo != null) {
                dialog.headView.setImageURI(driagerInfo.avatar)
                // Name and plate are joined by a middle dot, so "Li" and "A123" give "Li·A123".
                // Brand and model are concatenated with no separator.
                dialog.tv_name.text = driagerInfo.driverName + "·" + driagerInfo.vehicleNo
                dialog.tv_car_info.text = driagerInfo.brand + driagerInfo.model
            }
        }

        override fun showToast(): Boolean {
            return errorToast
        }

        override fun onError(error: Int, msg: String) {
            super.onError(error, msg)
        }

    }

    private fun submit() {
        val input = et_content.text.toString()
        val content = input.trim()
        val options = mEvaluateOptions.filter { it.isSelected }
        val score = rb_score.rating
        // A rating of zero means no star was chosen, so the method shows a toast and returns
        // without sending anything.
        if (score == 0f) {
            requireActivity().toast("请先给此次服务打分")
            return
        }
        // Values are nullable because decodeString returns null when no userId is stored.
        val params = mutableMapOf<String, String?>()
        params["userId"] = MMKV.defaultMMKV().decodeString("userId")
        params["driverId"] = driverId
        params["orderId"] = id
        // The float rating is sent as text, so 4.5f becomes "4.5".
        params["serviceScore"] = score.toString()
        params["moduleId"] = "1"
        // The detail and templateContent keys are left out entirely when they would be empty.
        if (content.isNotEmpty()) params["detail"] = content
        if (options.isNotEmpty()) params["templateContent"] =
            options.joinToString("|") { it.content ?: "" }
        showPD()
        Api.get().post(
            "evaluationComplaint/evaluation",
            params.toRequestBody()
        )
            .defaultScheduler()
            .subscribe(SubmitSubscriber(true, this, this))
    }

    private class SubmitSubscriber(
        private val errorToast: Boolean,
        private val helper: RequestHelper,
        private val dialog: EvaluateTripDialog
    ) : RespSubscriber<Any>(helper) {

        /**
         * Any successful response closes the dialog, and the response data is ignored.
         */
        override fun onSuccess(data: Any?, msg: String?) {
            dialog.requireActivity().toast("评价成功")
            dialog.dismissAllowingStateLoss()
        }

        override fun showToast(): Boolean {
            return errorToast
        }

        override fun onError(error: Int, msg: String) {
            super.onError(error, msg)
        }

    }

}
