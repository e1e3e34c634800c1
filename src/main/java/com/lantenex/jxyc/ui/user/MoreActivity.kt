/*
 * Shows the "more" settings screen, whose agreement, privacy, about-us and phone rows use values
 * from the server's app-setting list. onCreate wires every click listener first, then fills the
 * fields from the list cached on CApplication, or fetches it through getData when that cache is
 * empty. refreshData is the one place that copies the list into the four string fields the
 * listeners read when clicked. Logging out clears login data, stops the Netty client and finishes
 * with result code 20.
 */
package com.lantenex.jxyc.ui.user

import android.os.Bundle

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.utils.callPhone
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.getVersionName

import com.lantenex.jxyc.application.CApplication
import com.lantenex.jxyc.dialogs.ConfirmDialog
import com.lantenex.jxyc.models.AppSetting
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.clearLoginInfo

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.withArguments

import cn.velviren.netty.NettyClient

import com.lantenex.jxyc.R

import kotlinx.android.synthetic.main.activity_more.*

/**
 * 更多设置
 */
class MoreActivity : TitleActivity() {
	// Count of quick taps on view_space and the time of the last one.
	private var count = 0
	private var lastTime = 0L
	// These stay empty until refreshData runs, so a tap before loading opens Api.BASE_URL with
	// nothing appended.
	private var aboutUs = ""
	private var platform_phone = ""
	private var protocol = ""
	private var protocol2 = ""

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_more)
		setTitle(getString(R.string.str_home_more))
		tv_usual_address.setOnClickListener { startActivity<MyUsualAddressActivity>() }
		tv_feed_back.setOnClickListener { startActivity<FeedBackActivity>() }
		tv_platform_protocol.setOnClickListener {
			startActivity<WebViewActivity>("url" to Api.BASE_URL + protocol, "title" to "用户协议")
		}
		tv_platform_protocol2.setOnClickListener {
			startActivity<WebViewActivity>("url" to Api.BASE_URL + protocol2, "title" to "隐私政策")
		}
		tv_about_us.setOnClickListener {
			startActivity<WebViewActivity>("url" to Api.BASE_URL + aboutUs, "title" to "关于我们")
		}
		tv_service.setOnClickListener {
			callPhone(this, platform_phone)
		}
		// five quick taps on the blank area open the debug settings
		view_space.setOnClickListener {
			val time = System.currentTimeMillis()
			if (lastTime == 0L) {
				lastTime = time
			}
			// The first tap sees a difference of 0 and counts as 1. A tap more than 500 ms after
			// the previous one sets count to 0, not 1, so after a pause six quick taps are needed.
			if (time - lastTime < 500L) {
				count++
			} else {
				count = 0
			}

			lastTime = time
			if (count >= 5) {
				count = 0
				startActivity<DebugSettingActivity>()
			}
		}

		tv_logout.setOnClickListener {
			val cd = ConfirmDialog().withArguments("msg" to "确定要退出当前登录账户么？").apply {
				setDialogListener { which, _ ->
					if (which == 1) {
						clearLoginInfo()
						NettyClient.getInstance().stopService()
						this@MoreActivity.setResult(20)
						this@MoreActivity.finish()
					}
				}
			}
			cd.show(supportFragmentManager, "cd")
		}
		val application = application
		if (application is CApplication) {
			val appSetting = application.appSetting
			// A non-empty cache skips the loading dialog and the request; this return must come
			// after the listeners are set.
			if (appSetting.isNotEmpty()) {
				refreshData(appSetting)
				return
			}
		}
		showDialog(null, false)
		getData()
	}

	override fun onResume() {
		super.onResume()
		tv_version1.text = "V" + getVersionName(this)
	}

	private fun getData() {
		Api.get().get("more/queryAppSet")
				.defaultScheduler()
				.subscribe(object : RespSubscriber<ArrayList<AppSetting>>(this) {
					override fun onSuccess(data: ArrayList<AppSetting>?, msg: String?) {
						val application = application
						if (application is CApplication) {
							// A null response is cached as an empty list, so the next opening of
							// this screen requests again.
							application.appSetting = data ?: ArrayList()
						}
						refreshData(data)
					}

					override fun onError(code: Int, msg: String) {
						super.onError(code, msg)
					}

					override fun showToast(): Boolean {
						return true
					}

				})


	}

	// Unknown keys are ignored, a repeated key keeps its last value, and null data leaves every
	// field unchanged.
	fun refreshData(data: ArrayList<AppSetting>?) {
		data?.forEach {
			when {
				it.keyStr == "aboutUsH5" -> {
					aboutUs = it.valueStr ?: ""
				}
				it.keyStr == "contactNumber" -> {
					platform_phone = it.valueStr ?: ""
				}
				it.keyStr == "lawH5" -> {
					protocol = it.valueStr ?: ""
				}
				it.keyStr == "userPrivacyPolicy" -> {
					protocol2 = it.valueStr ?: ""
				}
			}
			// Runs for each item, so the text ends up as the final phone value.
			tv_service1.text = platform_phone
		}
	}


}
