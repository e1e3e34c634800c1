/*
 * Shows the bound phone number, read from MMKV together with its area code, and opens
 * ChangeBoundPhoneDialog to change it.
 */
package com.lantenex.jxyc.ui.user

import android.os.Bundle
import android.widget.TextView

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.hidePhone

import com.lantenex.jxyc.R
import com.lantenex.jxyc.dialogs.ChangeBoundPhoneDialog

import com.tencent.mmkv.MMKV

class MyPhoneActivity:TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_phone)
        setTitle("手机号")
        findViewById<TextView>(R.id.tv_change_phone).setOnClickListener {
            val d=ChangeBoundPhoneDialog()
            // Listener code 1 triggers a reread from storage and any other code is ignored.
            d.setDialogListener { i, _ ->
                if (i==1){//重新获取手机号
                    getPhone()
                }
            }
            d.show(supportFragmentManager,"cbp")
        }
    }

    override fun onResume() {
        super.onResume()
        getPhone()
    }

    fun getPhone(){
        // Both keys default to empty, so with nothing stored the label is still formatted, just
        // with blank values.
        val phone=MMKV.defaultMMKV().decodeString("userPhone","")
        val tip=getString(R.string.str_current_phone,MMKV.defaultMMKV().decodeString("userPhoneArea","")+" "+phone.hidePhone())
        setPhoneStyle(tip)
    }

    private fun setPhoneStyle(text:String){
        val phoneTV=findViewById<TextView>(R.id.tv_phone)
        // Size 16 and the style span cover character 8 through the end of the formatted text,
        // leaving the first eight characters unchanged.
        phoneTV.text= SpanBuilder(text).size(8,text.length,16)
            .style(8,text.length).build()
    }
}
