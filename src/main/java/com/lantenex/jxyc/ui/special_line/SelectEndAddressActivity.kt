/*
 * Lets the user pick a trip destination and returns it to the caller as an activity result. With
 * an empty query the list shows a grid header of hot destinations plus saved history for the
 * current city. Typing, debounced by 500 ms, or the IME search key runs search(), which loads
 * server drop-off points first and then appends AMap input tips limited to the city. Tapping an
 * entry resolves a service line id from the server before finishing. Picked tips are persisted as
 * JSON under the MMKV key "history", with at most ten written.
 */
package com.lantenex.jxyc.ui.special_line

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast

import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.log
import cn.kt.baselib.utils.mainScheduler
import cn.kt.baselib.utils.optString
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout

import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.LatLng
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.help.Tip
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.CityPoint
import com.lantenex.jxyc.models.SearchResult
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.special_line.adapters.HotAddressAdapter
import com.lantenex.jxyc.ui.special_line.adapters.SearchEndAddressAdapter
import com.lantenex.jxyc.ui.special_line.dialogs.SelectOpenCity2Dialog
import com.tencent.mmkv.MMKV

import io.reactivex.Flowable
import io.reactivex.functions.Function
import io.reactivex.subscribers.DisposableSubscriber

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.sl_activity_select_address.*
import kotlinx.android.synthetic.main.sl_header_hot_address.view.*

import org.jetbrains.anko.support.v4.withArguments

