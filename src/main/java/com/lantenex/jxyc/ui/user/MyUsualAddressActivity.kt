/*
 * Shows the user's saved home and company addresses and lets each one be edited in
 * SetUsualAddressActivity. On start, and after any successful edit, it posts the userId to
 * userUsualAddress/list, and the response fills the two cached Address fields and their labels.
 * Those cached values then prefill the id, city id and city name passed to the edit screen, so a
 * tap before the list has loaded sends empty strings.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Address
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.toRequestBody

import com.tencent.mmkv.MMKV

import org.jetbrains.anko.startActivityForResult

class MyUsualAddressActivity : TitleActivity() {

    /**
     * decodeString is called without a default, so userId is null when nothing is stored and is
     * sent that way in the request map.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }


    var homeAddress: Address? = null
    var comAddress:Address?=null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_usual_address)
        setTitle("常用地址")
        findViewById<RelativeLayout>(R.id.rl_home).setOnClickListener {
            //点击设置家常用地址
            startActivityForResult<SetUsualAddressActivity>(0,
                "id" to (homeAddress?.id ?: ""), "cid" to (homeAddress?.cityId ?: ""),
                "cname" to (homeAddress?.city ?: "")
            )
        }

        findViewById<RelativeLayout>(R.id.rl_company).setOnClickListener {
            //点击设置公司常用地址
            startActivityForResult<SetUsualAddressActivity>(1,"id" to (comAddress?.id?:""),
                "cid" to (comAddress?.cityId?:""),"cname" to (comAddress?.city?:""),"type" to 1)
        }

        showDialog()
        getUsualAddress()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is not checked, so a successful return from either edit screen reloads
        // both addresses.
        if (resultCode== Activity.RESULT_OK){
            //成功
            getUsualAddress()
        }
    }

    private fun getUsualAddress() {
        Api.get()
            .post(
                "userUsualAddress/list",
                mapOf("userId" to userId).toRequestBody()
            )
            .defaultScheduler()
            .subscribe(object : RespSubscriber<ArrayList<Address>>(this) {
                override fun showToast(): Boolean {
                    return true
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }

                override fun onSuccess(data: ArrayList<Address>?, message: String?) {
                    val list = data
                    // Entries are matched by tagName, and a later duplicate overwrites an earlier
                    // one. A tag missing from the list leaves the previous address and label
                    // unchanged, and so does a null list.
                    list?.forEach {
                        if (it.tagName == "家") {
                            homeAddress=it
                            findViewById<TextView>(R.id.tv_home_address).text =
                                homeAddress?.address
                        }

                        if (it.tagName=="公司"){
                            comAddress=it
                            findViewById<TextView>(R.id.tv_company_address).text=comAddress?.address
                        }
                    }
                }
            })
    }
}
