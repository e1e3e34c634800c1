/*
 * Lists destination cities for the departure city id passed as "cid", in a pull-to-refresh list.
 * Tapping a city either returns it straight away (type 1) or opens SelectEndAddressActivity. That
 * screen's OK result is then passed back to this screen's own caller. mCities is the list the
 * adapter shows, and each getData response replaces its contents. A load starts on create and
 * again on each pull-down refresh. onRequestFinish stops the refresh indicator once a request
 * ends.
 */
package com.lantenex.jxyc.ui.special_line

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout

import com.amap.api.maps.model.LatLng
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.City
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.common.adapter.OpenCityAdapter

import kotlinx.android.synthetic.main.activity_select_city.*

import org.jetbrains.anko.startActivityForResult

/**
 * 按出发城市获取的目的地城市列表
 */
class SelectCityActivity : TitleActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {

    private val type: Int by lazy { intent.getIntExtra("type", 0) }
    /**
     * A missing extra becomes an empty string, which is still sent as depCityId.
     */
    private val startCityId: String by lazy { intent.getStringExtra("cid") ?: "" }
    private val startLatLng: LatLng? by lazy { intent.getParcelableExtra<LatLng?>("startLatLng") }
    private var endCity: String = ""
    private var endCityId: String = ""

    val mCities = arrayListOf<City>()

    private val cityAdapter: OpenCityAdapter by lazy { OpenCityAdapter(mCities) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_city)
        setTitle("选择城市")
        mSwipeRefreshLayout.setMode(SwipeRefreshRecyclerLayout.Mode.Top)
        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.setAdapter(cityAdapter)
        cityAdapter.setOnItemClickListener { _, position ->
            val city = mCities[position]
            if (type == 1) {
                // 直接把所选城市返回给调用方
                val intent = Intent()
                // This branch returns city.id, while the other branch forwards city.destCityId as
                // endCityId.
                intent.putExtra("id", city.id)
                intent.putExtra("name", city.city)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                // Request code 0 is the one onActivityResult checks for before passing the result
                // on.
                startActivityForResult<SelectEndAddressActivity>(0,
                    "sid" to startCityId,
                    "endCity" to city.city,
                    "endCityId" to city.destCityId,
                    "startLatLng" to startLatLng)
            }

        }
        showDialog()
        getData()
    }

    private fun getData() {
        Api.get().get("sb/userOrder/getDestCityList", mapOf("depCityId" to startCityId))
            .defaultScheduler()
            .subscribe(object : RespSubscriber<ArrayList<City>>(this as RequestHelper) {
                override fun onSuccess(data: ArrayList<City>?, msg: String?) {
                    // The list is cleared first, so a null or empty response leaves an empty list
                    // rather than old entries.
                    mCities.clear()
                    if (data != null && !data.isEmpty()) {
                        mCities.addAll(data)
                    }
                    cityAdapter.notifyDataSetChanged()
                }

                override fun showToast(): Boolean = true
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for request 0 is passed on, with its intent unchanged. Backing out of
        // the address screen keeps this list open so another city can be chosen.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    override fun onLoadMore() {
    }

    override fun onRefresh() {
        getData()
    }

    override fun onRequestFinish() {
        super.onRequestFinish()
        // The indicator is reset after every request, so it stops both after a pull-down refresh
        // and after the first load.
        mSwipeRefreshLayout.setRefreshing(false)
    }
}
