/*
 * Lets the user pick an address, either by tapping a saved home or company address, a stored
 * history entry, or an input tip from an AMap keyword search limited to the chosen city, and
 * returns it to the caller as an OK result with name, LatLng, city id and city name. Typing is
 * debounced, and every path goes through search(). An empty keyword shows the header plus the
 * history for the current city. Any other keyword hides the header and runs searchPoi. The "type"
 * extra picks which MMKV key the history uses, and the history there is stored as a JSON list of
 * at most 10 SearchResult entries across all cities.
 */
package com.lantenex.jxyc.ui.express_car

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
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
import kotlinx.android.synthetic.main.activity_select_address.*
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments
import java.util.concurrent.TimeUnit

/**
 * 选择地址
 */
class SelectAddressActivity : BaseActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {
    /**
     * Pull-to-refresh only stops the spinner; nothing is reloaded, because the list is driven by
     * the keyword and the stored history.
     */
    override fun onRefresh() {
        mSwipeRefreshLayout.isRefreshing = false
    }

    override fun onLoadMore() {

    }

    /**
     * mResults is the list the adapter shows, filled by both history and search; mHistoryResults
     * holds the whole decoded history for every city, and saveHistory uses it as the base it
     * rewrites.
     */
    private val mResults: ArrayList<SearchResult> = ArrayList()
    private val mHistoryResults: ArrayList<SearchResult> = ArrayList()
    private var mAdapter: SearchStartAddressAdapter? = null
    /**
     * Read from the "type" extra with a default of 0; only 1 selects the "historyEnd" key, and
     * every other value uses "historyStart".
     */
    private var type: Int? = null
    /**
     * Keeps the pending tip request so that a newer keyword, an emptied field or onDestroy can
     * cancel it before it appends stale tips.
     */
    private var searchDisposable: DisposableSubscriber<List<Tip>>? = null
    /**
     * Both views are inflated with the recycler as layout parent but not attached; the adapter
     * adds or removes them.
     */
    private val footerView: View by lazy {
        layoutInflater.inflate(R.layout.footer_clear_history_address, mSwipeRefreshLayout.mRecyclerView, false)
    }
    private val headerView: View by lazy {
        layoutInflater.inflate(R.layout.header_commonly_used_address, mSwipeRefreshLayout.mRecyclerView, false)
    }

