/*
 * Hosts the app's main screen: a drawer layout with a menu fragment in the left drawer and the
 * main fragment in the content area, plus the chat connection and a few start-up dialogs. onCreate
 * locks the drawer, asks for permissions, starts the message service, shows the privacy dialog and
 * banners, and only when a userId is stored starts the RongIM login and the profile refresh. MMKV
 * is the shared state: getData and registerChatUser write the easeMobPWD token that loginIM reads.
 * loginIM runs before getData's response arrives, so it uses whatever token was already stored.
 */
package com.lantenex.jxyc.ui

import android.Manifest
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.util.Log
import android.view.View
import android.widget.Toast
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.velviren.netty.NettyClient
import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.dialogs.BannerDialog
import com.lantenex.jxyc.dialogs.LegalProvisionsAndPrivacyPoliciesDialog
import com.lantenex.jxyc.fragments.MainFragment
import com.lantenex.jxyc.fragments.MainMenuFragment
import com.lantenex.jxyc.models.Banner
import com.lantenex.jxyc.models.User
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.user.LoginActivity
import com.lantenex.jxyc.utils.toRequestBody
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.mmkv.MMKV
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class MainActivity : BaseActivity() {

    /**
     * Keeps the drawer locked closed whenever it is shut, so a swipe cannot open it. While it is
     * open it is unlocked, so it can be swiped closed again.
     */
    private val listener = object : DrawerLayout.SimpleDrawerListener() {
        override fun onDrawerClosed(drawerView: View) {
            super.onDrawerClosed(drawerView)
            findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }

        override fun onDrawerOpened(drawerView: View) {
            super.onDrawerOpened(drawerView)
            findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The drawer starts locked, so openLeft is the only way to open it.
        findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(listener)
        // RxPermissions emits a single Boolean, and it is true only when all four permissions are
        // granted.
        RxPermissions(this)
                .request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA)
                .subscribe {
                    if (it) {
                        requestLocation()
                    }
                }.bind(this)

        // The tags "left" and "main" are what openLeft and onBackPressed look up later.
        // commitAllowingStateLoss avoids an exception if the activity state has already been
        // saved.
        var fm: Fragment = MainMenuFragment()
        fm.userVisibleHint = true
        supportFragmentManager.beginTransaction().replace(R.id.left_drawer, fm, "left").commitAllowingStateLoss()
        fm = MainFragment()
        fm.userVisibleHint = true
        supportFragmentManager.beginTransaction().replace(R.id.container, fm, "main").commitAllowingStateLoss()

        NettyClient.getInstance().startService() // 消息服务
        showLegal() // 用户协议和隐私政策
        getBanner() // 获取banner
        // A stored userId means a logged-in user. Without one, neither the chat login nor the
        // profile fetch runs.
        if (!MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
            loginIM() // 调起融云
            getData()
        }
    }

    /**
     * Posts the stored user id and copies the returned profile into MMKV. The easeMobPWD value
     * stored here is the token that loginIM passes to RongIM.connect.
     */
    private fun getData() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) return
        Api.get().post("user/detail", mapOf("id" to userId).toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<User>(this) {

                    override fun onSuccess(t: User?, msg: String?) {
                        val user = t
                        user?.let {
                            MMKV.defaultMMKV().encode("easeMobAccount", user.easemobId)
                            MMKV.defaultMMKV().encode("easeMobPWD", user.easemobPwd)
                            MMKV.defaultMMKV().encode("userPhone", user.phone)
                            MMKV.defaultMMKV().encode("userPhoneArea", user.areaNo)
                            MMKV.defaultMMKV().encode("userHead", user.avatar)
                            MMKV.defaultMMKV().encode("userNick", user.nickName)
                            MMKV.defaultMMKV().encode("realName", user.realName)
                            MMKV.defaultMMKV().encode("idCard", user.idCard)
                            MMKV.defaultMMKV().encode("wx_openId", user.openId)
                            // A null openSecretPhone is stored as 1.
                            MMKV.defaultMMKV().encode("openSecretPhone", user.openSecretPhone ?: 1)
                        }
                    }

                    override fun showToast() = true

                    override fun onError(code: Int, error: String) {
                        super.onError(code, error)

                    }
                })
    }

    //是否同意了隐私政策
    private fun showLegal() {
        // The flag defaults to false, so the dialog appears on every launch until something stores
        // true under "privacyPolicies".
        if (!MMKV.defaultMMKV().decodeBool("privacyPolicies", false)) {
            LegalProvisionsAndPrivacyPoliciesDialog().show(supportFragmentManager, "lpapp")
        }
    }

    //获取BannerList
    private fun getBanner() {
        Api.get().get("home/bannerList")
                .defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<Banner>>(this) {

                    override fun onSuccess(t: ArrayList<Banner>?, msg: String?) {
                        // Only a non-null, non-empty list shows the dialog; the list is passed to
                        // it under the key "data".
                        val banners = t as ArrayList<*>?
                        if (banners != null && banners.size > 0) {
                            val dialog = BannerDialog()
                            dialog.withArguments("data" to banners)
                            dialog.show(supportFragmentManager, "banner")
                        }
                    }

                    override fun showToast() = true

                    override fun onError(code: Int, error: String) {
                        super.onError(code, error)

                    }
                })
    }

    //-------------------------- 融云
    fun loginIM() {
        // The token is read from easeMobPWD, which getData or registerChatUser may have written.
        val token = MMKV.defaultMMKV().decodeString("easeMobPWD")
        Log.d("RongIM", "融云Token = $token")
        // With no stored token the user is registered first, and registration calls loginIM again
        // once the server returns a token.
        if (token.isNullOrEmpty()) {
            Log.d("RongIM", "注册融云")
            registerChatUser()
        } else {
            Log.d("RongIM", "发起登录融云~~~")
            //连接融云服务器。
            RongIM.connect(token, object : RongIMClient.ConnectCallbackEx() {

                /**
                 * 融云 SDK 连接融云服务器成功
                 */
                override fun onSuccess(userid: String?) {
                    Log.d("RongIM", "融云连接成功！....userId = $userid")
                }

                /**
                 * 融云 SDK 连接融云服务器失败
                 */
                override fun onError(errorCode: RongIMClient.ErrorCode?) {
                    Log.d("RongIM", "融云连接失败....Code = $errorCode")
                    // A CONNECTED error triggers a logout followed by a fresh loginIM. Every other
                    // error code is only logged.
                    when (errorCode) {
                        RongIMClient.ErrorCode.CONNECTED -> {
                            RongIM.getInstance().logout()
                            loginIM()
                        }
                        else -> {}
                    }
                }

                override fun OnDatabaseOpened(databaseOpenStatus: RongIMClient.DatabaseOpenStatus?) {
                    Log.d("RongIM", "融云数据库打开成功！")
                }

                // A rejected token leads to re-registration. That fetches a new token and calls
                // loginIM again.
                override fun onTokenIncorrect() {
                    Log.d("RongIM", "融云Token不正确")
                    registerChatUser()
                }
            })
        }
    }

    /**
     * 注册融云用户
     */
    private fun registerChatUser() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        Log.d("RongIM", "注册融云用户id = $userId")
        // Registration needs a userId; without one the chain ends here and no login is attempted.
        if (userId.isNullOrEmpty()) {
            Log.d("RongIM", "注册融云用户id为空")
            return
        }
        val userNick = MMKV.defaultMMKV().decodeString("userNick")
        var userHead = MMKV.defaultMMKV().decodeString("userHead")
        Log.d("RongIM", "注册融云用户昵称 = $userNick")
        Log.d("RongIM", "融云开始注册....")
        // If no avatar is stored, a fixed image address is sent as the portrait.
        if (userHead.isNullOrEmpty()) userHead = "https://img.yzcdn.cn/vant/cat.jpeg"

        // userNick may be null here, because it comes straight from MMKV without a check.
        Api.get().get("rongCloud/registerUser", mapOf("userId" to userId, "nickname" to userNick, "portrait" to userHead))
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun onSuccess(t: JsonObject?, msg: String?) {
                        val obj = t
                        Log.d("RongIM", "注册返回")
                        // Only a non-empty token is saved and used to retry the login. A response
                        // without one ends the chain silently.
                        val newToken = obj?.get("token")?.asString
                        if (!newToken.isNullOrEmpty()) {
                            MMKV.defaultMMKV().encode("easeMobPWD", newToken)
                            loginIM()
                        }
                    }

                    override fun showToast() = false

                    override fun onError(code: Int, error: String) {
                        super.onError(code, error)

                    }
                })
    }

    fun reLogin() {
        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
        // Closes the drawer first so it is not left open behind the login screen, then starts
        // LoginActivity with request code 22.
        startActivityForResult<LoginActivity>(22)
    }

    fun openLeft() {
        findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.START)
        // The menu is refreshed only if the "left" fragment exists, is attached and is a
        // MainMenuFragment.
        val fragment = supportFragmentManager.findFragmentByTag("left")
        if (fragment != null && !fragment.isDetached && fragment is MainMenuFragment) {
            fragment.refresh()
        }
    }

    fun closeLeft() {
        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
    }

    override fun onBackPressed() {
        val main = supportFragmentManager.findFragmentByTag("main")
        // When MainFragment reports isBackMode, it handles the back press. Otherwise two presses
        // within 2000 ms are needed to leave. For example, with mExitTime at 0, a press at t=10000
        // gives a gap over 2000, so the toast shows and mExitTime becomes 10000. A second press at
        // 11500 gives a gap of 1500, so super.onBackPressed runs.
        if (main == null || main !is MainFragment || !main.isBackMode) {
            if (System.currentTimeMillis() - mExitTime > 2000) {

                val toat = Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT)
                toat.show()

                mExitTime = System.currentTimeMillis()
            } else {
                super.onBackPressed()
            }
        } else {
            main.onBackPressed()
        }
    }

    private fun requestLocation() {

    }

    override fun onDestroy() {
        try {
            // Any exception from stopping the service is swallowed, so super.onDestroy still runs.
            NettyClient.getInstance().stopService()
        } catch (e: Exception) {
        }
        super.onDestroy()
    }

    /**
     * This holds the time of the last press that showed the exit toast. Because it starts at 0,
     * the first back press always shows the toast.
     */
    private var mExitTime: Long = 0L
}
