/*
 * Shows the end of a ride: either a payment panel charging payMoney (or cancelMoney in state 15),
 * or a panel where the rider scores the driver, picks tags and writes text. refreshUI reads the
 * Order's state to choose which views show, and onPaySuccess moves the state to 9 and redraws.
 * Requests are posted from here, while the TripFinished*Subscriber classes take the replies and
 * call back through payType, balanceMoney, setPayPwd, canUseBalance, changePayTypeUI,
 * showPayPwdDialog and onPaySuccess. onFirstVisibleToUser wires every listener and then calls
 * refreshUI.
 */
package com.lantenex.jxyc.ui.express_car.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.support.v7.widget.GridLayoutManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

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
import com.lantenex.jxyc.ui.express_car.OrderDetailActivity
import com.lantenex.jxyc.ui.express_car.OrderPriceDetailActivity
import com.lantenex.jxyc.ui.user.BuyDeductionActivity
import com.lantenex.jxyc.ui.user.dialogs.PayPwdDialog
import com.lantenex.jxyc.utils.PayUtil
import com.lantenex.jxyc.utils.concat
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.fragment_trip_finished.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.toast
import org.jetbrains.anko.support.v4.withArguments

class TripFinishedFragment : BaseFragment(), PayListener {

    /**
     * Read from the "data" argument on first use; the non-null cast means the fragment must be
     * created with an Order there.
     */
    private val order: Order by lazy {
        arguments?.getSerializable("data") as Order
    }

    /**
     * The adapter shares this list, so getDefaultData refills it in place and only needs a redraw.
     */
    private val mEvaluateOptions = ArrayList<EvaluateOption>()
    /**
     * Lazy because the synthetic view references only resolve once the layout exists.
     */
    private val payTypeViews: Array<TextView> by lazy {
        arrayOf<TextView>(tv_balance_pay, tv_wechat, tv_alipay)
    }
    /**
     * pay() reads -1 as none chosen, 0 as balance, 1 as WeChat and 2 as Alipay;
     * TripFinishedWalletSubscriber may also set 0.
     */
    var payType = -1
    /**
     * Stays 0.0 until TripFinishedWalletSubscriber fills it, so canUseBalance fails before then
     * whenever a positive amount is due.
     */
    var balanceMoney = 0.0

    override fun contentViewId(): Int {
        return R.layout.fragment_trip_finished
    }