    /**
     * The city name is both the filter for history entries and the city limit for the tip query,
     * so it has to match the name stored in each SearchResult.
     */
    var city = "请选择"
    var cityId = ""
    var homeAddress: Address? = null
    var comAddress: Address? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_address)
        // The adapter holds mResults itself, so the list is updated by mutating mResults and then
        // calling notifyDataSetChanged.
        mAdapter = SearchStartAddressAdapter(mResults)
        type = intent.getIntExtra("type", 0)

        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this@SelectAddressActivity))
        mSwipeRefreshLayout.setMode(SwipeRefreshRecyclerLayout.Mode.Top)
        mSwipeRefreshLayout.setOnRefreshListener(this@SelectAddressActivity)
        mAdapter?.setHeaderView(headerView)
        mAdapter?.setFooterView(footerView)
        mSwipeRefreshLayout.setAdapter(mAdapter)

        // These extras override the defaults whatever the type is, so the start picker can also be
        // opened on a given city.
        if (intent.hasExtra("endCity")) {
            city = intent.getStringExtra("endCity")
        }
        if (intent.hasExtra("endCityId")) {
            cityId = intent.getStringExtra("endCityId")
        }
        tv_city.text = city
        if (type == 0) {
            et_content.hint = "从哪里出发"
        } else {
            et_content.setHint(R.string.where_to_go)
        }

        tv_city.setOnClickListener {
            SelectOpenCityDialog().apply {
                show(supportFragmentManager, "socd")
                // Re-running search after a city change shows either that city's history or fresh
                // tips for the current keyword in that city.
                setDialogListener { status, city ->
                    city?.let {
                        this@SelectAddressActivity.tv_city.text = it.city
                        this@SelectAddressActivity.city = it.city ?: ""
                        cityId = it.id ?: ""
                        search()
                    }
                }
            }
        }

        tv_right.setOnClickListener {
            onBackPressed()
        }

        // Returning true consumes the IME search action; other actions fall through to default
        // handling.
        et_content.setOnEditorActionListener { v, actionId, event ->
            return@setOnEditorActionListener if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search()
                true
            } else {
                false
            }
        }

        headerView.findViewById<RelativeLayout>(R.id.rl_home).setOnClickListener {
            // With no saved home address, a logged-out user is sent to login with request code 12,
            // and a logged-in user to SetUsualAddressActivity with request code 0; both are
            // handled in onActivityResult.
            if (homeAddress == null) {
                if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                    goLogin()
                } else {
                    startActivityForResult<SetUsualAddressActivity>(0, "cid" to cityId, "cname" to city)
                }
            } else {
                val intent = Intent()
                intent.putExtra("name", homeAddress?.address)
                // Missing coordinates become 0.0, so the caller gets (0.0, 0.0) rather than a null
                // LatLng.
                val p = LatLng(homeAddress?.lat ?: 0.0, homeAddress?.lon ?: 0.0)
                intent.putExtra("latLng", p)
                intent.putExtra("cityId", homeAddress?.cityId)
                intent.putExtra("city", homeAddress?.city)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        headerView.findViewById<RelativeLayout>(R.id.rl_company).setOnClickListener {
            if (comAddress == null) {
                if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                    goLogin()
                } else {
                    // The company row mirrors the home row but uses request code 1 and passes type
                    // 1.
                    startActivityForResult<SetUsualAddressActivity>(1, "cid" to cityId, "cname" to city, "type" to 1)
                }
            } else {
                val intent = Intent()
                intent.putExtra("name", comAddress?.address)
                val p = LatLng(comAddress?.lat ?: 0.0, comAddress?.lon ?: 0.0)
                intent.putExtra("latLng", p)
                intent.putExtra("cityId", comAddress?.cityId)
                intent.putExtra("city", comAddress?.city)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        mAdapter?.setOnItemClickListener { view, position ->
            if (mResults.isNotEmpty() && position <= mResults.size - 1) {
                val result = mResults[position]
                // History is written before finish(), so the chosen place is at the front the next
                // time this picker opens.
                saveHistory(result)
                val intent = Intent()
                val name = result.tip?.name ?: ""
                val p = LatLng(result.tip?.point?.latitude ?: 0.0, result.tip?.point?.longitude ?: 0.0)
                intent.putExtra("name", name)
                intent.putExtra("latLng", p)
                // The city and cityId returned are the activity's current selection, not values
                // taken from the tip.
                intent.putExtra("cityId", cityId)
                intent.putExtra("city", city)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        footerView.setOnClickListener {
            ConfirmDialog().apply {
                withArguments("msg" to "确定清空历史记录？")
                // Only a flag of 1 clears the history; any other flag leaves it unchanged.
                setDialogListener { flag, msg ->
                    if (flag == 1) {
                        clearHistory()
                    }
                }
                show(supportFragmentManager, "cd")
            }
        }

        // skipInitialValue stops a search when the screen opens. The 500 ms debounce means that
        // typing "abc" quickly triggers one search 500 ms after the last key, and mainScheduler
        // lets search() touch the views.
        bind(et_content.afterTextChangeEvents()
                .skipInitialValue()
                .debounce(500, TimeUnit.MILLISECONDS)
                .mainScheduler()
                .subscribe({
                    search()
                }), this)

        // Loads the shortcut addresses from the server and the local history for the start city.
        getUsualAddress()
        getHistoryAddress()

    }

    /**
     * Without a stored userId there is nothing to fetch, and the header rows keep their default
     * text.
     */
    private fun getUsualAddress() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) {
            return
        }
        val map = mapOf(
                "userId" to userId
        )
        Api.get().post("userUsualAddress/list", map.toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<Address>>(this) {
                    override fun onSuccess(obj: ArrayList<Address>?, msg: String?) {
                        (obj as ArrayList<Address>?)?.forEach {
                            // Only the two tag names are mapped to header rows; other tags are
                            // ignored, and if two entries share a tag, the later one wins.
                            if (it.tagName == "家") {
                                homeAddress = it
                                headerView.findViewById<TextView>(R.id.tv_home_address).text = homeAddress?.address
                            } else if (it.tagName == "公司") {
                                comAddress = it
                                headerView.findViewById<TextView>(R.id.tv_company_address).text = comAddress?.address
                            }
                        }
                    }

                    // Returning true lets RespSubscriber show a toast for failures.
                    override fun showToast() = true

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }
                })
    }

    private fun getHistoryAddress() {
        // Both lists are rebuilt from storage, so pending search results are dropped. For example,
        // a stored history of 5 entries, 2 of them in the current city, shows those 2 and makes
        // the footer visible.
        mResults.clear()
        mHistoryResults.clear()
        val address = if (type == 1) {
            MMKV.defaultMMKV().decodeString("historyEnd", "")
        } else {
            MMKV.defaultMMKV().decodeString("historyStart", "")
        }
        // An empty string, which is also what clearHistory writes, skips parsing and leaves the
        // history empty.
        if (address.isNotEmpty()) {
            Gson().fromJson<ArrayList<SearchResult>>(address, (object : TypeToken<ArrayList<SearchResult>>() {}).type)?.run {
                mHistoryResults.addAll(this)
            }
        }
        log(this, address)
        val currentAddress = mHistoryResults.filter {
            it.city == city
        }
        if (currentAddress.isNotEmpty()) {
            mResults.addAll(currentAddress)
        }
        mAdapter?.notifyDataSetChanged()
        // The clear-history footer is shown only when there is something in the list to clear.
        if (mResults.isNotEmpty()) {
            footerView.visible()
        } else {
            footerView.gone()
        }
    }

    private fun saveHistory(result: SearchResult) {
        // Entries are matched by tip coordinates. If several match, index ends on the last match,
        // and only that one is removed.
        var index = -1
        mHistoryResults.forEachIndexed { i, it ->
            if (it.tip != null && it.tip?.point?.latitude == result.tip?.point?.latitude && it.tip?.point?.longitude == result.tip?.point?.longitude) {
                index = i
            }
        }
        if (index != -1) {
            mHistoryResults.removeAt(index)
        }
        // The picked entry moves to the front, and only the first 10 are saved. For example, 10
        // stored entries plus a new place make 11, and the oldest is dropped from storage.
        mHistoryResults.add(0, result)
        val saveResult = arrayListOf<SearchResult>()
        if (mHistoryResults.size > 10) {
            saveResult.addAll(mHistoryResults.subList(0, 10))
        } else {
            saveResult.addAll(mHistoryResults)
        }
        val address = Gson().toJson(saveResult)
        if (type == 1) {
            MMKV.defaultMMKV().encode("historyEnd", address)
        } else {
            MMKV.defaultMMKV().encode("historyStart", address)
        }
    }

    /**
     * After clearing, getHistoryAddress reads the empty value back, which empties the list and
     * hides the footer.
     */
    private fun clearHistory() {
        if (type == 1) {
            MMKV.defaultMMKV().encode("historyEnd", "")
        } else {
            MMKV.defaultMMKV().encode("historyStart", "")
        }
        getHistoryAddress()
    }

    private fun getData(keyword: String) {
        searchPoi(keyword)
    }

    private fun search() {
        val keyword = et_content.text.toString()
        // An empty keyword cancels any pending request so late tips are not appended, then
        // restores the header and the history view.
        if (keyword.isEmpty()) {
            searchDisposable?.dispose()
            mAdapter?.setHeaderView(headerView)
            mResults.clear()
            getHistoryAddress()
        } else {
            // The header is removed and the list cleared before the query, so tips replace the
            // history rather than being added after it.
            mAdapter?.removeHeaderView(headerView)
            mResults.clear()
            getData(keyword)
        }
    }

    private fun searchPoi(keyword: String) {
        // Disposing the previous subscriber before replacing it means only the latest keyword's
        // tips reach mResults.
        if (searchDisposable != null && !searchDisposable!!.isDisposed) {
            searchDisposable!!.dispose()
        }
        searchDisposable = object : DisposableSubscriber<List<Tip>>() {
            override fun onComplete() {
            }

            override fun onNext(t: List<Tip>?) {
                // Tips with no point or a zero latitude or longitude are dropped. Each kept tip is
                // tagged with the current city so it passes the history filter once saved.
                t?.filter {
                    it.point != null && it.point.latitude != 0.0 && it.point.longitude != 0.0
                }?.forEach {
                    val searchResult = SearchResult(it.poiID)
                    searchResult.type = 0
                    searchResult.tip = it
                    searchResult.city = city
                    mResults.add(searchResult)
                }
                mAdapter?.notifyDataSetChanged()
            }

            // On error the list is only refreshed, so it stays empty after search() cleared it.
            override fun onError(t: Throwable?) {
                mAdapter?.notifyDataSetChanged()
            }

        }
        val inputTipsQuery = InputtipsQuery(keyword, city)
        // With the city limit set, tips come only from the selected city.
        inputTipsQuery.setCityLimit(true)
        Flowable.just(Inputtips(this, inputTipsQuery))
                .ioScheduler()
                .flatMap {
                    // requestInputtips blocks, so it runs on the I/O scheduler; any exception
                    // becomes null and then an error, after which onError refreshes the list,
                    // leaving it empty.
                    val tips: List<Tip>? = try {
                        it.requestInputtips()
                    } catch (e: Exception) {
                        null
                    }
                    if (tips == null) {
                        Flowable.error(Exception("没有搜索到相关数据"))
                    } else {
                        Flowable.just(tips)
                    }
                }
                .defaultScheduler()
                .subscribe(searchDisposable!!)
    }


    /**
     * Request codes 0 and 1 return a new home or company address, which is shown at once. Code 12
     * is a return from login, after which the usual addresses are fetched again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0 && data != null) {
                homeAddress = data.getSerializableExtra("data") as Address
                headerView.findViewById<TextView>(R.id.tv_home_address).text = homeAddress?.address
            } else if (requestCode == 1 && data != null) {
                comAddress = data.getSerializableExtra("data") as Address
                headerView.findViewById<TextView>(R.id.tv_company_address).text = comAddress?.address
            } else if (requestCode == 12) {
                getUsualAddress()
            }
        }
    }

    private fun goLogin() {
        startActivityForResult<LoginActivity>(12)
    }

    /**
     * Disposing here stops a late tip response from updating the adapter after the activity is
     * gone.
     */
    override fun onDestroy() {
        searchDisposable?.dispose()
        super.onDestroy()
    }
}
