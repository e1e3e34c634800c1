/*
 * Lets the user look up vehicles by plate number and hands the chosen one back to the caller.
 * Typing into etContent triggers a debounced automatic search, while the keyboard search action
 * and tvSearch search on demand behind a blocking dialog. Every path goes through search, whose
 * responses ChooseTaxiSearchSubscriber writes into the shared mCars list. searchSeq decides
 * whether a response is still current, and the clearing paths bump it so late replies are dropped.
 */
package com.lantenex.jxyc.ui.taxi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.CarInfo
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.ui.taxi.adapter.ChooseCarAdapter
import kotlinx.android.synthetic.main.activity_choose_taxi.*
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlin.collections.mapOf
import kotlin.to

class ChooseTaxiActivity : TitleActivity() {
    // Public so ChooseTaxiSearchSubscriber can replace its contents. The adapter is built over
    // this list, so it is changed in place and then refreshed with notifyDataSetChanged.
    val mCars = ArrayList<CarInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_taxi)
        setTitle("预约车辆")
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        var adapter = ChooseCarAdapter(mCars)
        mRecyclerView.adapter = adapter
        adapter.setOnItemClickListener { view, position ->
            var carInfo = mCars[position]
            var intent = Intent()
            intent.putExtra("data", carInfo)
            // The caller receives RESULT_OK with the tapped car under the "data" extra.
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        // Search automatically once at least 7 characters have been typed
        var disposable = etContent.afterTextChangeEvents().skipInitialValue().debounce(500, TimeUnit.MILLISECONDS).defaultScheduler().subscribe {
            // An empty field hides tvClear and bumps searchSeq, so any search still in flight
            // fails the filter in search.
            if (it.editable.isNullOrEmpty()) {
                tvClear.gone()
                searchSeq++
                mCars.clear()
                mRecyclerView.adapter?.notifyDataSetChanged()
            } else {
                tvClear.visible()
                // Length counts the untrimmed text: "AB12345" (7 characters) searches, while
                // "AB1234" only empties the list.
                if ((it.editable?.length ?: 0) >= 7) {
                    var s = it.editable.toString()
                    search(s)
                } else {
                    mCars.clear()
                    mRecyclerView.adapter?.notifyDataSetChanged()
                }
            }
        }
        disposable.bind(this)
        // The listener returns true for every action, so it consumes non-search actions as well.
        etContent.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                var s = etContent.text.toString()
                s = s.trim()
                if (s.isEmpty()) {
                    Toast.makeText(this, "请输入要搜索的车牌号", Toast.LENGTH_SHORT).show()
                } else {
                    // Only explicit searches show this non-cancelable dialog; the automatic search
                    // shows none.
                    showDialog(canCancel = false)
                    search(s)
                }
            }
            true
        }
        tvClear.setOnClickListener {
            // Clearing the text also fires afterTextChangeEvents, so after the debounce the empty
            // branch runs again.
            etContent.text.clear()
            searchSeq++
            mCars.clear()
            mRecyclerView.adapter?.notifyDataSetChanged()
        }
        tvSearch.setOnClickListener {
            var s = etContent.text.toString()
            s = s.trim()
            if (s.isEmpty()) {
                Toast.makeText(this, "请输入要搜索的车牌号", Toast.LENGTH_SHORT).show()
            } else {
                showDialog(canCancel = false)
                search(s)
            }
        }


    }

    // Holds the number of the newest search or clear.
    private var searchSeq = 0

    // Every call sends its own request. Each response replaces mCars entirely; responses from
    // superseded searches or after the list was emptied are dropped.
    private fun search(s: String) {
        // Example: with searchSeq at 3, this call takes seq 4; if another search makes it 5 before
        // the reply arrives, reply 4 is filtered out.
        val seq = ++searchSeq
        Api.get().get("driver/getDriverByVehicleNo", mapOf("vehicleNo" to s)).defaultScheduler()
                .filter { seq == searchSeq }
                .subscribe(ChooseTaxiSearchSubscriber(true, this, this))
    }


}
