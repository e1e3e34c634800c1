/*
 * Shows one invoice's details and lets the user pay its postage fee through WeChat or Alipay.
 * onCreate wires the click handlers, then takes the invoice id from the intent and calls getData,
 * which posts to invoice/detail and, on success, replaces mInvoice and calls refreshUI. Choosing a
 * pay method sets payType and highlights that view. The pay button then asks the server for
 * payment parameters and hands them to PayUtil. The activity registers as a PayListener, so
 * onPaySuccess reloads the invoice, and onDestroy removes the listener.
 */
package com.lantenex.jxyc.ui.user

import android.os.Bundle
import android.view.View
import android.widget.TextView

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.optString
import cn.kt.baselib.utils.parserTime
import cn.kt.baselib.utils.toTime
import cn.kt.baselib.utils.visible

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.lantenex.jxyc.R
import com.lantenex.jxyc.interfaces.PayListener
import com.lantenex.jxyc.models.Invoice
import com.lantenex.jxyc.models.PayInfo
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.PayUtil
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_invoice_detail.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class InvoiceDetailActivity : TitleActivity(), PayListener {
    /**
     * -1 means no method chosen yet, and the pay button stops while it stays -1; the handlers here
     * only ever set 1 (WeChat) or 2 (Alipay).
     */
    private var payType = -1
    /**
     * Starts as an empty Invoice so handlers can read it before loading finishes; it is replaced
     * by the intent extra and then by each server response.
     */
    var mInvoice = Invoice()
    /**
     * Lazy, so the lookups run after setContentView; the first access happens inside
     * changePayTypeUI when a method is tapped.
     */
    private val payTypeViews by lazy {
        arrayOf(
            findViewById<TextView>(R.id.tv_balance_pay),
            findViewById<TextView>(R.id.tv_wechat),
            findViewById<TextView>(R.id.tv_alipay)
        )
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_invoice_detail)

        setTitle( "开票详情")

        PayUtil.initWeChatPay(this, "WECHAT_APP_ID_PLACEHOLDER");
        PayUtil.addPayListener(this);

        findViewById<TextView>(R.id.tv_view_express).setOnClickListener{

        }
        findViewById<TextView>(R.id.tv_invoice_trips).setOnClickListener {
            // Passes both the id and the whole current invoice, so the next screen gets whatever
            // was last loaded.
            startActivity<ViewInvoiceTripActivity>("id" to mInvoice.id ,"data" to mInvoice)
        }

        findViewById<TextView>(R.id.tv_wechat).setOnClickListener { view ->
            payType = 1
            changePayTypeUI(view)
        }
        findViewById<TextView>(R.id.tv_alipay).setOnClickListener { view ->
            payType = 2
            changePayTypeUI(view)
        }

        findViewById<TextView>(R.id.tv_pay).setOnClickListener {
            if (payType == -1) {
                toast("请选择支付方式")
                return@setOnClickListener
            }
            when (payType) {

                1 -> {
                    if (!PayUtil.checkSupportWeChat(this)) {
                        toast("请先安装微信再支付")
                        return@setOnClickListener
                    }
                    // A missing order number is sent as an empty string and left for the server to
                    // reject.
                    getWeChatPayInfo(mInvoice.orderNo?:"")
                }
                2 -> {
                    if (!PayUtil.checkAliPayState(this)) {
                        toast("请先安装支付宝再支付")
                        return@setOnClickListener
                    }
                    getAliPayInfo(mInvoice.orderNo?:"")
                }
            }
        }

        showDialog()
        // When a "data" extra is present, it is used only for its id here; the screen is filled
        // once the fresh server copy arrives in getData.
        if (intent.hasExtra("data")){
            mInvoice = (intent.getSerializableExtra("data")as Invoice)
            getData(mInvoice.id?:"")
        }else if (intent.hasExtra("id")){
            getData(intent.getStringExtra("id"))
        }

    }

    private fun getData(id: String) {
        showDialog()
        // The user id comes from the default MMKV store and may be null if it was never saved.
        val userId = MMKV.defaultMMKV().decodeString("userId")
        Api.get().post(
            "invoice/detail", mapOf(
                "userId" to userId,
                "id" to id
            ).toRequestBody()
        )
            .defaultScheduler()
            .subscribe(object : RespSubscriber<Invoice>(this) {
                override fun onSuccess(record: Invoice?, msg: String?) {
                    // A null record keeps the previous invoice and leaves the screen as it was.
                    record?.let {
                        mInvoice = it
                        refreshUI()
                    }
                }

                override fun showToast(): Boolean = true
            })
    }

    internal fun refreshUI() {
        tv_address.text = mInvoice.address
        tv_receiver_name.text = "${mInvoice.receiver}   ${mInvoice.contact}"
        tv_invoice_title.text = mInvoice!!.title
        // A titleType of "1" (a person) hides both tax number rows; any other value leaves them
        // shown.
        if (mInvoice.titleType == "1"){
            gone(tv_invoice_taxNumber1)
            gone(tv_invoice_taxNumber)
        }else {
            visible(tv_invoice_taxNumber1)
            visible(tv_invoice_taxNumber)
        }
        tv_invoice_taxNumber.text = mInvoice!!.taxNumber
        tv_invoice_content.text = mInvoice!!.mark
        tv_invoice_money.text = "${mInvoice.invoiceMoney.format()}元"
        // createTime is parsed and reformatted for display; if it is null, the text is set to
        // null.
        tv_invoice_time.text = mInvoice.createTime?.parserTime()?.toTime("yyyy年MM月dd日 HH:mm")
        val orderIds = mInvoice.orderIds?.split(",")
        // The trip count comes from the size of list, not from orderIds.
        val tripCount = mInvoice.list.size
        tv_invoice_trips.text = "含${tripCount}个行程"
        // In state 3 the express details are joined in, e.g. status, carrier and "单号:" followed by
        // the tracking number; every other state shows only stateStr.
        tv_express_msg.text = if (mInvoice.state == 3){
            "${mInvoice.stateStr}・${mInvoice.express}・单号:${mInvoice.postNumber}"

        }else{
            mInvoice.stateStr
        }
        tv_express_time.text = mInvoice.createTime
        // The payment panel appears only while state is 0, so a reload after paying hides it once
        // the server reports a new state.
        if (mInvoice.state == 0){
            visible(rl_pay)
        }else{
            gone(rl_pay)
        }
    }

    private fun changePayTypeUI(view: View) {
        payTypeViews.forEach {
            // Exactly one view ends up selected: tapping tv_alipay selects it and clears the
            // balance and WeChat views.
            it.isSelected = it == view
        }
        mInvoice.payType = payType.toString()
    }

    private fun getWeChatPayInfo(orderNo: String) {
        // The postage fee is sent as its toString form, unformatted.
        val price = mInvoice.postFee
        val body = "开票运费"
        // The dialog cannot be cancelled, so the user cannot start a second payment request while
        // this one is in flight.
        showDialog(canCancel = false)
        Api.get().post(
            "pay/wechatPay",
            mapOf("orderNo" to orderNo, "body" to body, "price" to price.toString())
        )
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(record: JsonObject?, msg: String?) {
                    record?.let {
                        /**
                         * The response object is mapped field by field onto PayInfo before WeChat
                         * pay is launched.
                         */
                        val payInfo = Gson().fromJson<PayInfo>(it,
                            object : TypeToken<PayInfo>() {}.type
                        )
                        PayUtil.weChatPay(payInfo)
                    }
                }

                override fun showToast(): Boolean = true
            })
    }
    private fun getAliPayInfo(orderNo: String) {
        val price = mInvoice.postFee
        val body = "开票运费$price"
        val subject = getString(R.string.app_name) + "开票运费"
        showDialog(canCancel = false)
        Api.get().post(
            "pay/aliPay",
            mapOf("orderNo" to orderNo, "subject" to subject, "body" to body, "price" to price.toString())
        )
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this){
                override fun onSuccess(record: JsonObject?, msg: String?) {
                    record?.let {
                        /**
                         * Only the orderInfo string from the response is passed on; it is handed
                         * to Alipay through PayUtil.
                         */
                        val orderInfo = it.optString("orderInfo")
                        PayUtil.aliPay(this@InvoiceDetailActivity, orderInfo)
                    }
                }

                override fun showToast(): Boolean = true
            })
    }


    override fun onPaySuccess() {
        // Reloads from the server so the new state and the pay panel's visibility reflect the
        // payment.
        getData(mInvoice.id?:"")
    }

    override fun onDestroy() {
        // The listener is removed first, so payment results that arrive later are not delivered to
        // this destroyed activity.
        PayUtil.removePayListener(this);
        PayUtil.unregisterApp();
        super.onDestroy()
    }

}
