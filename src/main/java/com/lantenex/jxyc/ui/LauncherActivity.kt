/*
 * Runs the splash screen, then leaves it exactly once for either the guide screen or the main
 * screen. onCreate asks for permissions, arms a three-second fallback, wires the ad-tap and skip
 * handlers, and sends two requests: one stores an auth flag in CApplication, the other loads the
 * first ad and then starts countDownTimer. Every exit goes through goMain, which the wentMain flag
 * makes one-shot. While the activity is paused, an exit that comes due is stored in shouldGoMain
 * and replayed by onResume. Once mAd is set, it enables the skip label and ad taps and silences
 * the fallback.
 */
package com.lantenex.jxyc.ui

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.mainScheduler
import cn.kt.baselib.utils.optBoolean
import cn.kt.baselib.utils.visible
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.lantenex.jxyc.R
import com.lantenex.jxyc.application.CApplication
import com.lantenex.jxyc.models.Banner
import com.lantenex.jxyc.models.Resp
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.HttpSubscriber
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.user.BuyDeductionActivity
import com.lantenex.jxyc.ui.user.LoginActivity
import com.lantenex.jxyc.ui.user.RecommendFriendsActivity
import com.lantenex.jxyc.utils.CountDownTimer
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.mmkv.MMKV
import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber
import java.util.concurrent.TimeUnit
import okhttp3.ResponseBody
import org.jetbrains.anko.startActivity

class LauncherActivity : BaseActivity() {

    ///是否第一次
    private val isFirst by lazy { MMKV.defaultMMKV().decodeBool("isFirst", true) }

    // 倒计时
    val countDownTimer = object : CountDownTimer(3000, 1000) {
        override fun onFinish() {
            // While paused, navigation is postponed to onResume instead of starting an activity
            // from the background.
            if (isPause) {
                shouldGoMain = true
            } else {
                goMain()
            }
        }

        override fun onTick(millisUntilFinished: Long) {
            // With no ad, for example after an empty list or an error, the label is left
            // untouched.
            if (mAd == null) {
                return
            }
            val tvSkip = findViewById<TextView>(R.id.tv_skip)
            // Rounds up so the label never reads 0, e.g. 2400 ms left gives (2400 + 999)/1000 = "3s
            // 跳过".
            tvSkip.text = ((millisUntilFinished + 999) / 1000).toString() + "s 跳过"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        window.setFlags(1024, 1024)

        // A launcher intent arriving at a non-root splash means the app's task already exists, so
        // finishing returns the user to it rather than stacking a second splash.
        if (!isTaskRoot) {
            val intent = intent
            val action = intent.action
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action?.equals(Intent.ACTION_MAIN) == true) {
                finish()
                return
            }
        }


        // A refusal only shows a toast; the splash flow continues either way.
        RxPermissions(this)
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe {
                    if (!it) {
                        Toast.makeText(this@LauncherActivity, "未同意运行所需权限，部分功能可能无法正常使用", Toast.LENGTH_SHORT).show()
                    }
                }.bind(this)

        // Fallback exit: emits once after 3000 ms on the main thread, so the splash still leaves
        // if the ad request stalls or returns nothing.
        Flowable.just("")
                .delay(3000, TimeUnit.MILLISECONDS)
                .mainScheduler()
                .subscribe(object : HttpSubscriber<String>(this) {
                    override fun onNext(t: String) {
                        super.onNext(t)
                        // Once an ad has loaded, its own countdown leads on to the next screen.
                        if (mAd != null) return
                        if (isPause) {
                            shouldGoMain = true
                        } else {
                            goMain()
                        }
                    }
                })

        // urlType 1 is a path appended to Api.BASE_URL, 2 is a full address, 3 and 4 need a stored
        // userId or go to login, and any other value does nothing. The tap does not stop the
        // countdown, so its onFinish later defers or triggers goMain.
        findViewById<SimpleDraweeView>(R.id.imageView).setOnClickListener {
            if (mAd == null) {
                return@setOnClickListener
            }
            when (mAd?.urlType) {
                1, 2 -> {
                    var url = if (mAd?.urlType == 1) {
                        Api.BASE_URL + mAd?.urlHtml
                    } else {
                        mAd?.urlHtml ?: ""
                    }
                    startActivity<WebViewActivity>("url" to url, "title" to mAd?.title)
                }
                3 -> {
                    val userId = MMKV.defaultMMKV().decodeString("userId")
                    if (userId.isNullOrEmpty()) {
                        startActivity<LoginActivity>()
                    } else {
                        startActivity<BuyDeductionActivity>()
                    }
                }
                4 -> {
                    val userId = MMKV.defaultMMKV().decodeString("userId")
                    if (userId.isNullOrEmpty()) {
                        startActivity<LoginActivity>()
                    } else {
                        startActivity<RecommendFriendsActivity>()
                    }
                }

            }

        }
        // Leaves immediately, skipping the rest of the countdown.
        findViewById<TextView>(R.id.tv_skip).setOnClickListener { goMain() }
        getAppSetting()
        getData()
    }

