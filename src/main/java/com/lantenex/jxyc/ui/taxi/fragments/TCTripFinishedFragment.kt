/*
 * Shows a finished taxi order and lets the rider either pay for it or rate the driver, depending
 * on order.state. onFirstVisibleToUser wires the views and ends with refreshUI, which shows the
 * payment panel for states 8 and 15 and the rating panel otherwise. pay() branches on payType to a
 * balance, WeChat or Alipay request. Each request has its own subscriber class, which writes back
 * into this fragment's public fields (balanceMoney, payType, setPayPwd) or calls its methods. A
 * completed payment reaches onPaySuccess through PayListener or BalancePaySubscriber.
 */
package com.lantenex.jxyc.ui.taxi.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.support.v7.widget.GridLayoutManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.md5
import cn.kt.baselib.utils.visible

import com.lantenex.jxyc.R
import com.lantenex.jxyc.interfaces.PayListener
import com.lantenex.jxyc.models.EvaluateOption
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.ui.common.adapter.EvaluateOption2Adapter
import com.lantenex.jxyc.ui.taxi.ComplaintActivity
import com.lantenex.jxyc.ui.taxi.TCOrderPriceDetailActivity
import com.lantenex.jxyc.ui.taxi.TaxiOrderDetailActivity
import com.lantenex.jxyc.ui.user.BuyDeductionActivity
import com.lantenex.jxyc.ui.user.dialogs.PayPwdDialog
import com.lantenex.jxyc.utils.PayUtil
import com.lantenex.jxyc.utils.concat
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.fragment_tc_trip_finished.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class TCTripFinishedFragment : BaseFragment(), PayListener {
    /**
     * order is read once from the data argument, and the cast throws if that argument is missing.
     * onPaySuccess later changes its state in place.
     */
    private val order by lazy { arguments?.getSerializable("data") as Order }
    /**
     * The array is lazy because the synthetic views exist only after inflation. changePayTypeUI
     * relies on it holding all three pay options.
     */
    private val payTypeViews by lazy { arrayOf<TextView>(
        tv_balance_pay,
        tv_wechat,
        tv_alipay)
    }
    /**
     * This list backs the adapter set in onFirstVisibleToUser. getDefaultData refills it in place,
     * so the same instance stays bound.
     */
    private val mEvaluateOptions = ArrayList<EvaluateOption>()

    /**
     * 0. 余额支付
     * 1. 微信支付
     * 2. 支付宝支付
     */
    var payType = -1
    /**
     * WalletInfoSubscriber fills this in. Until its reply arrives the value is 0.0, so
     * canUseBalance is false unless the amount due is also 0.
     */
    var balanceMoney = 0.0
    /**
     * A non-empty value means a payment password is known to exist. CheckPayPwdSubscriber sets it,
     * and onActivityResult sets it to 1 after the set-password screen returns OK.
     */
    var setPayPwd = ""

    override fun contentViewId(): Int = R.layout.fragment_tc_trip_finished

    override fun onFirstVisibleToUser() {
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = GridLayoutManager(requireContext(), 2)
        val adapter = EvaluateOption2Adapter(mEvaluateOptions)
        // Options are locked once the order has an evaluation. Otherwise a tap toggles isSelected,
        // which submit later filters on.
        adapter.setOnItemClickListener { _, position ->
            if(order.userEvaluation != null) return@setOnItemClickListener
            mEvaluateOptions[position].apply {
                this.isSelected = !isSelected
            }
            adapter.notifyDataSetChanged()
        }
        mRecyclerView.adapter = adapter

        PayUtil.initWeChatPay(activity!!, "WECHAT_APP_ID")
        // Registering as a PayListener lets onPaySuccess run after an SDK payment; onDestroy
        // removes the registration.
        PayUtil.addPayListener(this)

        // Any rating of 1 or more shows the options and rebuilds them. Below 4 gives the complaint
        // set and 4 or more gives the praise set, so 3.5 lists six options and 4.0 lists four.
        rb_score.setOnRatingBarChangeListener { _, rating, _ ->
            if(rating >= 1) {
                ll_evaluate.visible()
                getDefaultData(rating)
            } else {
                ll_evaluate.gone()
            }
        }

        // Balance can be chosen only when it covers the amount due; otherwise payType keeps its
        // previous value.
        tv_balance_pay.setOnClickListener {
            if(canUseBalance()) {
                payType = 0
                changePayTypeUI(it)
            } else {
                Toast.makeText(requireActivity(), "余额不足，请先充值或使用其他支付方式", Toast.LENGTH_SHORT).show()
            }
        }
        tv_wechat.setOnClickListener {
            payType = 1
            changePayTypeUI(it)
        }
        tv_alipay.setOnClickListener {
            payType = 2
            changePayTypeUI(it)
        }
        tv_charge_balance.setOnClickListener {
            startActivityForResult<BuyDeductionActivity>(2)
        }

        tv_price_detail.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        tv_price_detail.paint.isAntiAlias = true

        tv_price_detail.setOnClickListener { requireActivity().startActivity<TCOrderPriceDetailActivity>("data" to order) }
        finish_price_detail.setOnClickListener { requireActivity().startActivity<TCOrderPriceDetailActivity>("data" to order) }
        tv_comment_price_detail.setOnClickListener { requireActivity().startActivity<TCOrderPriceDetailActivity>("data" to order) }

        tv_pay.setOnClickListener { pay() }

        tv_wrong_price.setOnClickListener { wrongPrice()}
        tv_submit.setOnClickListener { submit() }

        // WeChat is the default choice. WalletInfoSubscriber later switches to balance if the
        // balance covers the fare.
        payType = 1
        changePayTypeUI(tv_wechat)
        refreshUI()
    }

    /**
     * First hides every optional section, then shows what order.state needs. It runs on first
     * display and again after payment, so each branch must set its own visibility.
     */
    private fun refreshUI() {
        ll_evaluate.gone()
        tv_submit.gone()
        rl_pay.gone()
        tv_need_pay_text.gone()
        tv_cancel_detail.gone()
        tv_price_detail.visible()
        // 待支付
        when(order.state) {
            8 -> {
                tv_state.text = "选择支付方式"
                fl_score.gone()
                rl_pay.visible()
                tv_need_pay_text.visible()
                getWalletInfo()
            }
            // State 15 shows cancelMoney instead of payMoney. The price-detail link is made
            // invisible, so it keeps its space in the layout.
            15 -> {
                tv_cancel_detail.visible()
                tv_price_detail.invisible()
                tv_state.text = "选择支付方式"
                fl_score.gone()
                rl_pay.visible()
                tv_need_pay_text.visible()
                getWalletInfo()
            }
            else -> {
                fl_score.visible()
                val comment = order.userEvaluation
                if (comment != null) {
                    ll_evaluate.visible()
                    tv_state.text = "匿名评价司机"
                    rb_score.setIsIndicator(true)
                    et_content.setEnabled(false)
                    fl_comment_frame.gone()
                    tv_content.text = if (order.userEvaluation?.detail.isNullOrEmpty()) "" else "\"" + order.userEvaluation?.detail + "\""
                    // Setting the rating fires the listener registered in onFirstVisibleToUser,
                    // which refills the options. getEvaluateData runs afterwards, replaces the
                    // text and hides that list.
                    rb_score.rating = order.userEvaluation?.serviceScore ?: 0f
                    if (!order.userEvaluation?.detail.isNullOrEmpty()||!order.userEvaluation?.templateContent.isNullOrEmpty()) {
                        tv_content.visible()
                    } else {
                        tv_content.gone()
                    }
                    getEvaluateData()
                } else {
                    tv_state.text = "匿名评价司机"
                    tv_submit.visible()
                    rb_score.setIsIndicator(false)
                    et_content.setEnabled(true)
                    fl_comment_frame.visible()
                    tv_content.gone()
                    // This prefills the praise set, but ll_evaluate stays hidden until the rating
                    // listener sees 1 or more.
                    getDefaultData(5.0f)
                }
            }
        }
        // The fare shown is cancelMoney for state 15 and payMoney for every other state.
        tv_price.text = if (order.state != 15) order.payMoney.format() else order.cancelMoney.format()
        // State 9, which onPaySuccess assigns after a normal payment, swaps the ll block for the
        // finish_ views.
        if(order.state != 9) {
            ll.visible()
            finish_state.gone()
            finish_comment.gone()
        } else {
            ll.gone()
            finish_state.visible()
            finish_comment.visible()
            finish_price.text = order.payMoney.format()
        }
        // The comment price header appears only for state 9 when there is no evaluation. In that
        // case finish_comment is hidden again.
        if (order.state != 9||order.userEvaluation != null) {
            tv_comment_price_top.gone()
            tv_comment_price_detail.gone()
        } else {
            finish_comment.gone()
            tv_comment_price_top.visible()
            tv_comment_price_detail.visible()
            tv_comment_price.text = if (order.state != 15)order.payMoney.format() else order.cancelMoney.format()
        }
    }

    /**
     * Posts the user id stored in MMKV to wallet/home; WalletInfoSubscriber then updates
     * balanceMoney and the balance views.
     */
    private fun getWalletInfo() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        Api.get()
            .post("wallet/home", mapOf("id" to userId).toRequestBody())
            .defaultScheduler()
            .subscribe(WalletInfoSubscriber(true, this, this, this))
    }

    /**
     * Clearing and refilling drops any earlier selections before the bound adapter is refreshed.
     */
    private fun getDefaultData(rating: Float) {
        mEvaluateOptions.clear()
        if(rating < 4) {
            mEvaluateOptions.add(EvaluateOption("导航绕路（堵车）"))
            mEvaluateOptions.add(EvaluateOption("道路不熟"))
            mEvaluateOptions.add(EvaluateOption("服务态度恶劣"))
            mEvaluateOptions.add(EvaluateOption("未提醒系安全带"))
            mEvaluateOptions.add(EvaluateOption("有吸烟"))
            mEvaluateOptions.add(EvaluateOption("没有穿工装"))
        } else {
            mEvaluateOptions.add(EvaluateOption("车内整洁"))
            mEvaluateOptions.add(EvaluateOption("活地图路准"))
            mEvaluateOptions.add(EvaluateOption("驾驶平稳"))
            mEvaluateOptions.add(EvaluateOption("态度好服务棒"))
        }
        mRecyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Sets ll's top margin to 36dp plus 96dp when type is 1, otherwise plus 220dp, or 250dp when
     * the order has a mark. For example, type 1 gives 132dp. The margin is applied only when the
     * params are MarginLayoutParams.
     */
    fun onSheetChange(type: Int) {
        val params = ll.layoutParams
        val height = (if (type == 1) {
            requireActivity().dip(96)
        } else {
            requireActivity().dip(if(order.mark.isNullOrEmpty()) 220 else 250)
        }) + requireActivity().dip(36)
        if(params is ViewGroup.MarginLayoutParams) params.topMargin = height
        ll.layoutParams = params
    }

    /**
     * Compares balanceMoney with the amount due for states 8 and 15, where a null amount counts as
     * 0.0. Any other state needs 0.0, so the check passes.
     */
    fun canUseBalance(): Boolean {
        var money = 0.0
        money = when(order.state) {
            8 -> order.payMoney?:0.0
            15 -> order.cancelMoney?:0.0
            else -> 0.0
        }
        return balanceMoney >= money
    }

    /**
     * When templateContent is null, only the detail is shown, with its leading comma removed. The
     * option grid is hidden because stored options appear as text instead.
     */
    private fun getEvaluateData() {
        Log.d("Order", "出租车订单评价为 ${order.userEvaluation?.detail}")
        val description = if (order.userEvaluation?.detail.isNullOrEmpty()) "" else "," + order.userEvaluation?.detail
        val options = order.userEvaluation?.templateContent?.split("|")
        tv_content.text = "\"" + (options?.concat(",")?.plus(description) ?: description.removePrefix(",")) + "\""
        mRecyclerView.gone()
    }

    /**
     * Offers cancelMoney for state 15 and payMoney otherwise. Confirming with which 1 passes the
     * entered text to balancePay as the password.
     */
    fun showPayPwdDialog() {
        val money = if (order.state == 15) order.cancelMoney else order.payMoney
        val dialog = PayPwdDialog().withArguments("money" to "${money?:0.0}", "msg" to "支付金额")
        dialog.setDialogListener { which, remark ->
            if (which == 1) {
                balancePay(remark.toString())
            }
        }
        dialog.show(childFragmentManager, "ppd")
    }

    /**
     * Request code 2 is used by both the recharge screen and ComplaintActivity, so returning from
     * either one reloads the wallet, whatever the resultCode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2) {
            //充值返回后刷新余额
            getWalletInfo()
        }
        // Of the OK results only request code 5, the set-password screen, is handled. It lets the
        // next balance payment go straight to the password dialog.
        if(resultCode == Activity.RESULT_OK) {
            when(requestCode) {
                5 -> {
                    setPayPwd = "1"
                }
            }
        }
    }

    /**
     * For balance, pay() shows the password dialog when setPayPwd is known, and otherwise first
     * checks whether a password exists. WeChat and Alipay need their app installed before the
     * pay-info request is sent.
     */
    private fun pay() {
        if(payType == -1) {
            Toast.makeText(requireActivity(), "请选择支付方式", Toast.LENGTH_SHORT).show()
        } else if(payType == 0) {
            if(setPayPwd.isNotEmpty()) {
                showPayPwdDialog()
            } else {
                checkPayPwd()
            }
        } else if (payType == 1) {
            if(!PayUtil.checkSupportWeChat(context!!)) {
                Toast.makeText(requireActivity(), "请先安装微信再支付", Toast.LENGTH_SHORT).show()
                return
            }
            getWeChatPayInfo()
        } else if (payType == 2) {
            if(!PayUtil.checkAliPayState(context!!)) {
                Toast.makeText(requireActivity(), "请先安装支付宝再支付", Toast.LENGTH_SHORT).show()
                return
            }
            getAliPayInfo()
        }
    }

    /**
     * Shows a non-cancelable loading dialog and queries wallet/home; CheckPayPwdSubscriber reads
     * payPwd from the reply.
     */
    private fun checkPayPwd() {
        showDialog(canCancel = false)

        val userId = MMKV.defaultMMKV().decodeString("userId")
        Api.get()
            .post("wallet/home", mapOf("id" to userId).toRequestBody())
            .defaultScheduler()
            .subscribe(CheckPayPwdSubscriber(true, this, this, this))
    }

    /**
     * Needs a non-zero rating and at least one selected option or some text. Selected options are
     * joined with |, the same separator getEvaluateData splits on.
     */
    private fun submit() {
        val description = et_content.text.toString().trim()
        val options = mEvaluateOptions.filter { it.isSelected }
        val rating = rb_score.rating

        if(rating == 0f) {
            Toast.makeText(requireActivity(), "请先给此次服务打分", Toast.LENGTH_SHORT).show()
            return
        }
        if(options.isEmpty() && description.isEmpty()) {
            Toast.makeText(requireActivity(), "评价内容不能为空", Toast.LENGTH_SHORT).show()
            return
        }

        val userId = MMKV.defaultMMKV().decodeString("userId")
        val orderId = order.orderId ?: ""
        val driverId = order.driverId ?: ""
        val map = mutableMapOf(
            "userId" to userId,
            "driverId" to driverId,
            "orderId" to orderId,
            "serviceScore" to "$rating",
            "moduleId" to "3")
        if(description.isNotEmpty()) {
            map["detail"] = description
        }
        if(options.isNotEmpty()) {
            map["templateContent"] = options.joinToString("|"){ it.content?:"" }
        }

        showDialog()
        Api.get().post("evaluationComplaint/evaluation", map.toRequestBody())
            .defaultScheduler()
            .subscribe(SubmitEvaluationSubscriber(true, this, this, this, orderId))
    }

    /**
     * Opens the complaint screen only when the order has a non-empty driverId. Its result comes
     * back as request code 2.
     */
    private fun wrongPrice() {
        order.driverId?.let {
            if (!it.isNullOrEmpty()) {
                startActivityForResult<ComplaintActivity>(2,
                        "id" to (order.orderId ?: ""), "driverId" to it)
            }
        }
    }

    /**
     * Marks only the view passed in as selected among the three pay options, so any other view
     * deselects all three.
     */
    fun changePayTypeUI(v: View) {
        payTypeViews.forEach {
            it.isSelected = it == v
        }
    }

    /**
     * Sends the amount due, which is cancelMoney for state 15, together with the md5() digest of
     * the entered password rather than the plain text.
     */
    private fun balancePay(payPwd: String) {
        val money = if(order.state == 15) order.cancelMoney?:0.0 else order.payMoney?:0.0
        val orderNo = order.orderNo?:""
        showDialog(canCancel = false)
        Api.get().post("tc/userOrder/payOrderBalance", mapOf(
            "orderNo" to orderNo,
            "payMoney" to "$money",
            "payPwd" to payPwd.md5()
        ).toRequestBody())
            .defaultScheduler()
            .subscribe(BalancePaySubscriber(true, this, this, this, this))
    }

    /**
     * Unlike balancePay, this posts the map itself without toRequestBody().
     * WeChatPayInfoSubscriber handles the reply and starts the SDK payment.
     */
    private fun getWeChatPayInfo() {
        val money = if(order.state == 15) order.cancelMoney?:0.0 else order.payMoney?:0.0
        val orderNo = order.orderNo?:""
        val description = getString(R.string.app_name) + "乘车费用"
        showDialog(canCancel = false)
        Api.get().post("pay/wechatPay", mapOf(
            "orderNo" to orderNo,
            "body" to description,
            "price" to "$money"
        ))
            .defaultScheduler()
            .subscribe(WeChatPayInfoSubscriber(true, this, this))
    }

    private fun getAliPayInfo() {
        val money = if(order.state == 15) order.cancelMoney?:0.0 else order.payMoney?:0.0
        val orderNo = order.orderNo?:""
        // body appends the amount to the label, while subject is the label alone.
        val body = getString(R.string.app_name) + "乘车费用" + money
        val subject = getString(R.string.app_name) + "乘车费用"
        showDialog(canCancel = false)
        Api.get().post("pay/aliPay", mapOf(
            "orderNo" to orderNo,
            "subject" to subject,
            "body" to body,
            "price" to "$money"
        ))
            .defaultScheduler()
            .subscribe(AliPayInfoSubscriber(true, this, this, this))
    }

    /**
     * A null state, or any state other than 15, becomes 9 and the page is rebuilt. A state 15
     * payment is reported to the host through whenCancelPay instead. Either branch notifies the
     * host only when it is a TaxiOrderDetailActivity.
     */
    override fun onPaySuccess() {
        if(order.state == null||order.state != 15) {
            order.state = 9
            refreshUI()
            if(activity is TaxiOrderDetailActivity) {
                (activity as TaxiOrderDetailActivity).refreshState(order.state)
            }
        } else {                // 如果是取消订单的支付
            if(activity is TaxiOrderDetailActivity) {
                (activity as TaxiOrderDetailActivity).whenCancelPay()
            }
        }
    }

    /**
     * Removes this listener and unregisters the WeChat app that onFirstVisibleToUser set up.
     */
    override fun onDestroy() {
        PayUtil.removePayListener(this)
        PayUtil.unregisterApp()
        super.onDestroy()
    }
}
