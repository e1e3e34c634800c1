/*
 * Lets the user pick a pickup location and hands it back to the caller through setResult. It loads
 * recommended departure points for the chosen city from the server, and it can then append map
 * input-tip suggestions for the typed keyword. Typing (debounced 500 ms), the search key and
 * picking a city all call search(), which reruns getData with the trimmed text. getData clears and
 * refills mResults, then either starts searchPoi or cancels a pending one. mResults is the same
 * list the adapter shows, so every rebuild ends with notifyDataSetChanged. dataRequestSeq discards
 * server replies that belong to an older request.
 */
package com.lantenex.jxyc.ui.special_line

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.inputmethod.EditorInfo
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.log
import cn.kt.baselib.utils.mainScheduler
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.help.Tip
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.lantenex.jxyc.R
import com.lantenex.jxyc.application.CApplication
import com.lantenex.jxyc.models.CityPoint
import com.lantenex.jxyc.models.SearchResult
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.special_line.adapters.SearchStartAddressAdapter
import com.lantenex.jxyc.ui.special_line.dialogs.SelectOpenCityDialog
import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber
import kotlinx.android.synthetic.main.sl_activity_select_address.*
import org.jetbrains.anko.support.v4.withArguments
import java.util.concurrent.TimeUnit

class SelectStartAddressActivity : BaseActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener{


    /**
     * Each row is a title (type 1), a server point (point set) or a suggestion (tip set); the
     * adapter reads this list directly, so any change must be followed by a notify call.
     */
    val mResults = arrayListOf<SearchResult>()
    val mAdapter: SearchStartAddressAdapter by lazy {
        SearchStartAddressAdapter(mResults)
    }

