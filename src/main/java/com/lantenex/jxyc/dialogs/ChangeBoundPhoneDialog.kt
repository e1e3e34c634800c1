/*
 * Lets the user replace their bound phone number in a small centred dialog: they pick a country
 * prefix in SelectCountryCodeActivity, request an SMS code, then submit the new number with that
 * code. `prefix` is the shared state here. It is set to the China code in onViewCreated, replaced
 * by onActivityResult, and decides how sendSms and changePhone validate the number before either
 * request is sent. A successful send disables the code button and starts countDownTimer. A
 * successful change saves the number and prefix to MMKV, reports them to dialogListener, and
 * closes the dialog.
 */
package com.lantenex.jxyc.dialogs

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.isValidPhone
import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.user.SelectCountryCodeActivity
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.dip

class ChangeBoundPhoneDialog : BaseDialogFragment<String>() {

    /**
     * Read from the default MMKV store on first use and reused for every later submit while this
     * fragment lives.
     */
    private val userId by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }
    /**
     * Empty until onViewCreated runs. It is compared with the China-code string to choose between
     * strict format checking and a plain length check.
     */
    var prefix = ""
    /**
     * Runs 60 s in 1 s ticks. The label shows whole seconds left, so 59400 ms remaining displays
     * as "59". Each callback reaches the button through view!!, which is why onDestroy cancels the
     * timer.
     */
    val countDownTimer = object : CountDownTimer(60000, 1000) {
        override fun onFinish() {
            // Restores a retry label and re-enables the button so another code can be requested.
            view!!.findViewById<TextView>(R.id.tv_get_code).text = "重新获取"
            view!!.findViewById<TextView>(R.id.tv_get_code).isEnabled = true
        }
        override fun onTick(millisUntilFinished: Long) {
            view!!.findViewById<TextView>(R.id.tv_get_code).text = String.format("%s", millisUntilFinished / 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Sizes the window to a fixed 280 x 230 dp, converted to pixels by dip. This runs here
        // because the dialog's window exists by this point.
        dialog?.window?.setLayout(
            requireActivity().dip(280),
            requireActivity().dip(230)
        )
        dialog?.window?.setGravity(Gravity.CENTER)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_change_bound_phone, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prefix = getString(R.string.str_china_code)
        view.findViewById<TextView>(R.id.tv_close).setOnClickListener {
            dismissAllowingStateLoss()
        }
        view.findViewById<TextView>(R.id.tv_prefix).setOnClickListener {
            // Started from the fragment with request code 0, so the result arrives in this
            // fragment's onActivityResult, which checks for that same 0.
            startActivityForResult(
                Intent(
                    requireActivity(),
                    SelectCountryCodeActivity::class.java
                ),
                0
            )
        }
        view.findViewById<TextView>(R.id.tv_get_code).setOnClickListener {
            sendSms()
        }
        view.findViewById<TextView>(R.id.tv_change_phone).setOnClickListener {
            changePhone()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for request 0 that carries data changes the prefix. A cancelled
        // pick keeps the previous one.
        if (
            resultCode == Activity.RESULT_OK &&
            requestCode == 0 &&
            null != data
        ) {
            // The "code" extra becomes the prefix sent to both endpoints, and the label shows it
            // through the str_country_code format.
            prefix = data.getStringExtra("code")
            view!!.findViewById<TextView>(R.id.tv_prefix).text = getString(
                R.string.str_country_code,
                prefix
            )
        }
    }

    private fun changePhone() {
        val phone = view!!.findViewById<EditText>(R.id.et_phone).text.toString().trim()
        if (phone.isEmpty()) {
            Toast.makeText(requireActivity(), getString(R.string.error_phone_empty),
                Toast.LENGTH_SHORT).show()
            return
        }
        // The China prefix must pass isValidPhone. Any other prefix only needs 8 or more
        // characters, so a 7-digit number is rejected and a 12-digit one passes.
        if (prefix == getString(R.string.str_china_code)) {
            if (!phone.isValidPhone()) {
                Toast.makeText(requireActivity(), getString(R.string.error_phone_format),
                    Toast.LENGTH_SHORT).show()
                return
            }
        } else {
            if (phone.length < 8) {
                Toast.makeText(requireActivity(), getString(R.string.error_phone_format),
                    Toast.LENGTH_SHORT).show()
                return
            }
        }
        // Unlike the phone, the code is not trimmed. It must be non-empty and at least 4
        // characters; longer codes are accepted.
        val code = view!!.findViewById<EditText>(R.id.et_code).text.toString()
        if (code.isEmpty()) {
            Toast.makeText(requireActivity(), "验证码不能为空",
                Toast.LENGTH_SHORT).show()
            return
        }
        if (code.length < 4) {
            Toast.makeText(requireActivity(), "请输入4位验证码",
                Toast.LENGTH_SHORT).show()
            return
        }

        showPD()
        // Sent as a GET whose parameters are the new phone, prefix, stored userId and SMS code.
        Api.get().get(
            "safeZone/updatePhone", mapOf(
                "newPhone" to phone,
                "newAreaNo" to prefix,
                "userId" to userId,
                "code" to code
            )
        )
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(t: JsonObject?, msg: String) {
                    Toast.makeText(requireActivity(), "手机号更新成功",
                        Toast.LENGTH_SHORT).show()
                    // Stores the new number and prefix under userPhone and userPhoneArea.
                    MMKV.defaultMMKV().encode("userPhone", phone)
                    MMKV.defaultMMKV().encode("userPhoneArea", prefix)
                    // Hands the listener 1 and the new phone before closing the dialog.
                    dialogListener?.onClick(1, phone)
                    dismissAllowingStateLoss()
                }

                override fun showToast(): Boolean = true
            })
    }

    /**
     * Applies the same empty, prefix-based format and length checks as changePhone before asking
     * for a code.
     */
    private fun sendSms() {
        val phone = view!!.findViewById<EditText>(R.id.et_phone).text.toString().trim()
        if (phone.isEmpty()) {
            Toast.makeText(requireActivity(), getString(R.string.error_phone_empty),
                Toast.LENGTH_SHORT).show()
            return
        }
        if (prefix == getString(R.string.str_china_code)) {
            if (!phone.isValidPhone()) {
                Toast.makeText(requireActivity(), getString(R.string.error_phone_format),
                    Toast.LENGTH_SHORT).show()
                return
            }
        } else {
            if (phone.length < 8) {
                Toast.makeText(requireActivity(), getString(R.string.error_phone_format),
                    Toast.LENGTH_SHORT).show()
                return
            }
        }
        showPD()
        Api.get().post(
            "smsRecord/sendSms", mapOf(
                "phone" to phone,
                "codeType" to "2",
                "areaNo" to prefix
            )
        )
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(t: JsonObject?, msg: String) {
                    Toast.makeText(requireActivity(), "发送成功",
                        Toast.LENGTH_SHORT).show()
                    // Keeps the button disabled until countDownTimer's onFinish re-enables it,
                    // preventing repeat sends during the countdown.
                    view!!.findViewById<TextView>(R.id.tv_get_code).isEnabled = false
                    countDownTimer.start()
                }

                override fun showToast(): Boolean = true
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops pending ticks so they do not touch the view after the fragment is destroyed. Any
        // exception from cancel is only printed.
        try {
            countDownTimer.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
