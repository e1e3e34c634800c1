/*
 * Edits three optional invoice texts (remark, address, bank info) passed in as intent extras, and
 * returns them to the caller. The fields are pre-filled from the "mark", "address" and "bank"
 * extras, and submitting returns the trimmed text under the same keys with RESULT_OK.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import cn.kt.baselib.activity.TitleActivity

import com.lantenex.jxyc.R

import kotlinx.android.synthetic.main.activity_more_invoice_info.*

class MoreInvoiceInfoActivity : TitleActivity() {
	// Read from the launching intent on first use; any may be null when the caller did not supply
	// it.
	private val mark: String? by lazy { intent.getStringExtra("mark") }
	private val address: String? by lazy { intent.getStringExtra("address") }
	private val bank: String? by lazy { intent.getStringExtra("bank") }
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_more_invoice_info)
		setTitle("更多内容")
		tv_submit.setOnClickListener {
			// This local shadows the mark property, so the result carries the edited text, not the
			// original extra.
			val mark = et_remark.text.toString().trim()
			val address1 = et_address.text.toString().trim()
			val bank1 = et_bank_info.text.toString().trim()

			val it = Intent()
			it.putExtra("mark", mark)
			it.putExtra("address", address1)
			it.putExtra("bank", bank1)
			setResult(Activity.RESULT_OK, it)

			finish()
		}
		et_remark.setText(mark)
		et_address.setText(address)
		et_bank_info.setText(bank)
		tv_submit.isEnabled = true

	}
}
