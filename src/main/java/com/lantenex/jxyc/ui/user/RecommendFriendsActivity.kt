/*
 * Shows the invite-friends screen. onCreate wires two taps: one opens a web page at Api.BASE_URL
 * plus inviteUrl, and one shows a ShareDialog. It then fills tv_info with a zero count and starts
 * two requests. getData posts the stored userId to more/shareZone and rewrites tv_info with the
 * returned totalCount. getSetting loads the app settings, stores them on the CApplication and
 * copies the "inviteH5" value into inviteUrl, so a tap before that response arrives opens the base
 * URL alone.
 */
package com.lantenex.jxyc.ui.user

import android.os.Bundle
import android.widget.TextView

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.optDouble
import cn.kt.baselib.utils.optString

import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.application.CApplication
import com.lantenex.jxyc.models.AppSetting
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.user.dialogs.ShareDialog
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

import org.jetbrains.anko.startActivity

class RecommendFriendsActivity : TitleActivity(){

    /**
     * Relative path for the info page. It is empty until getSetting finds an "inviteH5" entry.
     */
    var inviteUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recommend_friends)
        setTitle(getString(R.string.str_recommend_friends))

        findViewById<TextView>(R.id.tv_recommend_info)
            .setOnClickListener {
                // inviteUrl is read at click time, not when the listener is set, so a value loaded
                // later by getSetting is used.
                startActivity<WebViewActivity>(
                    "url" to Api.BASE_URL + inviteUrl,
                    "title" to "推荐说明")
            }

        findViewById<TextView>(R.id.tv_next)
            .setOnClickListener {
                val dialog = ShareDialog()
                dialog.show(supportFragmentManager,"sd")
            }

        // Placeholder count that stays on screen until getData gets a non-null response.
        var infoStr = getString(R.string.str_invite_info,"0位")
        findViewById<TextView>(R.id.tv_info)
            .setText(infoStr)

        showDialog()
        getData()

        getSetting()
    }

    private fun getData(){
        // decodeString returns null when no userId has been stored, and that null goes into the
        // request map as is.
        val userId = MMKV.defaultMMKV().decodeString("userId")
        val body = mapOf( "userId" to userId )
            .toRequestBody()
        Api.get().post("more/shareZone",body)
            .defaultScheduler()
            .subscribe(object:RespSubscriber<JsonObject>(this){
                override fun showToast(): Boolean = true

                override fun onSuccess(data: JsonObject?, msg: String?) {
                    // A null payload leaves the placeholder count unchanged.
                    if (data == null)
                        return

                    val totalMoney = data.optDouble("totalMoney").format()
                    // The count is read as a string and given the same suffix as the placeholder,
                    // so 3 becomes "3位".
                    val totalCount = data.optString("totalCount") + "位"

                    val infoStr = getString(R.string.str_invite_info,totalCount)
                    findViewById<TextView>(R.id.tv_info)
                        .setText(infoStr)
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    private fun getSetting() {
        Api.get().get("more/queryAppSet")
            .defaultScheduler()
            .subscribe(object : RespSubscriber<ArrayList<AppSetting>>(this) {
                override fun showToast(): Boolean = true

                override fun onSuccess(data: ArrayList<AppSetting>?, msg: String?) {
                    val setting = data
                    // A null list is stored on the application as an empty list, so it never holds
                    // null.
                    if (application is CApplication){
                        (application as CApplication).appSetting = setting ?: arrayListOf()
                    }

                    // Keys other than "inviteH5" are ignored. If the key appears more than once,
                    // the last entry wins, and a null valueStr becomes "".
                    setting?.forEach {
                        when(it.keyStr){
                            "inviteH5" ->   inviteUrl = it.valueStr ?: ""

                        }
                    }
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }
}