class SelectEndAddressActivity : BaseActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {
    /**
     * Current input-tips subscriber; kept so a newer search, an emptied query or onDestroy can
     * cancel it before its tips land in mResults.
     */
    private var searchDisposable: DisposableSubscriber<List<Tip>>? = null
    /**
     * Incremented by each getData call so late replies can be dropped: typing "a" then "ab" issues
     * seq 1 and 2, and if reply 1 arrives last, 1 != 2 and it is ignored.
     */
    private var dataRequestSeq = 0
    /**
     * Backing list of mAdapter, mixing type 1 section header rows with selectable entries that
     * carry either a tip or a server point.
     */
    val mResults = ArrayList<SearchResult>()
    /**
     * History for every city as last read from MMKV; getHistoryAddress reloads it and saveHistory
     * edits and persists it.
     */
    private val mHistoryResults = ArrayList<SearchResult>()
    /**
     * Server points from the last accepted getData reply; the private calculateLineId measures
     * against these when the query is not blank.
     */
    val mRecommend = ArrayList<CityPoint>()
    val mAdapter: SearchEndAddressAdapter by lazy { SearchEndAddressAdapter(mResults) }
    private val headerView: View by lazy {
        layoutInflater.inflate(R.layout.sl_header_hot_address,
                mSwipeRefreshLayout.mRecyclerView, false)
    }
    val hotAddresses = ArrayList<CityPoint>()
    val hotAddressAdapter: HotAddressAdapter by lazy { HotAddressAdapter(hotAddresses) }
    var city: String = "请选择"
    /**
     * Stays empty unless the intent or the city dialog sets it; it is sent as the city id to every
     * endpoint here.
     */
    var cityId: String = ""
    /**
     * Start city id from the "sid" extra, passed to the city dialog and to the line id request.
     */
    val startCityId by lazy { intent.getStringExtra("sid") }
    /**
     * getData and the line id request read latitude and longitude straight off this value.
     */
    private val startLatLng by lazy { intent.getParcelableExtra<LatLng>("startLatLng") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sl_activity_select_address)
        et_content.setHint(R.string.where_to_go)
        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        mSwipeRefreshLayout.mode = SwipeRefreshRecyclerLayout.Mode.Top
        mSwipeRefreshLayout.setOnRefreshListener(this)
        // Hot destinations in the header are laid out three per row.
        headerView.mRecyclerView.layoutManager = GridLayoutManager(this, 3)
        headerView.mRecyclerView.setHasFixedSize(true)
        headerView.mRecyclerView.adapter = hotAddressAdapter
        mAdapter.headerView = headerView
        mSwipeRefreshLayout.setAdapter(mAdapter)
        // Intent extras override the default label and empty id before the label is shown.
        if (intent.hasExtra("endCity")) {
            city = intent.getStringExtra("endCity")
        }
        if (intent.hasExtra("endCityId")) {
            cityId = intent.getStringExtra("endCityId")
        }
        tv_city.text = city
        tv_city.setOnClickListener {
            val dialog = SelectOpenCity2Dialog()
            dialog.withArguments("sid" to startCityId)
            dialog.show(supportFragmentManager, "socd")
            // A null selection is ignored; otherwise the new city replaces label, name and id, and
            // search() reruns so the list matches that city.
            dialog.setDialogListener { _, selectedCity ->
                selectedCity?.let {
                    tv_city.text = selectedCity.city
                    city = selectedCity.city ?: ""
                    cityId = selectedCity.id ?: ""
                    search()
                }
            }
        }
        tv_right.setOnClickListener { onBackPressed() }
        // Only the IME search action is consumed; returning false for other actions leaves the
        // default editor handling in place.
        et_content.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        // Hot addresses carry their own serviceLineId, so they return at once without a server
        // lookup, always with isDestPoint "1" and null coordinates turned into 0.0.
        hotAddressAdapter.setOnItemClickListener { adapter, pos ->
            val point = hotAddresses[pos]
            setResult(Activity.RESULT_OK, Intent().apply {
                val latLng = LatLng(point.lat ?: 0.0, point.lon ?: 0.0)
                putExtra("name", point.pointName)
                putExtra("isDestPoint", "1")
                putExtra("latLng", latLng)
                putExtra("lineId", point.serviceLineId)
                putExtra("cityId", cityId)
            })
            finish()
        }
        mAdapter.setOnItemClickListener { adapter, pos ->
            val result = mResults[pos]
            // Type 1 rows are section headers and are not selectable.
            if (result.type == 1) return@setOnItemClickListener
            val lat: Double
            val lng: Double
            if (result.tip != null) {
                lat = result.tip?.point?.latitude ?: 0.0
                lng = result.tip?.point?.longitude ?: 0.0
            } else {
                lat = result.point?.lat ?: 0.0
                lng = result.point?.lon ?: 0.0
            }
            // The activity finishes only inside this callback, so when the server reports no line
            // it stays open and nothing is added to history.
            calculateLineId(lat, lng) { lineId ->
                result.city = city
                // Only entries without a server point, meaning AMap tips, are written to history.
                if (result.point == null) {
                    saveHistory(result)
                }
                val latLng = LatLng(lat, lng)
                val latLngName: String
                val isDestPoint: String
                // isDestPoint is "1" only for server-defined points and "0" for tips or entries
                // with neither.
                if (result.tip != null) {
                    isDestPoint = "0"
                    latLngName = result.tip?.name ?: ""
                } else if (result.point != null) {
                    isDestPoint = "1"
                    latLngName = result.point?.pointName ?: ""
                } else {
                    isDestPoint = "0"
                    latLngName = ""
                }
                setResult(Activity.RESULT_OK, Intent().apply {
                    putExtra("name", latLngName)
                    putExtra("isDestPoint", isDestPoint)
                    putExtra("latLng", latLng)
                    putExtra("lineId", lineId)
                    putExtra("cityId", cityId)
                })
                finish()
            }
        }
        // skipInitialValue stops the listener firing on setup, debounce waits for 500 ms of quiet
        // before searching, and bind ties the subscription to this activity.
        et_content.afterTextChangeEvents()
                .skipInitialValue()
                .debounce(500, TimeUnit.MILLISECONDS)
                .mainScheduler()
                .subscribe {
                    search()
                }.bind(this)
        // getHotPlaces in turn loads history, so the first screen is the hot grid followed by
        // history rows.
        showDialog()
        getHotPlaces()
    }

    /**
     * Replaces the hot grid with the server list for cityId; a null or empty reply leaves the grid
     * empty. History is rebuilt only after a successful reply.
     */
    private fun getHotPlaces() {
        val params = mapOf("destCityId" to cityId)
        Api.get().get("sb/userOrder/hotDestAddress", params).defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<CityPoint>>(this) {
                    override fun onSuccess(data: ArrayList<CityPoint>?, extra: String?) {
                        hotAddresses.clear()
                        (data as ArrayList<CityPoint>?)?.let { list ->
                            if (!list.isEmpty()) {
                                hotAddresses.addAll(list)
                            }
                        }
                        hotAddressAdapter.notifyDataSetChanged()
                        getHistoryAddress()
                    }

                    override fun showToast(): Boolean = true

                    override fun onError(code: Int, error: String) {
                        super.onError(code, error)
                    }
                })
    }

    /**
     * Rebuilds mResults as one header row plus the history entries whose city equals the current
     * city, rereading MMKV every time; an empty stored string skips parsing and leaves history
     * empty.
     */
    internal fun getHistoryAddress() {
        mResults.clear()
        // Clears any first tip left on the adapter by an earlier tip search.
        mAdapter.setFirstTip(null)
        mResults.add(SearchResult().apply {
            type = 1
            content = "历史目的地"
            typeIcon = R.mipmap.time_story
        })
        mHistoryResults.clear()
        val mmkv = MMKV.defaultMMKV()
        val json = mmkv.decodeString("history", "")
        if (json.isNotEmpty()) {
            val gson = Gson()
            val list = gson.fromJson<ArrayList<SearchResult>>(
                    json, object : TypeToken<ArrayList<SearchResult>>() {}.type)
            if (list != null) {
                mHistoryResults.addAll(list)
            }
        }
        val list = mHistoryResults.filter { it.city == city }
        if (!list.isEmpty()) {
            mResults.addAll(list)
        }
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Moves searchResult to the front of history, replacing an entry with exactly equal
     * coordinates, and persists the first ten.
     */
    internal fun saveHistory(searchResult: SearchResult) {
        val mmkv = MMKV.defaultMMKV()
        var index = -1
        // Point entries match on lat/lon, tip entries on tip latitude/longitude; with several
        // matches the last index wins and only that one is removed.
        mHistoryResults.forEachIndexed { i, history ->
            if (history.point?.let {
                        it.lat == searchResult.point?.lat && it.lon == searchResult.point?.lon
                    } == true) {
                index = i
            } else if (history.tip?.let {
                        it.point?.latitude == searchResult.tip?.point?.latitude
                                && it.point?.longitude == searchResult.tip?.point?.longitude
                    } == true) {
                index = i
            }
        }
        if (index != -1) {
            mHistoryResults.removeAt(index)
        }
        mHistoryResults.add(0, searchResult)
        val cutList = ArrayList<SearchResult>()
        // With 10 stored entries and a new non-matching one, memory holds 11 but only the first 10
        // are written, so the oldest vanishes on the next reload.
        if (mHistoryResults.size > 10) {
            cutList.addAll(mHistoryResults.subList(0, 10))
        } else {
            cutList.addAll(mHistoryResults)
        }
        val gson = Gson()
        val json = gson.toJson(cutList)
        mmkv.encode("history", json)
    }

    /**
     * Loads the server's drop-off points for cityId; the keyword is not sent and is only handed to
     * searchPoi once the reply is accepted.
     */
    private fun getData(keyword: String) {
        val params = mapOf("cityId" to cityId,
                "lat" to startLatLng.latitude.toString(),
                "lon" to startLatLng.longitude.toString(),
                "destLat" to startLatLng.latitude.toString(),
                "destLon" to startLatLng.longitude.toString())
        val seq = ++dataRequestSeq
        Api.get().get("sb/userOrder/getDestCityPointList", params).defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<CityPoint>>(this) {
                    override fun onSuccess(data: ArrayList<CityPoint>?, extra: String?) {
                        // A reply from an older request is dropped entirely, including its
                        // follow-up tip search.
                        if (seq != dataRequestSeq)
                            return
                        mResults.clear()
                        mAdapter.setFirstTip(null)
                        mRecommend.clear()
                        (data as ArrayList<CityPoint>?)?.let { list ->
                            if (list.isNotEmpty()) {
                                // The recommended header row is added only when at least one point
                                // came back.
                                getRecommendTitle()
                                list.forEach {
                                    mResults.add(SearchResult().apply {
                                        point = it
                                    })
                                }
                                mRecommend.addAll(list)
                            }
                        }
                        mAdapter.notifyDataSetChanged()
                        // Tips are requested after the points are listed, so they are appended
                        // below them; if this request fails, no tip search runs.
                        searchPoi(keyword)
                    }

                    override fun showToast(): Boolean = true

                    override fun onError(code: Int, error: String) {
                        super.onError(code, error)
                    }
                })
    }

    /**
     * Asks the server for the service line between the start position and the chosen destination
     * and passes the "id" of the first element to next.
     */
    internal fun calculateLineId(lat: Double, lng: Double, next: (String) -> Unit) {
        showDialog(canCancel = false)
        val params = mapOf("depCityId" to startCityId,
                "depLat" to startLatLng.latitude.toString(),
                "depLon" to startLatLng.longitude.toString(),
                "destCityId" to cityId,
                "destLat" to lat.toString(),
                "destLon" to lng.toString())
        Api.get().get("sb/userOrder/getOrderServiceLineId", params).defaultScheduler()
                .subscribe(object : RespSubscriber<JsonArray>(this) {
                    override fun onSuccess(data: JsonArray?, extra: String?) {
                        val array = data
                        // A null or empty array shows a toast and next is never called.
                        if (array != null && array.size() != 0) {
                            val obj = array[0].asJsonObject
                            val id = obj.optString("id")
                            next(id)
                        } else {
                            Toast.makeText(this@SelectEndAddressActivity,
                                    "暂无该地址可用线路。请重新选择", Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun showToast(): Boolean = true

                    override fun onError(code: Int, error: String) {
                        super.onError(code, error)
                    }
                })
    }

    internal fun getRecommendTitle() {
        mResults.add(SearchResult().apply {
            type = 1
            content = "推荐下车点"
            typeIcon = R.mipmap.good_brown
        })
    }

    /**
     * An empty query cancels any pending tip search, restores the header and reloads hot places
     * with history; otherwise the header is removed and the point-then-tips search runs.
     */
    fun search() {
        val keyword = et_content.text.toString()
        if (keyword.isEmpty()) {
            searchDisposable?.dispose()
            mAdapter.headerView = headerView
            getHotPlaces()
        } else {
            mAdapter.removeHeaderView(headerView)
            getData(keyword)
        }
    }

    /**
     * Cancels the previous subscriber first so an older search cannot append tips to the list a
     * newer one just built.
     */
    fun searchPoi(keyword: String) {
        searchDisposable?.apply { if (!isDisposed) dispose() }
        searchDisposable = object : DisposableSubscriber<List<Tip>>() {
            override fun onNext(t: List<Tip>?) {
                log(t)
                mResults.add(SearchResult().apply {
                    type = 1
                    content = "选择下车位置"
                    typeIcon = R.mipmap.position_triangle
                })
                // Tips with no point, or with latitude or longitude exactly 0.0, are dropped: a
                // tip at (0.0, 116.4) is skipped.
                t?.filter {
                    it.point?.let {
                        it.latitude != 0.0 && it.longitude != 0.0
                    } ?: false
                }?.forEachIndexed { i, it ->
                    if (i == 0) {
                        // The first tip that survives the filter, not the first returned, is
                        // handed to the adapter.
                        mAdapter.setFirstTip(it)
                    }
                    val result = SearchResult(it.poiID).apply {
                        type = 0
                        tip = it
                    }
                    mResults.add(result)
                }
                mAdapter.notifyDataSetChanged()
            }

            override fun onComplete() {
            }

            // Errors, including the one PoiTipsFunction emits when no tips come back, leave the
            // list as getData built it.
            override fun onError(t: Throwable?) {
            }

        }
        val query = InputtipsQuery(keyword, city)
        // Restricts tips to the city named by city.
        query.cityLimit = true

        // The Inputtips object is built here, while the blocking request runs inside
        // PoiTipsFunction after ioScheduler().
        Flowable.just(Inputtips(this@SelectEndAddressActivity, query))
                .ioScheduler()
                .flatMap(PoiTipsFunction)
                .defaultScheduler()
                .subscribe(searchDisposable!!)
    }

    /**
     * Returns the serviceLineId of the nearest known point by AMap straight-line distance, drawing
     * on hot addresses when the query is blank and mRecommend otherwise. With points 300 m and
     * 1200 m away, the 300 m one wins. The strict < keeps the earlier point on ties, and an empty
     * pool returns "".
     */
    private fun calculateLineId(data: SearchResult): String {
        val lat: Double
        val lng: Double
        if (data.tip != null) {
            lat = data.tip?.point?.latitude ?: 0.0
            lng = data.tip?.point?.longitude ?: 0.0
        } else {
            lat = data.point?.lat ?: 0.0
            lng = data.point?.lon ?: 0.0
        }
        val latLng = LatLng(lat, lng)
        var minDistance = Float.MAX_VALUE
        var lineId = ""
        val points = if (et_content.text.toString().trim().isEmpty()) {
            hotAddresses
        } else {
            mRecommend
        }
        points.forEach {
            val ll = LatLng(it.lat ?: 0.0, it.lon ?: 0.0)
            val distance = AMapUtils.calculateLineDistance(latLng, ll)
            if (distance < minDistance) {
                minDistance = distance
                lineId = it.serviceLineId ?: ""
            }
        }
        return lineId
    }

    override fun onRefresh() {
        // Stops the pull indicator right away; pulling reloads nothing.
        mSwipeRefreshLayout.isRefreshing = false
    }

    override fun onLoadMore() {
    }

    /** Runs the blocking input-tips request and emits the tips, or an error when none came back. */
    private object PoiTipsFunction : Function<Inputtips, Flowable<List<Tip>>> {
        /**
         * Any exception from the request becomes null, so both a failed and a null request reach
         * the subscriber as an error rather than an empty list.
         */
        override fun apply(t: Inputtips): Flowable<List<Tip>> {
            val data = try {
                t.requestInputtips()
            } catch (e: Exception) {
                null
            }
            return if (data != null) {
                Flowable.just(data)
            } else {
                Flowable.error(Exception())
            }
        }

    }

    override fun onDestroy() {
        // Cancelling before super stops a late tip result from touching the adapter and views of a
        // destroyed activity.
        searchDisposable?.dispose()
        super.onDestroy()
    }
}
