/*
 * Lets the user choose who will ride: they can type a name and phone, fill the fields from a
 * device contact, or tap a history row, and the choice goes back to the caller through setResult.
 * The rows live in mHistory, which the adapter displays. getHistory rebuilds the rows from MMKV
 * under "call4UserHistory". saveHistory reorders the rows and writes them back, and clearHistory
 * empties the stored value and rebuilds. A row's type marks its role: 1 is the own-phone row, 2 is
 * the clear-history row, and only rows of type 0 are ever persisted.
 */
package com.lantenex.jxyc.ui.common

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.formatPhoneNum
import cn.kt.baselib.utils.isValidPhone

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lantenex.jxyc.R
import com.lantenex.jxyc.dialogs.ConfirmDialog
import com.lantenex.jxyc.models.HistoryUser
import com.lantenex.jxyc.ui.express_car.adapters.CallHistoryUserAdapter
import com.lantenex.jxyc.utils.getPhoneContacts
import com.tencent.mmkv.MMKV
import com.tbruyelle.rxpermissions2.RxPermissions

import kotlinx.android.synthetic.main.activity_call4_other.*

import org.jetbrains.anko.support.v4.withArguments

class Call4OtherActivity : TitleActivity() {

    /**
     * Read from the launching intent, defaulting to 0. When it is 1, the own-phone row is left out
     * and new entries are inserted at index 0 instead of 1.
     */
    private val type by lazy { intent.getIntExtra("type", 0) }

    /**
     * Row order is the own-phone row (if any), then stored entries newest first, then the clear
     * row if any history string exists.
     */
    private val mHistory: ArrayList<HistoryUser> = ArrayList()

    private val callHistoryUserAdapter by lazy { CallHistoryUserAdapter(mHistory) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call4_other)
        setTitle("选乘车人")
        tv_right.text = "确认"
        tv_right.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.isNestedScrollingEnabled = true
        mRecyclerView.adapter = callHistoryUserAdapter

        // Checks run in a fixed order: name empty, phone empty, then phone format. Only input that
        // passes all three is saved to history and returned.
        tv_right.setOnClickListener {
            val name = et_name.text.toString()
            if (name.isEmpty()) {
                Toast.makeText(this, "请输入乘车人姓名", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val phone = et_phone.text.toString()
            when {
                phone.isEmpty() -> {
                    Toast.makeText(this, "请输入乘车人手机号", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                !isValidPhone(phone) -> {
                    Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                else -> {
                    saveHistory(name, phone)
                    val intent = Intent()
                    intent.putExtra("name", name)
                    intent.putExtra("phone", phone)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }

        }

        // READ_CONTACTS is requested at runtime before the picker opens. Request code 33 must
        // match the check in onActivityResult.
        tv_choose_contact.setOnClickListener {
            val disposable = RxPermissions(this).request(Manifest.permission.READ_CONTACTS).subscribe { aBoolean ->
                if (aBoolean) {
                    val intent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
                    startActivityForResult(intent, 33)
                } else {
                    Toast.makeText(this, "没有读取通讯录权限，请先授权", Toast.LENGTH_SHORT).show()
                }
            }
            bind(disposable, this)
        }

        // A type-2 row opens the clear confirmation instead of returning a rider. A type-1 row is
        // returned without being saved. Any other row is saved again, which moves it to the front.
        // The returned extras include type, so the caller can tell the own-phone choice apart.
        callHistoryUserAdapter.setOnItemClickListener { _, position ->
            val user = mHistory[position]
            if (user.type == 2) {
                clearHistory()
            } else {
                if (user.type != 1) {
                    // Null name or phone become empty strings before saving.
                    saveHistory(user.name ?: "", user.phone ?: "")
                }
                val intent = Intent()
                intent.putExtra("type", user.type)
                intent.putExtra("name", user.name)
                intent.putExtra("phone", user.phone)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
        getHistory()
    }

    private fun getHistory() {
        mHistory.clear()
        //添加个默认联系人
        if (type != 1) {
            val phone = MMKV.defaultMMKV().decodeString("userPhone")
            val userInfo = HistoryUser(phone).apply {
                name = "自己乘车"
                this.type = 1
            }
            mHistory.add(userInfo)
        }
        // The default "" means nothing is stored. clearHistory writes "", so after clearing, the
        // clear row is not added either.
        val strHistory = MMKV.defaultMMKV().decodeString("call4UserHistory", "")
        if (strHistory.isNotEmpty()) {
            // Gson may yield null or an empty list for the stored JSON. Both cases add no rows,
            // but the clear row is still appended.
            val list: ArrayList<HistoryUser>? = Gson().fromJson(strHistory, object : TypeToken<ArrayList<HistoryUser>>() {}.type)
            if (!list.isNullOrEmpty()) {
                mHistory.addAll(list)
            }
            mHistory.add(HistoryUser().apply {
                name = "清除历史记录"
                this.type = 2
            })
        }
        callHistoryUserAdapter.notifyDataSetChanged()
    }

    private fun saveHistory(name: String, phone: String) {
        // The last row with the same name and phone is removed first, so re-saving moves an entry
        // rather than duplicating it. For example, [self, A, B, clear] saving B becomes [self, B,
        // A, clear].
        val index = mHistory.indexOfLast {
            it.name == name && it.phone == phone
        }
        if (index != -1) {
            mHistory.removeAt(index)
        }
        mHistory.add(if (type == 1) 0 else 1, HistoryUser(phone).also { it.name = name })
        // The type filter drops the own-phone and clear rows, so only type-0 rows are stored.
        val list = mHistory.filter {
            it.type == 0
        }
        val tempList = ArrayList<HistoryUser>()
        // At most 9 entries are kept, taken from the front (newest). For example, 12 entries store
        // the first 9.
        if (list.size > 9) {
            tempList.addAll(list.subList(0, 9))
        } else {
            tempList.addAll(list)
        }
        MMKV.defaultMMKV().encode("call4UserHistory", Gson().toJson(tempList))
    }

    private fun clearHistory() {
        ConfirmDialog().apply {
            withArguments("msg" to "是否确认清空历史记录？")
            // Storage is wiped and the list rebuilt only when the dialog reports which == 1.
            setDialogListener { which, _ ->
                if (which == 1) {
                    MMKV.defaultMMKV().encode("call4UserHistory", "")
                    getHistory()
                }
            }
        }.show(supportFragmentManager, "clear")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 33) {
            if (data != null) {
                // getPhoneContacts yields the name at index 0 and the number at index 1. The
                // formatted values only fill the fields, so the user must still press confirm.
                val strings = getPhoneContacts(data.data)
                if (strings != null) {
                    val name = strings[0]
                    val phone = formatPhoneNum(strings[1])
                    et_name.setText(name)
                    et_phone.setText(phone)
                }
            }
        }
    }

}
