/*
 * Shows the saved bank card from MMKV and lets the user start a card change. The holder name and
 * card number are stored Base64 encoded and are decoded before display, and the number is then
 * masked with hideBankCard; the bank name is shown as stored. Changing the card opens
 * ValidPhoneActivity with type 2, and any RESULT_OK return reloads the display.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Base64

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.hideBankCard

import com.tencent.mmkv.MMKV

import org.jetbrains.anko.startActivityForResult

import com.lantenex.jxyc.R

import kotlinx.android.synthetic.main.activity_my_bank_card.*

class MyBankCardActivity : TitleActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_my_bank_card)
		setTitle("银行卡")
		tv_change_card.setOnClickListener {
			startActivityForResult<ValidPhoneActivity>(0, "type" to 2)
		}
		getData()
	}

	private fun getData() {
		val bankCard = MMKV.defaultMMKV().decodeString("bankCard", "")
		val bankName = MMKV.defaultMMKV().decodeString("bankName", "")
		val bankCardUserName = MMKV.defaultMMKV().decodeString("bankCardUserName", "")
		// Empty or missing values skip decoding, so the view keeps whatever text it already had.
		if (!bankCardUserName.isNullOrEmpty()) {
			val decode = String(Base64.decode(bankCardUserName.toByteArray(), Base64.NO_WRAP))
			tv_name.text = decode
		}
		tv_bank_name.text = bankName
		if (!bankCard.isNullOrEmpty()) {
			val decode = String(Base64.decode(bankCard.toByteArray(), Base64.NO_WRAP))
			tv_bank_card.text = hideBankCard(decode)
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// The request code is not checked, so any child activity that returns RESULT_OK triggers a
		// reload.
		if (resultCode == Activity.RESULT_OK) {
			getData()
		}
	}
}
