/*
 * Lets the user pick a start or end address and returns its name, LatLng, cityId and city to the
 * caller through setResult. The header shows the saved home and company addresses, and the list
 * first shows this city's history read from MMKV. Typing (debounced by 500 ms) or pressing the IME
 * search key switches the list to AMap input tips. mResults backs the adapter and is shared by
 * history and search, and search() picks which one fills it by whether the text is empty. Picking
 * a tip saves it to the history for this type, keeping at most 10 entries, before finishing.
 */
package com.lantenex.jxyc.ui.special_car

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.inputmethod.EditorInfo
import android.widget.RelativeLayout
import android.widget.TextView

import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.log
import cn.kt.baselib.utils.mainScheduler
import cn.kt.baselib.utils.visible
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout

import com.amap.api.maps.model.LatLng
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.help.Tip
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.lantenex.jxyc.R
import com.lantenex.jxyc.dialogs.ConfirmDialog
import com.lantenex.jxyc.models.Address
import com.lantenex.jxyc.models.SearchResult
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.common.dialog.SelectOpenCityDialog
import com.lantenex.jxyc.ui.express_car.adapters.SearchStartAddressAdapter
import com.lantenex.jxyc.ui.user.LoginActivity
import com.lantenex.jxyc.ui.user.SetUsualAddressActivity
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_select_address.*

