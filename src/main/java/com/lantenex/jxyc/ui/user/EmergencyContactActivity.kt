/*
 * Shows the user's emergency contacts in a pull-to-refresh list and sends adding and editing to
 * AddEmergencyContactActivity. The hasContact extra picks the first screen: the list with an
 * immediate load, or the empty layout with no request. Every load goes through refresh(), which
 * posts the stored userId and replaces mContacts wholesale, switching between list and empty
 * layout on the result. A RESULT_OK for request code 0 triggers another load, so changes appear
 * without a manual pull. The list is capped at five contacts, checked on the add button and again
 * when each load ends.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.visible
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Contact
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.user.adapters.EmergencyContactAdapter
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_emergency_contact.*
import org.jetbrains.anko.startActivityForResult

class EmergencyContactActivity : TitleActivity() ,SwipeRefreshRecyclerLayout.OnRefreshListener{
    /**
     * Read once from the launching intent; when the extra is absent it is false and the empty
     * layout is shown.
     */
    private val hasContact by lazy {
        intent.getBooleanExtra("hasContact",false)
    }
     /**
      * The adapter holds this same mContacts list, so refresh() changes it in place and only needs
      * notifyDataSetChanged.
      */
     val emergencyContactAdapter by lazy {
        EmergencyContactAdapter(mContacts)
    }

    private val headerView by lazy {
        // Inflated against the RecyclerView so it gets that parent's layout params, but not
        // attached, since the adapter places it as the header.
        layoutInflater.inflate(R.layout.header_emergency_contact,mSwipeRefreshLayout.mRecyclerView,false)
    }

     val mContacts = arrayListOf<Contact>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emergency_contact)
        setTitle(getString(R.string.str_emergency_contact))
        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        // Only pull-down refresh is enabled, which is why onLoadMore does nothing.
        mSwipeRefreshLayout.setMode(SwipeRefreshRecyclerLayout.Mode.Top)
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.setAdapter(emergencyContactAdapter)
        emergencyContactAdapter.headerView = headerView


        if (hasContact) {
            ll_empty.gone()
            mSwipeRefreshLayout.visible()
            showDialog()
            refresh()
        }else {
            ll_empty.visible()
            mSwipeRefreshLayout.gone()
        }
        emergencyContactAdapter.setOnItemClickListener{_,position ->
            val contact = mContacts[position]
            // Passes type 1 and the tapped contact; the add button starts the same screen with no
            // extras, and both use request code 0 so onActivityResult reloads after either.
            startActivityForResult<AddEmergencyContactActivity>(0,"type" to 1,"data" to contact)
        }

        tv_add_contact.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Blocks a sixth contact: with 5 loaded the toast shows and nothing opens.
                if (mContacts.size>=5){
                    Toast.makeText(this@EmergencyContactActivity,"最多添加5个常用联系人",Toast.LENGTH_SHORT).show()
                    return
                }
                startActivityForResult<AddEmergencyContactActivity>(0)
            }

        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 0&&resultCode== Activity.RESULT_OK){
            showDialog()
            refresh()
        }
    }

    private fun refresh() {
        // Sent as a map in the request body; MMKV gives null when no userId is stored.
        val userId = MMKV.defaultMMKV().decodeString("userId")
        Api.get()
                .post("userEmergencyContact/list", mapOf("userId" to userId).toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<Contact>>(this) {
                    override fun onSuccess(data: ArrayList<Contact>?,msg: String?) {
                        if (data!=null&&data.isNotEmpty()) {
                            ll_empty.gone()
                            mSwipeRefreshLayout.visible()
                            // Clear-then-add replaces rather than appends, so repeated refreshes
                            // never duplicate rows.
                            mContacts.clear()
                            mContacts.addAll(data)
                            emergencyContactAdapter.notifyDataSetChanged()
                        } else {
                            ll_empty.visible()
                            mSwipeRefreshLayout.gone()
                            mContacts.clear()
                            emergencyContactAdapter.notifyDataSetChanged()
                        }
                        // Runs after both branches; invisible keeps the button's space in the
                        // layout, e.g. 5 contacts hide it while 4 show it.
                        if (mContacts.size >= 5) {
                            tv_add_contact.invisible()
                        } else {
                            tv_add_contact.visible() }
                    }

                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onError(code: Int, error: String) {
                        super.onError(code, error)
                    }
                })
    }

    override fun onLoadMore() {
    }

    override fun onRefresh() {
        refresh()
    }

    override fun onRequestFinish() {
        super.onRequestFinish()
        // Ends the swipe layout's refreshing state after the base handling runs.
        mSwipeRefreshLayout.setRefreshing(false)
    }
}