    var cityId = ""
    var city = "请选择"
    /**
     * Incremented by each getData call, and a reply is applied only if its captured seq still
     * matches. For example, with requests 3 and 4 in flight, a late reply to 3 is ignored.
     */
    private var dataRequestSeq = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sl_activity_select_address)
        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        mSwipeRefreshLayout.setMode(SwipeRefreshRecyclerLayout.Mode.None)
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.setAdapter(mAdapter)

        // Without these extras, cityId stays empty and the placeholder city text is shown.
        if (intent.hasExtra("cid"))
            cityId = intent.getStringExtra("cid")

        if (intent.hasExtra("cname"))
            city = intent.getStringExtra("cname")


        tv_city.text = city
        tv_city.setOnClickListener {
            SelectOpenCityDialog().withArguments("moduleId" to "1")
                    .apply {
                        setDialogListener { v, item ->
                            city = item?.city ?: ""
                            cityId = item?.id ?: ""
                            tv_city.text = city
                            search()
                        }
                    }.show(supportFragmentManager,"socd")
        }

        tv_right.setOnClickListener {
            onBackPressed()
        }

        et_content.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH){
                search()
                true
            }else
                false
        }
        // skipInitialValue prevents a search when subscribing, and debounce fires only after 500
        // ms without a text change.
        et_content.afterTextChangeEvents().skipInitialValue()
                .debounce(500, TimeUnit.MILLISECONDS).mainScheduler()
                .subscribe {
                    search()
                }.bind(this)

        // Title rows ignore clicks. A server point returns its coordinates and name with
        // isDepPoint "1", and a tip returns its own with "0". A row holding neither returns
        // 0.0/0.0 and an empty address.
        mAdapter.setOnItemClickListener { view, position ->
            val item = mResults[position]
            // type 1 marks a section title row
            if (item.type != 1){
                var lat = 0.0
                var lon = 0.0
                var address = ""
                var isDepPoint = "0"
                if (item.point != null){
                    lat = item.point?.lat ?: 0.0
                    lon = item.point?.lon ?: 0.0
                    address = item.point?.pointName ?: ""
                    isDepPoint = "1"
                }else if (item.tip != null){
                    lat = item.tip?.point?.latitude ?: 0.0
                    lon = item.tip?.point?.longitude ?: 0.0
                    address = item.tip?.name ?: ""
                }
                val data = Intent()
                data.putExtra("lat",lat)
                data.putExtra("lng",lon)
                data.putExtra("isDepPoint",isDepPoint)
                data.putExtra("address",address)
                data.putExtra("city",city)
                data.putExtra("cityId", cityId)
                setResult(Activity.RESULT_OK,data)
                finish()
            }
        }

        getData()
    }

    /**
     * key is not sent to the server: the point list depends only on cityId and the app's stored
     * location, and key only decides whether a tip search follows.
     */
    private fun getData(key: String = ""){
        showDialog()
        val seq = ++dataRequestSeq
        Api.get().get("sb/userOrder/getDepCityPointList",mapOf(
                "cityId" to cityId,
                "lat" to CApplication.lat.toString(),
                "lon" to CApplication.lng.toString()
        )).defaultScheduler().subscribe(object : RespSubscriber<ArrayList<CityPoint>>(this){
            override fun showToast() = true

            override fun onSuccess(result: ArrayList<CityPoint>?, msg: String?) {
                if (seq != dataRequestSeq)
                    return
                val points = result
                mResults.clear()
                // The recommended title is added only when at least one point came back, so an
                // empty reply leaves the list empty.
                if (points?.isNotEmpty() == true){
                    addRecommendPointsTitle()
                    for (item in points){
                        val result =  SearchResult()
                        result.point = item
                        mResults.add(result)
                    }
                }
                mAdapter.notifyDataSetChanged()
                // With an empty key, any running tip search is cancelled so its results are not
                // appended to the freshly rebuilt list.
                if (key.isNotEmpty())
                    searchPoi(key)
                else
                    searchDisposable?.dispose()
            }

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
            }
        })
    }

    fun search(){
        val key = et_content.text.toString()
        getData(key.trim())
    }

    fun addRecommendPointsTitle(){
        val result = SearchResult()
        result.type = 1
        result.content = "推荐上车点"
        result.typeIcon = R.mipmap.good_brown
        mResults.add(result)
    }

    private fun addTitle() {
        val result = SearchResult()
        result.type = 1
        result.content = "选择上车位置"
        result.typeIcon = R.mipmap.position_triangle
        mResults.add(result)
    }

    private var searchDisposable : DisposableSubscriber<List<Tip>>? = null
    fun searchPoi(keyword: String){
        // Only one tip search runs at a time; disposing the previous subscriber keeps its onNext
        // from adding rows.
        if (searchDisposable != null && !searchDisposable!!.isDisposed)
            searchDisposable?.dispose()
        searchDisposable = object : DisposableSubscriber<List<Tip>>(){
            override fun onComplete() {
            }

            override fun onNext(t: List<Tip>?) {
                log(t)
                // Appends a location title after the server points, then the suggestions. A tip
                // with no point, or with a zero latitude or longitude, is skipped.
                addTitle()
                t?.filter { it.point != null && it.point.latitude != 0.0 && it.point.longitude != 0.0 }?.forEachIndexed { _, tip ->
                    val result = SearchResult(tip.poiID)
                    result.type = 0
                    result.tip = tip
                    mResults.add(result)
                }
                mAdapter.notifyDataSetChanged()
            }

            // Failures are swallowed, leaving only the server points shown.
            override fun onError(t: Throwable?) {
            }

        }
        val inputTipsQuery = InputtipsQuery(keyword, city)
        // Restricts suggestions to the currently selected city name.
        inputTipsQuery.cityLimit = true
        // requestInputtips blocks, so it is called inside flatMap after ioScheduler. A thrown
        // exception or a null list becomes an error that reaches the empty onError.
        Flowable.just(Inputtips(this, inputTipsQuery)).ioScheduler().flatMap {
            val lists: List<Tip>?
            try {
                lists = it.requestInputtips()
            } catch (e: Exception) {
                return@flatMap Flowable.error<List<Tip>>(Exception())
            }
            if (lists == null)
                return@flatMap Flowable.error<List<Tip>>(Exception())
            return@flatMap Flowable.just(lists)
        }.defaultScheduler().subscribe(searchDisposable)
    }

    override fun onRefresh() {
        // Only stops the refresh indicator; the layout mode is None, so no data is reloaded.
        mSwipeRefreshLayout.setRefreshing(false)
    }

    override fun onLoadMore() {
    }

    override fun onDestroy() {
        // Cancels any pending tip search so its callback does not touch the list after the
        // activity is destroyed.
        searchDisposable?.dispose()
        super.onDestroy()
    }
}