    var isPause = false
    var shouldGoMain = false
    /**
     * Skip, the countdown and the fallback can each call goMain; this flag keeps a second screen
     * from being started.
     */
    private var wentMain = false
    override fun onResume() {
        super.onResume()
        isPause = false
        if (shouldGoMain) {
            goMain()
        }
    }

    override fun onPause() {
        super.onPause()
        isPause = true
    }

    fun goMain() {
        if (wentMain) return
        wentMain = true
        if (isFirst) {
            startActivity<GuideActivity>()
        } else {
            startActivity<MainActivity>()
        }
        finish()
    }

    private fun getAppSetting() {
        Api.get().get("api/querySet")
                .defaultScheduler()
                .subscribe(object : DisposableSubscriber<ResponseBody>() {
                    override fun onNext(t: ResponseBody?) {
                        // use closes the response body once Gson has read it.
                        var resp = t?.use { Gson().fromJson<Resp<*>>(it.charStream(), object : TypeToken<Resp<JsonObject>>() {}.type) }
                        // Only code 0 updates authOpen, with a missing key read as false; failures
                        // are ignored, leaving the earlier value.
                        if (resp?.code == 0) {
                            val jo: JsonObject = resp.data as JsonObject
                            CApplication.authOpen = jo.optBoolean("authOpen", false)
                        }
                    }

                    override fun onError(t: Throwable?) {
                    }

                    override fun onComplete() {
                    }

                })
    }

    private fun getData() {
        // In onCreate isPause is still false, so a first run goes straight to the guide and no ad
        // is requested.
        if (isFirst && !isPause) {
            goMain()
            return
        }
        Api.get().get("home/adList")
                .defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<Banner>>(this) {
                    override fun showToast(): Boolean {
                        return true
                    }

                    // A null list starts no countdown, leaving the fallback in onCreate to move
                    // on; an empty list starts it with no ad shown.
                    override fun onSuccess(any: ArrayList<Banner>?, msg: String?) {
                        var l = any as ArrayList<*>?
                        if (l != null) {
                            if (l.isNotEmpty()) {
                                var ad = l[0] as Banner
                                mAd = ad
                                // Absolute http or https covers are used as is, otherwise the
                                // value is joined to the base, e.g. "img/a.png" becomes
                                // Api.BASE_URL + "img/a.png".
                                var s = if (ad.coverImg?.startsWith("http://") == true) {
                                    ad.coverImg
                                } else if (ad.coverImg?.startsWith("https://") == true) {
                                    ad.coverImg
                                } else {
                                    Api.BASE_URL + ad.coverImg
                                }
                                val simpleDraweeView = findViewById<SimpleDraweeView>(R.id.imageView)
                                simpleDraweeView.setImageURI(s)
                                findViewById<TextView>(R.id.tv_skip).visible()
                            }
                            countDownTimer.start()
                        }
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        // mAd stays null here, so the fallback and this countdown can both reach
                        // goMain, and wentMain lets only the first through.
                        countDownTimer.start()
                    }
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Stops onFinish from navigating after the activity is gone.
            countDownTimer.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    var mAd: Banner? = null

}
