/*
 * Confirmation screen shown after an invoice application. It reuses the purchase-success layout,
 * swapping in invoice wording and hiding both tips. One button simply closes the screen. The other
 * fetches the invoice named by the "id" extra from "invoice/detail", opens its detail screen and
 * then closes. Because finish is overridden, every path that ends this screen through finish
 * reports RESULT_OK to the caller.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Invoice
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_buy_success.*
import org.jetbrains.anko.startActivity

/**
 * @类描述         申请开票成功
 */
class InvoiceSuccessActivity : TitleActivity() {
    /**
     * Read lazily from the launching intent, so it is first read when the detail request is built.
     */
    private val id by lazy { intent.getStringExtra("id") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_success)
        setTitle("完成开票")

        tv_state.text = "提交成功"
        tv_info.text = "我们将在24小时内为您寄出发票"
        tv_continue_buy.text = "回到开具发票"
        tv_back_wallet.text = "查看开票详情"
        tv_tip1.gone()
        tv_tip2.gone()

        tv_continue_buy.setOnClickListener {
            finish()
        }
        tv_back_wallet.setOnClickListener {
            getDetail()
        }
    }

    /**
     * Both buttons and a successful detail load end here, so the caller receives RESULT_OK on each
     * of these exits.
     */
    override fun finish() {
        setResult(Activity.RESULT_OK)
        super.finish()
    }

    private fun getDetail() {
        showDialog()
        val userId = MMKV.defaultMMKV().decodeString("userId")
        Api.get().post(
                "invoice/detail",
                mapOf("userId" to userId,
                        "id" to id)
                        .toRequestBody()
        ).defaultScheduler().subscribe(object : RespSubscriber<Invoice>(this@InvoiceSuccessActivity) {
            override fun onSuccess(data: Invoice?, msg: String?) {
                val invoice = data as Invoice
                startActivity<InvoiceDetailActivity>("data" to invoice)
                // Closing after opening the detail screen removes this confirmation from the back
                // stack and still sets RESULT_OK.
                finish()
            }

            override fun showToast() = true

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
            }
        })
    }
}