    override fun onFirstVisibleToUser() {
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = GridLayoutManager(requireContext(), 2)
        val adapter = EvaluateOption2Adapter(mEvaluateOptions)
        // Taps are ignored once the order has an evaluation. Otherwise they toggle the tag, and
        // submit sends every selected one.
        adapter.setOnItemClickListener { _, position ->
            if (order.userEvaluation != null) {
                return@setOnItemClickListener
            }

            val option = mEvaluateOptions[position]
            option.isSelected = !option.isSelected
            adapter.notifyDataSetChanged()
        }
        mRecyclerView.adapter = adapter
        // Paired with onDestroy, which removes the listener and unregisters the app.
        PayUtil.initWeChatPay(activity!!, "YOUR_WECHAT_APP_ID")
        PayUtil.addPayListener(this)

        // A rating of 1 or more shows the tag panel and rebuilds the tags for that score, which
        // drops earlier selections.
        rb_score.setOnRatingBarChangeListener { _, rating, _ ->
            if (rating >= 1) {
                ll_evaluate.visible()
                getDefaultData(rating)
            } else {
                ll_evaluate.gone()
            }
        }

        // Balance can be chosen only after the wallet reply has set a large enough balanceMoney.
        tv_balance_pay.setOnClickListener {
            if (canUseBalance()) {
                payType = 0
                changePayTypeUI(it)
            } else {
                toast("余额不足，请先充值或使用其他支付方式")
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

        // Request code 2. On return, onActivityResult refetches the wallet whatever the result
        // code.
        tv_charge_balance.setOnClickListener {
            startActivityForResult<BuyDeductionActivity>(2)
        }

        tv_price_detail.paint.flags = Paint.UNDERLINE_TEXT_FLAG

        tv_price_detail.paint.isAntiAlias = true

        tv_price_detail.setOnClickListener {
            showPriceDetail()
        }
        tv_comment_price_detail.setOnClickListener {
            showPriceDetail()
        }
        finish_price_detail.setOnClickListener {
            showPriceDetail()
        }

        tv_pay.setOnClickListener {
            pay()
        }

        tv_submit.setOnClickListener {
            submit()
        }

        // WeChat is the default. The wallet request started by refreshUI may switch the choice to
        // balance when its reply arrives.
        payType = 1
        changePayTypeUI(tv_wechat)

        refreshUI()

    }

    /**
     * Hides every optional view first and then shows only what the state needs, so the method can
     * be rerun after the state changes.
     */
    private fun refreshUI() {
        ll_evaluate.gone()
        tv_submit.gone()
        rl_pay.gone()
        tv_need_pay_text.gone()
        tv_cancel_detail.gone()
        tv_price_detail.visible()
        // States 8 and 15 both show the payment panel and fetch the wallet. State 15 also shows
        // the cancel detail and hides the price link with invisible, which keeps its space.
        if (order.state == 8) {
            tv_state.text = "选择支付方式"
            fl_score.gone()
            rl_pay.visible()
            tv_need_pay_text.visible()
            getWalletInfo()
        } else if (order.state == 15) {
            tv_cancel_detail.visible()
            tv_price_detail.invisible()
            tv_state.text = "选择支付方式"
            fl_score.gone()
            rl_pay.visible()
            tv_need_pay_text.visible()
            getWalletInfo()
        } else {
            // Any other state shows the rating area. It is read-only with the stored score and
            // text when an evaluation exists, and editable with the tags for a 5 score when not.
            fl_score.visible()
            val oEvaluate = order.userEvaluation
            if (oEvaluate != null) {
                ll_evaluate.visible()
                tv_state.text = "匿名评价司机"
                rb_score.setIsIndicator(true)
                et_content.isEnabled = false
                fl_comment_frame.gone()
                tv_content.text = order.userEvaluation?.detail
                rb_score.rating = order.userEvaluation?.serviceScore ?: 0.0f

                if (order.userEvaluation?.detail.isNullOrEmpty() &&
                    order.userEvaluation?.templateContent.isNullOrEmpty()
                ) {
                    //如果没有具体评价内容和Tag
                    tv_content.gone()
                } else {
                    tv_content.visible()
                }

                getEvaluateData()

            } else {
                tv_state.text = "匿名评价司机"
                tv_submit.visible()
                rb_score.setIsIndicator(false)
                et_content.isEnabled = true
                fl_comment_frame.visible()
                tv_content.gone()
                getDefaultData(5f)
            }
        }

        // State 15 shows cancelMoney; every other state shows payMoney.
        tv_price.text = if (order.state != 15) order.payMoney.format() else order.cancelMoney.format()

        // State 9, which onPaySuccess sets, swaps the price block for the finished views.
        if (order.state == 9) {
            ll.gone()
            finish_state.visible()
            finish_comment.visible()

            finish_price.text = order.payMoney.format()
        } else {
            ll.visible()
            finish_state.gone()
            finish_comment.gone()
        }

        // A state-9 order with no evaluation shows the fare beside the comment area, with its own
        // price-detail link.
        if (order.state == 9 && order.userEvaluation == null) {
            finish_comment.gone()
            tv_comment_price_top.visible()
            tv_comment_price_detail.visible()
            tv_comment_price.text = if (order.state != 15) order.payMoney.format() else order.cancelMoney.format()
        } else {
            tv_comment_price_top.gone()
            tv_comment_price_detail.gone()
        }
    }

    /**
     * Posts the stored userId to wallet/home. TripFinishedWalletSubscriber then sets balanceMoney
     * and may change the pay type.
     */
    private fun getWalletInfo() {
        val uid = MMKV.defaultMMKV().decodeString("userId")
        Api.get().post("wallet/home", mapOf("id" to uid).toRequestBody())
                .defaultScheduler()
                .subscribe(TripFinishedWalletSubscriber(true, this, this, this))
    }

    private fun getEvaluateData() {
        Log.d("Order", "快车订单评价为 ${order.userEvaluation?.detail}")

        Log.d("Order", "快车订单评价Tag为 ${order.userEvaluation?.templateContent}")

        // Empty without detail, the bare detail without tags, and a comma plus the detail when
        // both exist, so the detail follows the tag text as one more item.
        val template = if (order.userEvaluation?.detail.isNullOrEmpty()) "" else if (order.userEvaluation?.templateContent.isNullOrEmpty()) "${order.userEvaluation?.detail}" else ",${order.userEvaluation?.detail}"
        // Tags are stored with "|" between them, the same separator submit joins with.
        val tagList = order.userEvaluation?.templateContent?.split("|")

        Log.d("Order", "快车订单评价Tag分解为 $tagList")

        tv_content.text = "\"${tagList?.concat(",") ?: ""}$template\""

        Log.d("Order", """快车订单评显示为 ${"\""}${tagList?.concat(",")}$template${"\""}""")
        // A stored evaluation shows only as text, so the tag grid is hidden.
        mRecyclerView.gone()
    }

    /**
     * A score below 4 gets six complaint tags, and 4 or more gets four praise tags. The objects
     * are new, so no tag starts selected.
     */
    private fun getDefaultData(rating: Float) {
        mEvaluateOptions.clear()
        if (rating < 4) {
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
     * Sets the top margin of ll. Type 1 gives 96dp; other types give 220dp, or 250dp when the
     * order has a mark; each adds 36dp. For example, type 1 gives 132dp in pixels. Non-margin
     * layout params are left unchanged.
     */
    fun onSheetChange(type: Int) {
        val lp = ll.layoutParams
        val height = (if (type == 1) {
            requireActivity().dip(96)
        } else {
            if (order.mark.isNullOrEmpty()) requireActivity().dip(220) else requireActivity().dip(250)
        }) + requireActivity().dip(36)
        if (lp is ViewGroup.MarginLayoutParams) {
            lp.topMargin = height
        }

        ll.layoutParams = lp
    }

    /**
     * Needs payMoney in state 8 and cancelMoney in state 15, with a missing amount counted as 0.0.
     * In other states the need is 0.0, so the method returns true. For example, a balance of 12.5
     * against a payMoney of 20.0 returns false.
     */
    fun canUseBalance(): Boolean {
        val needMoney = if (order.state == 8) {
            order.payMoney ?: 0.0
        } else if (order.state == 15) {
            order.cancelMoney ?: 0.0
        } else {
            0.0
        }
        return balanceMoney >= needMoney
    }

    /**
     * Empty until a password is known to exist. TripFinishedCheckPayPwdSubscriber fills it, or it
     * becomes "1" after SetTradePwd2Activity returns OK; once set, pay() opens the dialog
     * directly.
     */
    var setPayPwd = ""
    /**
     * The dialog shows cancelMoney in state 15 and payMoney otherwise. Button 1 passes the entered
     * text to balancePay.
     */
    fun showPayPwdDialog() {
        val needMoney = if (order.state != 15) {
            order.payMoney ?: 0.0
        } else {
            order.cancelMoney ?: 0.0
        }
        PayPwdDialog()
                .withArguments("money" to needMoney.toString(),
                        "msg" to "支付金额")
                .apply {
                    setDialogListener { which, data ->
                        if (which == 1) {
                            balancePay(data.toString())
                        }
                    }
                }
                .show(childFragmentManager, "ppd")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Placed before the result check, so the wallet is refetched even when the recharge screen
        // was cancelled.
        if (requestCode == 2) {
            //充值返回后刷新余额
            getWalletInfo()
        }
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                //设置支付密码
                5 -> {
                    // Only records that a password now exists; the user must tap pay again.
                    setPayPwd = "1"
                }
            }
        }
    }

    /**
     * Balance payment asks for the password, and checks with the server first only while setPayPwd
     * is empty. WeChat and Alipay stop with a toast if their app check fails; otherwise they
     * request payment data from the server.
     */
    private fun pay() {
        if (payType == -1) {
            toast("请选择支付方式")
        } else if (payType == 0) {
            //余额支付

            if (setPayPwd.isNotEmpty()) {
                showPayPwdDialog()
            } else {
                checkPayPwd()
            }
        } else if (payType == 1) {
            if (!PayUtil.checkSupportWeChat(context!!)) {
                toast("请先安装微信再支付")
                return
            }
            getWeChatPayInfo()

        } else if (payType == 2) {
            if (!PayUtil.checkAliPayState(context!!)) {
                toast("请先安装支付宝再支付")
                return
            }
            getAliPayInfo()
        }
    }

    /**
     * Shows a blocking dialog and then sends the same wallet/home request as getWalletInfo, but
     * TripFinishedCheckPayPwdSubscriber reads payPwd from the reply.
     */
    private fun checkPayPwd() {
        showDialog(canCancel = false)
        val uid = MMKV.defaultMMKV().decodeString("userId")
        Api.get().post("wallet/home", mapOf("id" to uid).toRequestBody())
                .defaultScheduler()
                .subscribe(TripFinishedCheckPayPwdSubscriber(true, this, this, this))
    }

    /**
     * Requires a nonzero score and at least one selected tag or non-blank text. The trimmed text
     * is what gets checked and sent.
     */
    private fun submit() {
        val content = et_content.text.toString().trim()
        val serviceScore = rb_score.rating
        val evaluateTags = mEvaluateOptions.filter {
            it.isSelected
        }

        if (serviceScore == 0f) {
            toast("请先给此次服务打分")
            return
        }

        if (evaluateTags.isEmpty() && content.isEmpty()) {
            toast("评价内容不能为空")
            return
        }
        val uid = MMKV.defaultMMKV().decodeString("userId")
        val orderId = order.orderId ?: ""
        val driverId = order.driverId ?: ""

        // serviceScore goes as a float string such as "4.0". moduleId comes from
        // OrderDetailActivity, or 2 for any other host.
        val params = mutableMapOf(
                "userId" to uid,
                "driverId" to driverId,
                "orderId" to orderId,
                "serviceScore" to serviceScore.toString(),
                "moduleId" to ((activity as? OrderDetailActivity)?.moduleId ?: 2).toString()
        )

        if (content.isNotEmpty()) {
            params["detail"] = content
        }

        if (evaluateTags.isNotEmpty()) {
            // Selected tags A and B become "A|B", the format getEvaluateData splits. A null tag
            // content becomes an empty item.
            val evaluateContent = evaluateTags.joinToString("|") { it.content ?: "" }

            params["templateContent"] = evaluateContent
        }

        showDialog()
        // orderId also goes to the subscriber, which reloads the order detail after success.
        Api.get().post("evaluationComplaint/evaluation", params.toRequestBody())
                .defaultScheduler()
                .subscribe(TripFinishedSubmitSubscriber(true, this, this, this, orderId))
    }

    /** 所在订单详情页的接口前缀：快车 ec，专车 sp */
    internal val module get() = (activity as? OrderDetailActivity)?.module ?: "ec"

    /**
     * Uses the host's priceDetailActivity when the host is OrderDetailActivity, or
     * OrderPriceDetailActivity otherwise, and passes the order under "data".
     */
    private fun showPriceDetail() {
        startActivity(Intent(activity, (activity as? OrderDetailActivity)?.priceDetailActivity ?: OrderPriceDetailActivity::class.java).putExtra("data", order))
    }

    /**
     * Selects only the given view and clears the other two, so one pay type shows as chosen.
     */
    fun changePayTypeUI(view: View) {
        payTypeViews.forEach {
            it.isSelected = it == view
        }
    }

    /**
     * Pays cancelMoney in state 15 and payMoney otherwise, under the module path prefix. Only the
     * MD5 of the entered password is sent.
     */
    private fun balancePay(pwd: String) {
        val needMoney = if (order.state != 15) {
            order.payMoney ?: 0.0
        } else {
            order.cancelMoney ?: 0.0
        }
        val orderNo = order.orderNo ?: ""
        Log.d("Order", "快车订单余额支付开始,OrderNo = $orderNo")
        showDialog(canCancel = false)
        Api.get().post("$module/userOrder/payOrderBalance",
                mapOf(
                        "orderNo" to orderNo,
                        "payMoney" to needMoney.toString(),
                        "payPwd" to pwd.md5()).toRequestBody())
                .defaultScheduler()
                .subscribe(TripFinishedBalancePaySubscriber(true, this, this, this))
    }

    /**
     * Uses the same amount rule as balancePay. The price is the Double's string, so 25.0 is sent
     * as "25.0".
     */
    private fun getWeChatPayInfo() {
        val needMoney = if (order.state != 15) {
            order.payMoney ?: 0.0
        } else {
            order.cancelMoney ?: 0.0
        }

        val orderNo = order.orderNo ?: ""
        val appName = getString(R.string.app_name)
        val body = "$appName" + "乘车费用"
        showDialog(canCancel = false)
        Api.get().post("pay/wechatPay", mapOf("orderNo" to orderNo,
                "body" to body,
                "price" to needMoney.toString()))
                .defaultScheduler()
                .subscribe(TripFinishedWeChatPaySubscriber(true, this, this))
    }

    private fun getAliPayInfo() {

        val needMoney = if (order.state != 15) {
            order.payMoney ?: 0.0
        } else {
            order.cancelMoney ?: 0.0
        }

        val orderNo = order.orderNo ?: ""
        val appName = getString(R.string.app_name)
        // Unlike subject, body also carries the amount: the app name, the fare text, then for
        // example "25.0".
        val body = "$appName" + "乘车费用" + "$needMoney"
        val subject = "$appName" + "乘车费用"
        showDialog(canCancel = false)

        Api.get().post("pay/aliPay", mapOf("orderNo" to orderNo,
                "subject" to subject,
                "body" to body,
                "price" to needMoney.toString()))
                .defaultScheduler()
                .subscribe(TripFinishedAliPaySubscriber(true, this, this, this))
    }

    /**
     * Called by TripFinishedBalancePaySubscriber and through the PayListener registered with
     * PayUtil. For a fare, the state becomes 9, this fragment redraws as the rating view, and
     * OrderDetailActivity is told. In state 15, only the activity's whenCancelPay runs and the
     * state is kept.
     */
    override fun onPaySuccess() {
        if (order.state != 15) {
            //订单支付成功
            order.state = 9
            refreshUI()
            val activity = activity
            if (activity is OrderDetailActivity) {
                activity.refreshState(order.state)
            }
        } else {
            val activity = activity
            if (activity is OrderDetailActivity) {
                activity.whenCancelPay()
            }
        }
    }

    /**
     * Undoes the PayUtil registration made in onFirstVisibleToUser before the base teardown.
     */
    override fun onDestroy() {
        PayUtil.removePayListener(this)
        PayUtil.unregisterApp()
        super.onDestroy()
    }
}
