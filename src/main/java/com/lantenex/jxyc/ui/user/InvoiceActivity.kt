/*
 * Invoice menu screen with four entries. Two entries open trip selection and invoice history. The
 * other two open a web view whose address is the API base URL followed by the stored invoiceRule
 * or invoiceHelp text. That text comes from app settings: the list cached on CApplication is used
 * if it is non-empty. Otherwise a non-cancelable dialog is shown, more/queryAppSet is requested,
 * and the result is cached on the application before being passed to refreshData.
 */
package com.lantenex.jxyc.ui.user

import android.os.Bundle

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.utils.defaultScheduler

import com.lantenex.jxyc.R
import com.lantenex.jxyc.application.CApplication
import com.lantenex.jxyc.models.AppSetting
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber

import kotlinx.android.synthetic.main.activity_invoice.*

import org.jetbrains.anko.startActivity

/**
 * 开票界面
 */
class InvoiceActivity : TitleActivity() {

    /**
     * Stays empty until refreshData finds a matching key, so a tap before then opens the bare base
     * URL.
     */
    private var invoiceRule = ""
    private var invoiceHelp = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice)
        setTitle("开具发票")

        tv_express_invoice.setOnClickListener {
            startActivity<InvoiceChooseTripActivity>()
        }

        tv_invoice_history.setOnClickListener {
            startActivity<InvoiceHistoryActivity>()
        }

        tv_invoice_rule.setOnClickListener {
            // The setting value is appended to the base URL as-is. For example, a value of
            // "a/rule.html" yields BASE_URL followed by "a/rule.html".
            startActivity<WebViewActivity>("url" to Api.BASE_URL + invoiceRule, "title" to "开票规则")
        }

        tv_invoice_help.setOnClickListener {
            startActivity<WebViewActivity>("url" to Api.BASE_URL + invoiceHelp, "title" to "开票帮助")
        }


        // This local copy lets the `is` check smart-cast to CApplication, which cannot be done on
        // the inherited property directly.
        val application = application
        if (application is CApplication) {
            // With cached settings, the request and the dialog are both skipped, because the
            // return ends onCreate here.
            if (!application.appSetting.isEmpty()) {
                refreshData(application.appSetting)
                return
            }
        }
        showDialog(canCancel = false)
        getData()
    }


    private fun getData() {
        Api.get().get("more/queryAppSet")
                .defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<AppSetting>>(this) {

                    public override fun onSuccess(resp: ArrayList<AppSetting>?, message: String?) {
                        val application = application
                        if (application is CApplication) {
                            // A null response is cached as an empty list, so the next visit sees
                            // it as empty and requests again.
                            application.appSetting = resp ?: ArrayList()
                        }
                        // Passes the raw response, so a null response leaves both fields
                        // unchanged.
                        refreshData(resp)
                    }

                    public override fun showToast(): Boolean {
                        return true
                    }

                    public override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }
                })
    }

    fun refreshData(data: ArrayList<AppSetting>?) {
        data?.forEach {
            // Keys are matched exactly. If a key appears more than once, the later entry
            // overwrites the earlier one, and a null valueStr resets the field to empty.
            if (it.keyStr == "invoiceRule") {
                invoiceRule = it.valueStr ?: ""
            } else if (it.keyStr == "invoiceHelp") {
                invoiceHelp = it.valueStr ?: ""
            }
        }
    }
}
