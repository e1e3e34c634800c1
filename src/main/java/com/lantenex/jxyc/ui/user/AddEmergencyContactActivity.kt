/*
 * Lets the user add a new emergency contact or, when started with type 1 and a Contact in the
 * "data" extra, edit or delete an existing one. The name and phone fields, the auto-share switch
 * and the time and distance pickers write into the views or into the start, end and distance
 * fields, then call checkState to decide whether the confirm button is enabled. Pressing that
 * button validates the inputs and posts a form built from those views and fields to the add or
 * update endpoint, while delete posts only the contact id. Each request sets RESULT_OK and closes
 * the screen only on success, so the caller can tell a saved change from a cancelled one.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.formatPhoneNum
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.isValidPhone
import cn.kt.baselib.utils.log
import cn.kt.baselib.utils.visible

import com.google.gson.JsonObject
import com.jakewharton.rxbinding3.widget.textChangeEvents
import com.lantenex.jxyc.R
import com.lantenex.jxyc.dialogs.ConfirmDialog
import com.lantenex.jxyc.models.Contact
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.user.dialogs.SelectEmergencyDistanceDialog
import com.lantenex.jxyc.ui.user.dialogs.SelectEmergencyTimesDialog
import com.lantenex.jxyc.utils.getPhoneContacts
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

import org.jetbrains.anko.support.v4.withArguments
import org.jetbrains.anko.toast

class AddEmergencyContactActivity:TitleActivity(){
    /**
     * Set only in edit mode from the intent; its id is what update and delete send, with an empty
     * string sent when it is null.
     */
    private var contact:Contact? = null

    /**
     * Distance limit sent as vaildMile; after a picker choice it holds one of distanceArray's
     * entries, and "0" means no distance, which together with an empty start blocks submission
     * while sharing is on.
     */
    var distance = "0"
    /**
     * Share window as HH:mm strings; an end not later than the start is shown with the next-day
     * marker, so the 20:00 to 05:00 default displays as an overnight range.
     */
    var start = "20:00"
    var end = "05:00"

    /**
     * The distance dialog's position indexes this list, and refreshUI searches it to pick a label
     * from R.array.distance_limit, so both must keep the same order: a stored "20" gives index 1
     * and the second label.
     */
    val distanceArray  = arrayListOf<String>("10","20","30","0")

    /**
     * 1 selects edit mode; any other value, including a missing extra, gives add mode. Lazy, so
     * the intent is read on first use in onCreate.
     */
    private val type by lazy { intent.getIntExtra("type",0) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_emergency_contact)
        setTitle(getString(R.string.str_add_emergency_contact))
        // Edit mode relabels the confirm button and the title bar's right text, routes delete
        // through a confirmation dialog and fills the form from the passed contact.
        if (type == 1){
            contact = intent.getSerializableExtra("data") as Contact
            findViewById<TextView>(R.id.tv_sure).text = "保存"
            tv_right.text = "删除"
            tv_right.setOnClickListener {
                val confirmDialog = ConfirmDialog()
                confirmDialog.withArguments("msg" to "您确定要删除紧急联系人吗？",
                        "left" to "点错，不删除",
                        "right" to "确定")
                // Only id 1 from the dialog sends the delete request; any other id does nothing
                // here.
                confirmDialog.setDialogListener { id, data ->
                    if (id == 1){
                        deleteContact()
                    }
                }
                confirmDialog.show(supportFragmentManager, "delete")
            }
            refreshUI()
        }else{
            // Add mode shows the defaults; 20:00 is not earlier than 05:00, so the next-day marker
            // is used.
            findViewById<TextView>(R.id.tv_time1).text = start+"-次日"+end
        }

        val string = getString(R.string.str_auto_share_trace)
        // Only the first six characters of the string get size 16, color_33 and the extra style.
        findViewById<TextView>(R.id.tv_auto_share_trace).text = SpanBuilder(string).size(0, 6, 16)
                .color(this, 0, 6, R.color.color_33)
                .style(0, 6)
                .build()

        // Hiding the share rows does not reset start, end or distance; they are sent again if the
        // switch is turned back on.
        findViewById<Switch>(R.id.sw_auto_share).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked){
                findViewById<RelativeLayout>(R.id.rl_share_setting).visible()

            }else{
                findViewById<RelativeLayout>(R.id.rl_share_setting).gone()
            }

            checkState()
        }

        findViewById<TextView>(R.id.tv_time1).setOnClickListener {
            val timesDialog = SelectEmergencyTimesDialog()
            timesDialog.withArguments("start" to start, "end" to end)
            // The dialog returns "start,end", so "22:00,06:00" sets start to 22:00 and end to
            // 06:00. A null result leaves both unchanged, but checkState still runs.
            timesDialog.setDialogListener { id, data ->
                data?.split(",")?.let {
                    start = it[0]
                    end = it[1]
                    // an end time not after the start time lies on the next day
                    if (start>=end){
                        findViewById<TextView>(R.id.tv_time1).text = start+"-次日"+end
                    }else{
                        findViewById<TextView>(R.id.tv_time1).text = start+"-"+end
                    }
                }

                checkState()
            }
            timesDialog.show(supportFragmentManager, "setd")
        }

        findViewById<TextView>(R.id.tv_distance1).setOnClickListener {
            val distanceDialog = SelectEmergencyDistanceDialog()
            // The listener's id indexes distanceArray and data becomes the shown label, so
            // choosing the fourth entry stores "0".
            distanceDialog.setDialogListener { id, data ->
                distance = distanceArray[id]
                findViewById<TextView>(R.id.tv_distance1).text = data
                checkState()
            }
            distanceDialog.show(supportFragmentManager, "sedd")
        }
        findViewById<TextView>(R.id.tv_choose_contact).setOnClickListener {
            // Request code 33 is matched in onActivityResult to read the picked phone entry.
            val intent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
            startActivityForResult(intent, 33)
        }
        findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            if (type == 1){
                updateContact()
            }else{
                addContact()
            }
        }

        // skipInitialValue stops the subscription from firing for the text already present, so
        // checkState reruns on typing and on the setText calls made after a contact is picked.
        findViewById<EditText>(R.id.et_name).textChangeEvents().skipInitialValue()
                .defaultScheduler().subscribe {
                    checkState()
                }.bind(this)
        findViewById<EditText>(R.id.et_phone).textChangeEvents().skipInitialValue()
                .defaultScheduler().subscribe {
                    checkState()
                }.bind(this)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker returns without touching the form.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (requestCode == 33) {
            data?.let {
                // getPhoneContacts gives the name at index 0 and the number at index 1. The number
                // passes through formatPhoneNum before filling the field, and a null result leaves
                // the form as it is.
                getPhoneContacts(it.data)?.let {
                    val name = it[0];
                    val mobile = formatPhoneNum(it[1])
                    findViewById<EditText>(R.id.et_name).setText(name)
                    findViewById<EditText>(R.id.et_phone).setText(mobile)
                }
            }
        }
    }

    /**
     * Copies the contact into the form and into start, end and distance. It runs once in edit
     * mode, before the switch listener and text subscriptions are attached, so its changes do not
     * trigger checkState.
     */
    private fun refreshUI(){
        findViewById<EditText>(R.id.et_name).setText(contact?.name)
        findViewById<EditText>(R.id.et_phone).setText(contact?.phone)
        // Sharing counts as on only for the exact string "1"; null or any other value leaves the
        // switch off.
        val isAutoShareTraces = (contact?.isShareOrder?:"")
        findViewById<Switch>(R.id.sw_auto_share).isChecked = (isAutoShareTraces == "1")


        // The switch listener is attached later in onCreate, so row visibility has to be set here
        // by hand.
        if(findViewById<Switch>(R.id.sw_auto_share).isChecked){
            findViewById<RelativeLayout>(R.id.rl_share_setting).visible()
        }else{
            findViewById<RelativeLayout>(R.id.rl_share_setting).gone()
        }

        // A null or "0" mileage becomes "0". The value is then passed through Double so a stored
        // "20.0" becomes "20" and can match distanceArray, and anything unparsable falls back to
        // "0".
        this@AddEmergencyContactActivity.distance = if (contact?.vaildMile ?: "0" == "0") "0" else contact?.vaildMile ?: "0"
        this@AddEmergencyContactActivity.distance = try {
            this@AddEmergencyContactActivity.distance.toDouble().toInt().toString()
        } catch (e: Exception) {
            "0"
        }

        log(this, "${contact?.vaildMile}---->$distance")
        // A value with no match, such as "15", leaves the distance label as the layout has it; "0"
        // matches the last entry.
        val indexOf = this@AddEmergencyContactActivity.distanceArray.indexOf(distance)
        if (indexOf != -1){
            val distanceLimits = resources.getStringArray(R.array.distance_limit)
            findViewById<TextView>(R.id.tv_distance1).text = distanceLimits[indexOf]
        }

        // An empty or missing begin time keeps the 20:00 and 05:00 defaults. Otherwise both times
        // come from the contact, and a missing end becomes an empty string.
        if (contact?.validBeginTime.isNullOrEmpty()){
            findViewById<TextView>(R.id.tv_time1).text = start+"-次日"+end
        }else{
            start = contact?.validBeginTime ?: ""
            end = contact?.validEndTime ?: ""
            // Times compare as strings, so "08:00" against "18:00" is smaller and is shown as a
            // same-day range.
            if (start>=end){
                findViewById<TextView>(R.id.tv_time1).text = start+"-次日"+end
            }else{
                findViewById<TextView>(R.id.tv_time1).text = start+"-"+end
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure with a toast: empty name, empty phone,
     * failed isValidPhone, then a match with the number stored under userPhone in MMKV, so the
     * user cannot add their own number.
     */
    private fun addContact(){
        val name = findViewById<EditText>(R.id.et_name).text.toString()
        if (name.isEmpty()) {
            toast("联系人姓名不能为空")
            return
        }
        val phone = findViewById<EditText>(R.id.et_phone).text.toString()
        if (phone.isEmpty()) {
            toast("联系人手机号不能为空")
            return
        }
        if (!isValidPhone(phone)) {
            toast("联系人手机号格式不正确")
            return
        }

        if (phone == MMKV.defaultMMKV().decodeString("userPhone")) {
            toast("不可以添加自己的手机号")
            return
        }

        val isAutoShareTraces = findViewById<Switch>(R.id.sw_auto_share).isChecked


        // Blocks only when sharing is on with an empty start and distance "0"; either a start time
        // or a non-zero distance lets the request through.
        if (isAutoShareTraces && start.isEmpty() && distance == "0") {
            toast("请选择生效时间或距离")
            return
        }

        val userId = MMKV.defaultMMKV().decodeString("userId")
        // Window and distance are sent only while the switch is on; with it off the body carries
        // isShareOrder "0" and no time or distance keys.
        val body = mutableMapOf("contactName" to name, "contactPhone" to phone, "userId" to userId).apply {
            put("isShareOrder", if (isAutoShareTraces) "1" else "0")
            if (isAutoShareTraces) {
                put("vaildMile", distance)
                put("validBeginTime", start)
                put("validEndTime", end)
            }
        }


        showDialog()
        Api.get().post("userEmergencyContact/add", body.toRequestBody()).defaultScheduler().subscribe(object : RespSubscriber<JsonObject>(this) {
            override fun showToast(): Boolean {
                return true
            }

            override fun onSuccess(data:JsonObject?,msg:String?) {
                // RESULT_OK is set only after the server accepts the request.
                setResult(Activity.RESULT_OK)
                finish()

            }

            // Only delegates to RespSubscriber; the screen stays open, so the user can retry.
            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)

            }
        })
    }
    /**
     * Same validation and body as addContact, plus the contact's id, posted to the update
     * endpoint.
     */
    private fun updateContact(){


        val name = findViewById<EditText>(R.id.et_name).text.toString()
        if (name.isEmpty()) {
            toast("联系人姓名不能为空")
            return
        }
        val phone = findViewById<EditText>(R.id.et_phone).text.toString()
        if (phone.isEmpty()) {
            toast("联系人手机号不能为空")
            return
        }
        if (!isValidPhone(phone)) {
            toast("联系人手机号格式不正确")
            return
        }

        if (phone == MMKV.defaultMMKV().decodeString("userPhone")) {
            toast("不可以添加自己的手机号")
            return
        }

        val isAutoShareTraces = findViewById<Switch>(R.id.sw_auto_share).isChecked


        if (isAutoShareTraces && start.isEmpty() && distance == "0") {
            toast("请选择生效时间或距离")
            return
        }

        val userId = MMKV.defaultMMKV().decodeString("userId")
        val body = mutableMapOf("contactName" to name, "contactPhone" to phone, "userId" to userId).apply {
            put("isShareOrder", if (isAutoShareTraces) "1" else "0")
            if (isAutoShareTraces) {
                put("vaildMile", distance)
                put("validBeginTime", start)
                put("validEndTime", end)
            }
            // An absent contact sends an empty id.
            put("id",contact?.id ?: "")
        }


        showDialog()
        Api.get().post("userEmergencyContact/update", body.toRequestBody()).defaultScheduler().subscribe(object : RespSubscriber<JsonObject>(this) {
            override fun showToast(): Boolean {
                return true
            }

            override fun onSuccess(data:JsonObject?,msg:String?) {
                setResult(Activity.RESULT_OK)
                finish()

            }

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)

            }
        })
    }

    /**
     * Sends only the id. It is reached from the confirmation dialog in edit mode, and on success
     * it sets RESULT_OK and closes the screen like add and update.
     */
    fun deleteContact(){

        showDialog()
        val body = mapOf("id" to (contact?.id ?: ""))


        Api.get().post("userEmergencyContact/delete", body.toRequestBody()).defaultScheduler().subscribe(object : RespSubscriber<JsonObject>(this) {
            override fun showToast(): Boolean {
                return true
            }

            override fun onSuccess(data:JsonObject?,msg:String?) {
                setResult(Activity.RESULT_OK)
                finish()

            }

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)

            }
        })
    }

    /**
     * Runs the same checks and builds the same body as addContact, but hands the body to next
     * instead of posting it; on any failed check next is never called.
     */
    private fun check(next:(result: Map<String, String?>) -> Unit) {
        val name = findViewById<EditText>(R.id.et_name).text.toString()
        if (name.isEmpty()) {
            toast("联系人姓名不能为空")
            return
        }
        val phone = findViewById<EditText>(R.id.et_phone).text.toString()
        if (phone.isEmpty()) {
            toast("联系人手机号不能为空")
            return
        }
        if (!isValidPhone(phone)) {
            toast("联系人手机号格式不正确")
            return
        }

        if (phone == MMKV.defaultMMKV().decodeString("userPhone")) {
            toast("不可以添加自己的手机号")
            return
        }

        val isAutoShareTraces = findViewById<Switch>(R.id.sw_auto_share).isChecked


        if (isAutoShareTraces && start.isEmpty() && distance == "0") {
            toast("请选择生效时间或距离")
            return
        }

        val userId = MMKV.defaultMMKV().decodeString("userId")
        val body = mutableMapOf("contactName" to name, "contactPhone" to phone, "userId" to userId).apply {
            put("isShareOrder", if (isAutoShareTraces) "1" else "0")
            if (isAutoShareTraces) {
                put("vaildMile", distance)
                put("validBeginTime", start)
                put("validEndTime", end)
            }
        }
        next.invoke(body)
    }

    /**
     * Enables the confirm button when name and phone are both non-empty and either sharing is off
     * or a start time exists. Distance and phone format are not checked here and are left to the
     * checks made on submit.
     */
    fun checkState(){

        val name = findViewById<EditText>(R.id.et_name).text.toString()
        val phone = findViewById<EditText>(R.id.et_phone).text.toString()
        val isAutoShareTraces = findViewById<Switch>(R.id.sw_auto_share).isChecked

        Log.d("Contact","添加联系人CheckState")
        Log.d("Contact","添加联系人姓名 $name")
        Log.d("Contact","添加联系人电话 $phone")
        Log.d("Contact","添加联系人是否分享 $isAutoShareTraces")
        Log.d("Contact","添加联系人时段 $start-$end")
        Log.d("Contact","添加联系人距离 $distance")

        if (name.isNotEmpty() && phone.isNotEmpty()){
            if (isAutoShareTraces){
                // Disabled first and re-enabled only when start is set, so with sharing on the
                // result depends on start alone.
                findViewById<TextView>(R.id.tv_sure).isEnabled = false
                if (start.isNotEmpty()){
                    findViewById<TextView>(R.id.tv_sure).isEnabled = true
                }
            }else{
                findViewById<TextView>(R.id.tv_sure).isEnabled = true
            }
        }else{
            findViewById<TextView>(R.id.tv_sure).isEnabled = false
        }
    }


}
