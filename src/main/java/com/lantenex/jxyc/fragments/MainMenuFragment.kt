/*
 * Side menu that opens user-center screens from its entries and shows the signed-in user's avatar
 * and nickname. Click listeners are bound once, on first visibility, and getData then runs again
 * on every later visibility. getData uses the stored userId to fetch the user's details and the
 * app settings. The details fill the header and are cached in MMKV, and the settings supply the
 * customer-service number that the service entry dials. onActivityResult turns result codes from
 * the launched screens into calls on the host MainActivity.
 */
package com.lantenex.jxyc.fragments

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.callPhone
import cn.kt.baselib.utils.defaultScheduler
import com.facebook.drawee.view.SimpleDraweeView
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.AppSetting
import com.lantenex.jxyc.models.User
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.MainActivity
import com.lantenex.jxyc.ui.user.EditUserInfoActivity
import com.lantenex.jxyc.ui.user.FeedBackActivity
import com.lantenex.jxyc.ui.user.LostCenterActivity
import com.lantenex.jxyc.ui.user.MoreActivity
import com.lantenex.jxyc.ui.user.MyCouponsActivity
import com.lantenex.jxyc.ui.user.MyTripsActivity
import com.lantenex.jxyc.ui.user.MyWalletActivity
import com.lantenex.jxyc.ui.user.RecommendFriendsActivity
import com.lantenex.jxyc.ui.user.SafeCenterActivity
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult

/**
 * 主界面侧边导航
 */
class MainMenuFragment : BaseFragment() {

    override fun contentViewId(): Int = R.layout.fragment_main_menu

    override fun onFirstVisibleToUser() {

        // 拦截点击，避免穿透到下层
        requireView().findViewById<View>(R.id.ll_root).setOnClickListener { }

        // 头像 昵称
        requireView().findViewById<SimpleDraweeView>(R.id.headView).setOnClickListener {
            // Request code 0 has no case of its own in onActivityResult; only a result code of 20
            // from the editor has an effect.
            startActivityForResult<EditUserInfoActivity>(0)
        }
        requireView().findViewById<TextView>(R.id.tv_name).setOnClickListener {
            startActivityForResult<EditUserInfoActivity>(0)
        }
        // 我的行程
        requireView().findViewById<TextView>(R.id.tv_my_trip).setOnClickListener {
            startActivity<MyTripsActivity>()
        }
        // 我的钱包
        requireView().findViewById<TextView>(R.id.tv_my_wallet).setOnClickListener {
            startActivity<MyWalletActivity>()
        }
        // 我的优惠券
        requireView().findViewById<TextView>(R.id.tv_my_coupons).setOnClickListener {
            startActivity<MyCouponsActivity>()
        }
        // 安全中心
        requireView().findViewById<TextView>(R.id.tv_safe_center).setOnClickListener {
            // Request code 9: a RESULT_OK from this screen makes onActivityResult call
            // MainActivity.reLogin.
            startActivityForResult<SafeCenterActivity>(9)
        }
        // 邀请好友
        requireView().findViewById<TextView>(R.id.tv_recommend_friends).setOnClickListener {
            startActivity<RecommendFriendsActivity>()
        }
        // 失物招领
        requireView().findViewById<TextView>(R.id.tv_lost_center).setOnClickListener {
            startActivity<LostCenterActivity>()
        }
        // 更多
        requireView().findViewById<TextView>(R.id.tv_more).setOnClickListener {
            // Request code 8 is not checked in onActivityResult, so only result code 20 from this
            // screen has an effect.
            startActivityForResult<MoreActivity>(8)
        }
        // 反馈
        requireView().findViewById<TextView>(R.id.tv_feedback).setOnClickListener {
            startActivity<FeedBackActivity>()
        }
        // 客服
        requireView().findViewById<TextView>(R.id.tv_service).setOnClickListener {
            // Dials whatever the last settings fetch stored; it stays an empty string until
            // queryAppSet returns a contactNumber entry.
            callPhone(platform_phone)
        }

        // onVisibleToUser also calls getData, so the menu refetches both requests each time it
        // becomes visible again.
        getData()
    }

    /**
     * Fetches only while no user is held; because mUser takes the response even when it is null, a
     * null result leaves this call fetching every time.
     */
    fun refresh() {
        if (mUser == null) getData()
    }

    override fun onVisibleToUser() {
        super.onVisibleToUser()
        getData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // The is check comes before the cast, so a host other than MainActivity is ignored
            // instead of failing the cast.
            if (requestCode == 9 && activity is MainActivity) {
                (activity as MainActivity).reLogin()
            }
        } else if (resultCode == 20 && activity is MainActivity) {
            (activity as MainActivity).closeLeft()
        }
    }

    /**
     * Last user returned by user/detail, or null before the first success; refresh reads it to
     * decide whether to fetch.
     */
    private var mUser: User? = null
    private fun getData() {
        val id = MMKV.defaultMMKV().decodeString("userId")
        // With no stored userId neither request is sent, so the header stays empty and the service
        // number is never loaded.
        if (id == null || id.isEmpty()) {
            return
        }
        val params = mapOf(
                Pair("id", id)
        ).toRequestBody()
        Api.get().post("user/detail", params).defaultScheduler().subscribe(object : RespSubscriber<User>(this) {
            override fun onSuccess(result: User?, msg: String) {

                mUser = result
                // The header and the cached MMKV keys change only for a non-null user, and each
                // successful fetch overwrites every key.
                result?.run {
                    requireView().findViewById<SimpleDraweeView>(R.id.headView).setImageURI(avatar)
                    requireView().findViewById<TextView>(R.id.tv_name).text = nickName
                    MMKV.defaultMMKV().encode("easeMobAccount", easemobId)
                    MMKV.defaultMMKV().encode("easeMobPWD", easemobPwd)
                    MMKV.defaultMMKV().encode("userPhone", phone)
                    MMKV.defaultMMKV().encode("userPhoneArea", areaNo)
                    MMKV.defaultMMKV().encode("userHead", avatar)
                    MMKV.defaultMMKV().encode("userNick", nickName)
                    MMKV.defaultMMKV().encode("realName", realName)
                    MMKV.defaultMMKV().encode("idCard", idCard)
                    MMKV.defaultMMKV().encode("wx_openId", openId)
                    // A null openSecretPhone is stored as 1 instead of being left out.
                    MMKV.defaultMMKV().encode("openSecretPhone", openSecretPhone ?: 1)
                }
            }

            override fun showToast(): Boolean = false

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
            }
        })

        // 平台客服电话
        Api.get().get("more/queryAppSet").defaultScheduler().subscribe(
                object : RespSubscriber<ArrayList<AppSetting>>(this) {
                    override fun onSuccess(result: ArrayList<AppSetting>?, msg: String) {
                        result?.forEach {
                            // Every entry is scanned, so the last contactNumber entry wins, and a
                            // null value becomes an empty string.
                            if (it.keyStr == "contactNumber") platform_phone = it.valueStr ?: ""
                        }
                    }

                    override fun showToast(): Boolean = true

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }
                }
        )
    }

    /**
     * Written by the settings callback and read by the service click handler.
     */
    private var platform_phone = ""

}
