/*
 * Lets the user search for a place in a chosen city and save it as a usual address, tagged by the
 * `type` extra. Typing (debounced) or the keyboard search action calls `search()`, which clears
 * `mResults` and starts a city-limited input-tips query. Results with coordinates are appended to
 * `mResults`, the same list the adapter displays. Tapping a row posts that place to the server; on
 * success an `Address` goes back to the caller as the activity result and the screen finishes.
 * `city` and `cityId` come from intent extras or `CApplication.city`, and the city dialog can
 * change them.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.inputmethod.EditorInfo
import android.widget.Toast

import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.mainScheduler
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout

import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.help.Tip
import com.google.gson.JsonObject
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.lantenex.jxyc.R
import com.lantenex.jxyc.application.CApplication
import com.lantenex.jxyc.models.Address
import com.lantenex.jxyc.models.SearchResult
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.common.dialog.SelectOpenCityDialog
import com.lantenex.jxyc.ui.express_car.adapters.SearchStartAddressAdapter
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber

import kotlinx.android.synthetic.main.activity_select_address.*

import java.util.concurrent.TimeUnit

class SetUsualAddressActivity : BaseActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {

    /**
     * Holds the in-flight tips subscription so a new search can dispose it first, keeping late
     * results for an older keyword out of the list.
     */
    private var searchDisposable: DisposableSubscriber<List<Tip>>? = null
    /**
     * Read from MMKV on first access, which happens when an address is saved.
     */
    private val userId: String by lazy { MMKV.defaultMMKV().decodeString("userId") }
    /**
     * The adapter reads this list directly, so every change here must be followed by
     * `notifyDataSetChanged`.
     */
    private val mResults = ArrayList<SearchResult>()
    private val mAdapter by lazy {
        SearchStartAddressAdapter(mResults)
    }
    /**
     * Has no fallback, so it stays empty when there is no "cid" extra and no city has been picked,
     * and is sent to the server as is.
     */
    var cityId: String = ""
    var city: String = ""

    /**
     * A value of 1 means company; any other value, including 0 when the extra is missing, means
     * home. It picks both the hint and the saved `tagName`.
     */
    private val type: Int by lazy {
        intent.getIntExtra("type", 0) //1 公司，其他 家
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_address)

        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        mSwipeRefreshLayout.setMode(SwipeRefreshRecyclerLayout.Mode.Top)
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.setAdapter(mAdapter)

        if (type == 1) {
            et_content.setHint("输入公司的地址")
        } else {
            et_content.setHint("输入家的地址")
        }
        if (intent.hasExtra("cid")) {
            cityId = intent.getStringExtra("cid")
        }
        // An absent or empty "cname" falls back to the application-wide city, so `city` is usually
        // non-empty from the start.
        if (intent.hasExtra("cname")) {
            city = intent.getStringExtra("cname")
            if (city.isEmpty()) {
                city = CApplication.city
            }
        }else{
            city = CApplication.city
        }

        tv_city.text = city

        tv_city.setOnClickListener {
            // If the dialog returns a null selection, both `city` and `cityId` become empty, and
            // later searches stop at the "choose a city" toast.
            SelectOpenCityDialog()
                    .apply { setDialogListener { p0, p1 ->
                        city = p1?.city ?: ""
                        cityId = p1?.id ?: ""
                        this@SetUsualAddressActivity.tv_city.text = city
                    } }.show(supportFragmentManager, "socd")
        }

        tv_right.setOnClickListener {
            onBackPressed()
        }

        // Returning true consumes only the search action; other editor actions fall through to the
        // default handling.
        et_content.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                //处理事件
                search()
                return@setOnEditorActionListener true
            }
            false
        }
        // The initial text is skipped so opening the screen does not search. With the 500 ms
        // debounce, quickly typing several characters triggers one search after the pause.
        et_content.afterTextChangeEvents()
                .skipInitialValue()
                .debounce(500, TimeUnit.MILLISECONDS)
                .mainScheduler()
                .subscribe {
                    search()
                }
                .bind(this)
        // `position` indexes `mResults`, the list the adapter was built on.
        mAdapter.setOnItemClickListener { view, position ->
            val data = mResults[position]
            setUsualAddress(data)
        }
    }

    private fun search() {
        // A city is required because the query below is limited to that city.
        if (city.isEmpty()) {
            Toast.makeText(this, "请选择城市", Toast.LENGTH_SHORT).show()
            return
        }
        //搜索内容
        val s = et_content.text.toString()
        // Empty text leaves the old results in place. Otherwise the list is cleared before the new
        // query, so results never mix keywords.
        if (s.isNotEmpty()) {
            mResults.clear()
            mAdapter.notifyDataSetChanged()
            searchPoi(s)
        }
    }

    private fun searchPoi(keyword: String) {
        if (searchDisposable != null && !searchDisposable!!.isDisposed)
            searchDisposable?.dispose()
        searchDisposable = object : DisposableSubscriber<List<Tip>>() {
            override fun onComplete() {

            }

            override fun onNext(t: List<Tip>?) {
                if (t != null) {
                    //过滤掉没有坐标的结果
                    for (tip in t.filter { it.point != null && it.point?.latitude != 0.0 && it.point?.longitude != 0.0 }) {
                        val result = SearchResult(tip.poiID)
                        result.type = 0
                        result.tip = tip
                        mResults.add(result)
                    }
                }
                // Refreshes even when `t` is null, so the cleared list is still redrawn.
                mAdapter.notifyDataSetChanged()
            }

            // Errors, including the "no results" error raised below, are ignored, and the list
            // simply stays empty.
            override fun onError(t: Throwable?) {

            }

        }

        // `cityLimit = true` restricts the tips to `city`.
        val query = InputtipsQuery(keyword, city)
        query.cityLimit = true
        // `requestInputtips()` is a blocking call, so it runs inside `flatMap` after the switch to
        // the IO scheduler. Any exception becomes null and then an error item.
        Flowable.just(Inputtips(this, query))
                .ioScheduler()
                .flatMap { input ->
                    val tips: List<Tip>?
                    tips = try {
                        input.requestInputtips()
                    } catch (e: Exception) {
                        null
                    }
                    if (tips == null) {
                        return@flatMap Flowable.error<List<Tip>>(Exception("没有搜索到相关数据"))
                    } else {
                        return@flatMap Flowable.just(tips)
                    }
                }
                .defaultScheduler()
                .subscribe(this.searchDisposable)
    }

    private fun setUsualAddress(result: SearchResult) {
        this.showDialog(canCancel = false)
        // The 0.0 defaults are only fallbacks. Listed results already passed the non-null,
        // non-zero point filter.
        val lat: Double = result.tip?.point?.latitude ?: 0.0
        val lon: Double = result.tip?.point?.longitude ?: 0.0
        val name: String = result.tip?.name ?: ""
        val tagName: String = if (type == 1) "公司" else "家"
        // Every value is sent as a string, with coordinates in `Double.toString` form.
        val map = mutableMapOf<String, String>("address" to name, "lat" to lat.toString(), "lon" to lon.toString(), "tagName" to tagName, "userId" to userId,
                "cityId" to cityId, "cityName" to city)
        // "id" is only included when the extra is present and non-empty.
        if (intent.hasExtra("id")) {
            if (intent.getStringExtra("id").length > 0) {
                map.put("id", intent.getStringExtra("id"))
            }
        }
        Api.get()
                .post("userUsualAddress/updateAddress", map.toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun onSuccess(jo: JsonObject?, msg: String?) {
                        // The returned `Address` is built from the local values; the response body
                        // `jo` is not read.
                        val address = Address()
                        val name: String = result.tip?.name ?: ""
                        address.address = name
                        address.lat = lat
                        address.lon = lon
                        address.tagName = tagName
                        address.city = city
                        address.cityId = cityId
                        val intent = Intent()
                        intent.putExtra("data", address)
                        // The caller receives the address under the "data" key with `RESULT_OK`.
                        setResult(Activity.RESULT_OK, intent)
                        finish()

                    }

                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }
                })
    }

    /**
     * Pull-to-refresh only stops the indicator; it does not reload or repeat the search.
     */
    override fun onRefresh() {
        mSwipeRefreshLayout.setRefreshing(false)
    }

    override fun onLoadMore() {

    }


}