import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class SelectAddressActivity : BaseActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {

    /**
     * Holds the tip search in flight; searchPoi disposes it before starting another, and it is
     * also disposed on empty text and in onDestroy.
     */
    private var searchDisposable: DisposableSubscriber<List<Tip>>? = null
    /**
     * What the adapter renders, either current-city history or search tips; it is cleared before
     * each refill.
     */
    private val mResults = arrayListOf<SearchResult>()
    /**
     * Full stored history for this type across every city, newest first, which is filtered by city
     * for display.
     */
    private val mHistoryResults = mutableListOf<SearchResult>()
    private val mAdapter by lazy { SearchStartAddressAdapter(mResults) }
    private var homeAddress: Address? = null
    private var comAddress: Address? = null
    /**
     * Picks the hint and the MMKV key that history uses: 1 uses "historyEnd", and any other value
     * uses "historyStart".
     */
    private val type by lazy { intent.getIntExtra("type", 0) } //0起点 1终点
    private val headerView by lazy { layoutInflater.inflate(R.layout.header_commonly_used_address, mSwipeRefreshLayout.mRecyclerView, false) }
    private val footerView by lazy { layoutInflater.inflate(R.layout.footer_clear_history_address, mSwipeRefreshLayout.mRecyclerView, false) }
    /**
     * Used both as the InputtipsQuery city and as the history filter, so changing it changes both.
     */
    private var city = "请选择" //城市
    private var cityId: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_address)
        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        mSwipeRefreshLayout.setMode(SwipeRefreshRecyclerLayout.Mode.Top)
        mSwipeRefreshLayout.setOnRefreshListener(this)

        mAdapter.headerView = headerView
        mAdapter.footerView = footerView
        mSwipeRefreshLayout.setAdapter(mAdapter)

        // These extras override the defaults whatever the type is.
        if(intent.hasExtra("endCity")){
            city = intent.getStringExtra("endCity")
        }
        if (intent.hasExtra("endCityId")){
            cityId = intent.getStringExtra("endCityId")
        }
        tv_city.text = city

        if(type == 0){
            et_content.hint = "从哪里出发"
        }else{
            et_content.hint = getString(R.string.where_to_go)
        }
        tv_city.setOnClickListener {
            val dialog = SelectOpenCityDialog()
            dialog.show(supportFragmentManager, "socd")
            // The lambda's city parameter shadows the field, which is why the assignments use
            // this@. A null city leaves the current selection unchanged.
            dialog.setDialogListener { type, city ->
                if(city != null){
                    tv_city.text = city.city
                    this@SelectAddressActivity.city = city.city ?: ""
                    this@SelectAddressActivity.cityId = city.id ?: ""
                    search() //更改city重新搜索
                }
            }
        }
        //返回
        tv_right.setOnClickListener {
            onBackPressed()
        }

        // Searches at once on the IME search action, apart from the debounced watcher; returning
        // true consumes the action.
        et_content.setOnEditorActionListener { _, actionId, _ ->
            if(actionId == EditorInfo.IME_ACTION_SEARCH){
                search()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        // With no saved home address, a logged-out user goes to login (request 12) and a logged-in
        // one goes to SetUsualAddressActivity (request 0) with the current city. Otherwise the
        // home address is returned directly, with missing coordinates defaulting to 0.0.
        headerView.findViewById<RelativeLayout>(R.id.rl_home).setOnClickListener {
            if(homeAddress == null) {
                //请登录
                if(MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()){
                    goLogin()
                    return@setOnClickListener
                }
                startActivityForResult<SetUsualAddressActivity>(0, "cid" to cityId, "cname" to city)
            }else{
                val intent = Intent()
                intent.putExtra("name", homeAddress?.address)
                intent.putExtra("latLng", LatLng(homeAddress?.lat ?: 0.0, homeAddress?.lon ?: 0.0))
                intent.putExtra("cityId", homeAddress?.cityId)
                intent.putExtra("city", homeAddress?.city)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
        // Same flow as the home row, but it uses request 1 and passes type 1.
        headerView.findViewById<RelativeLayout>(R.id.rl_company).setOnClickListener {
            if(comAddress == null) {
                //请登录
                if(MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()){
                    goLogin()
                    return@setOnClickListener
                }
                startActivityForResult<SetUsualAddressActivity>(1, "cid" to cityId, "cname" to city, "type" to 1)
            }else{
                val intent = Intent()
                intent.putExtra("name", comAddress?.address)
                intent.putExtra("latLng", LatLng(comAddress?.lat ?: 0.0, comAddress?.lon ?: 0.0))
                intent.putExtra("cityId", comAddress?.cityId)
                intent.putExtra("city", comAddress?.city)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        // A position past the end is ignored, since mResults can be cleared by a new search while
        // the list is still showing. The result carries the activity's current city and cityId,
        // not values from the tip.
        mAdapter.setOnItemClickListener { view, position ->
            if (mResults.isEmpty() || position > mResults.size - 1) return@setOnItemClickListener
            val searchResult = mResults[position]
            saveHistory(searchResult)
            val intent = Intent()
            intent.putExtra("name", searchResult.tip?.name ?: "")
            intent.putExtra("latLng", LatLng(searchResult.tip?.point?.latitude ?: 0.0, searchResult.tip?.point?.longitude ?: 0.0))
            intent.putExtra("cityId", cityId)
            intent.putExtra("city", city)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        //清空地址历史记录
        footerView.setOnClickListener {
            // Only a listener type of 1 clears the history.
            ConfirmDialog().withArguments("msg" to "确定清空历史记录？").apply {
                setDialogListener { type, content ->
                    if(type == 1){
                        clearHistory()
                    }
                }
            }.show(supportFragmentManager, "cd")
        }

        // Typing "abc" quickly fires one search 500 ms after the last keystroke. skipInitialValue
        // stops a search on subscribe, and mainScheduler is needed because search() touches views.
        val dis = et_content.afterTextChangeEvents().skipInitialValue().debounce(500, TimeUnit.MILLISECONDS)
            .mainScheduler().subscribe {
                search()
            }
        bind(dis, this)

        // History loads at once from MMKV, while the usual addresses arrive later from the
        // network.
        getUsualAddress()
        getHistoryAddress()

    }

    //获取常用地址
    private fun getUsualAddress(){
        // When logged out, no request is made, so the header stays empty and its clicks lead to
        // login.
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if(userId.isNullOrEmpty()) return
        val map  = mutableMapOf<String, String>()
        map["userId"] = userId
        Api.get().post("userUsualAddress/list", map.toRequestBody()).defaultScheduler()
            .subscribe(object :RespSubscriber<ArrayList<Address>>(this){
                override fun onSuccess(data: ArrayList<Address>?, msg: String?) {
                    val list = data
                    if(list != null){
                        // Entries are matched by tagName; if several share a tag the last one
                        // wins, and other tags are ignored.
                        list.forEach {
                            if(it.tagName == "家"){
                                homeAddress = it
                                headerView.findViewById<TextView>(R.id.tv_home_address).text = homeAddress?.address
                            }else if(it.tagName == "公司"){
                                comAddress = it
                                headerView.findViewById<TextView>(R.id.tv_company_address).text = comAddress?.address
                            }
                        }
                    }
                }

                override fun showToast(): Boolean = true
            })



    }

    //获取历史地址
    private fun getHistoryAddress(){
        // Both lists are cleared first, so repeated calls after clearHistory or an emptied search
        // do not duplicate entries.
        mResults.clear()
        mHistoryResults.clear()
        val historyString = if (type == 1) { //终点
            MMKV.defaultMMKV().decodeString("historyEnd", "")
        }else{
            MMKV.defaultMMKV().decodeString("historyStart", "")
        }

        // An empty string, as written by clearHistory, skips parsing and leaves the history empty.
        if(historyString.length > 0){
            val type = object : TypeToken<ArrayList<SearchResult>>() {}.type
            val list: ArrayList<SearchResult>? = Gson().fromJson(historyString, type)
            if(list != null) mHistoryResults.addAll(list)
        }
        log(this, historyString)

        // Only entries saved under the current city are shown; with 3 from city A and 2 from city
        // B, choosing B shows 2.
        val temp = mHistoryResults.filter { it.city == city }
        if(temp.isNotEmpty()){
            mResults.addAll(temp) //显示为当前城市的历史记录
        }
        mAdapter.notifyDataSetChanged()
        // The clear-history footer is shown only when there is something to clear.
        if(mResults.isNotEmpty()){
            footerView.visible()
        }else{
            footerView.gone()
        }
    }

    //保存地址历史记录
    private fun saveHistory(searchResult: SearchResult){
        // Duplicates are matched by the tip's exact latitude and longitude, not its name, and an
        // entry with a null tip never matches. Removing the old entry and inserting at 0 moves a
        // repeated pick to the front.
        val idx = mHistoryResults.indexOfLast { it.tip != null && it.tip?.point?.latitude == searchResult.tip?.point?.latitude && it.tip?.point?.longitude == searchResult.tip?.point?.longitude }
        if(idx != -1) mHistoryResults.removeAt(idx)
        mHistoryResults.add(0, searchResult)
        val  temp = mutableListOf<SearchResult>()
        // After an 11th entry is inserted, only the newest 10 are persisted, while mHistoryResults
        // keeps all 11 until it is reloaded.
        if(mHistoryResults.size > 10){
            temp.addAll(mHistoryResults.subList(0, 10))
        }else{
            temp.addAll(mHistoryResults)
        }
        val historyString = Gson().toJson(temp)
        if(type == 1){
            MMKV.defaultMMKV().encode("historyEnd", historyString)
        }else {
            MMKV.defaultMMKV().encode("historyStart", historyString)
        }
    }

    //清空历史记录
    fun clearHistory(){
        // Clears every city's history for this type, not just the current city's, and the reload
        // then finds an empty string.
        if(type == 1){
            MMKV.defaultMMKV().encode("historyEnd", "")
        }else {
            MMKV.defaultMMKV().encode("historyStart", "")
        }
        getHistoryAddress()
    }

    private fun getData(keyword: String) {
        searchPoi(keyword)
    }

    fun search() {
        val keyword = et_content.text.toString()
        // Empty text cancels the pending search, restores the header and shows history. Other text
        // hides the header and requests tips.
        if (keyword.length == 0) {
            searchDisposable?.dispose()
            mAdapter.headerView = headerView
            mResults.clear()
            getHistoryAddress()
        } else {
            mAdapter.removeHeaderView(headerView)
            mResults.clear()
            getData(keyword)
        }
    }

    private fun searchPoi(keyword: String) {
        // Without this, an older subscriber's onNext could append stale tips after mResults was
        // cleared for the new keyword.
        if (searchDisposable != null && !searchDisposable!!.isDisposed) {
            searchDisposable!!.dispose()
        }
        searchDisposable = object : DisposableSubscriber<List<Tip>>(){
            override fun onComplete() {
            }

            override fun onNext(t: List<Tip>?) {
                if (t != null) {
                    // Tips with no point or a zero latitude or longitude are dropped. Each kept
                    // tip is tagged with the current city so it passes the history filter once
                    // saved.
                    t.filter { it.point != null }.filter { it.point?.latitude != 0.0 && it.point?.longitude != 0.0}?.forEach {
                        val searchResult = SearchResult(it.poiID).apply {
                            type = 0
                            tip = it
                            city = this@SelectAddressActivity.city
                        }
                        mResults.add(searchResult)
                    }
                }
                mAdapter.notifyDataSetChanged()
            }

            // mResults was already cleared by search(), so an error, including no tips, shows an
            // empty list.
            override fun onError(t: Throwable?) {
                mAdapter.notifyDataSetChanged()
            }
        }
        val query = InputtipsQuery(keyword, city)
        // Keeps tips inside the chosen city.
        query.cityLimit = true
        // requestInputtips blocks, so it runs inside flatMap on the io scheduler. A thrown
        // exception leaves tips null, and a null result becomes Flowable.error, which reaches
        // onError.
        Flowable.just(Inputtips(this, query)).ioScheduler().flatMap {
            var tips: List<Tip>? = null
            try {
                tips = it.requestInputtips()
            }catch (e: Exception){

            }
            if(tips == null){
                Flowable.error<List<Tip>>(Exception("没有搜索到相关数据"))
            }else{
                Flowable.just(tips)
            }
        }.defaultScheduler().subscribe(searchDisposable)
    }


    /**
     * Requests 0 and 1 return a serializable Address under "data" from SetUsualAddressActivity.
     * Request 12 returns from login and reloads the usual addresses now that a userId may exist.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == 0 && data != null){
                //家
                homeAddress = data.getSerializableExtra("data") as Address
                headerView.findViewById<TextView>(R.id.tv_home_address).text = homeAddress?.address
            }else if(requestCode == 1 && data != null){
                //公司
                comAddress = data.getSerializableExtra("data") as Address
                headerView.findViewById<TextView>(R.id.tv_company_address).text = comAddress?.address
            }else if(requestCode == 12){
                //重新加载地址信息
                getUsualAddress()
            }
        }
    }

    /**
     * There is no paging, so a pull to refresh just stops the spinner right away.
     */
    override fun onRefresh() {
        mSwipeRefreshLayout.setRefreshing(false)
    }

    override fun onLoadMore() {
    }

    private fun goLogin(){
        startActivityForResult<LoginActivity>(12)
    }

    /**
     * Disposing the pending search stops its callbacks from touching the adapter after destroy.
     */
    override fun onDestroy() {
        searchDisposable?.dispose()
        super.onDestroy()
    }
}
