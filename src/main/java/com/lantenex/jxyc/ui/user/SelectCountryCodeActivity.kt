/*
 * Lets the user pick an international dialing code and returns it to the caller. A JSON country
 * list is read from assets on the IO scheduler and parsed with Gson. Each list exists twice: a
 * master copy that is never filtered, and a displayed copy that the adapters hold and that is
 * refilled in place. A search header filters the displayed copies by name against the masters, and
 * each search removes and re-adds both header adapters. Tapping any row finishes with RESULT_OK
 * and a "code" extra.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jakewharton.rxbinding3.widget.textChanges
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.CountryCode
import com.lantenex.jxyc.ui.user.adapters.SelectCountyCodeAdapter
import io.reactivex.Flowable
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_select_country_code.*
import me.yokeyword.indexablerv.IndexableHeaderAdapter

class SelectCountryCodeActivity : TitleActivity() {

    /**
     * Replaced on every search, because the filtered default list is wrapped in a new adapter.
     */
    private var headerAdapter: DefaultCountryAdapter? = null
    private val countyCodeAdapter by lazy {
        SelectCountyCodeAdapter(this)
    }

    /**
     * mAllCodes keeps every parsed entry, while allCodes is the list passed to setDatas and is
     * rewritten by each search.
     */
    private val mAllCodes = ArrayList<CountryCode>()
    private val allCodes = ArrayList<CountryCode>()

    /**
     * mDefaultCodes keeps the four fixed entries, and defaultCodes holds the subset currently
     * shown in the header.
     */
    private val mDefaultCodes = ArrayList<CountryCode>()
    private val defaultCodes = ArrayList<CountryCode>()

    /**
     * The last applied filter; it is written back into the search field whenever the header is
     * rebound.
     */
    var keyWord = ""

    /**
     * Makes the very first searchCountry call return without filtering, whatever key it carries.
     */
    private var isInit = true

    private val searchAdapter by lazy {
        // A single empty-string entity yields exactly one search row.
        object : IndexableHeaderAdapter<String>("⚲", null, arrayListOf("")) {
            /**
             * Type 7 here and 8 in DefaultCountryAdapter keep the two header kinds apart.
             */
            override fun getItemViewType(): Int {
                return 7
            }

            override fun onCreateContentViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
                val view = LayoutInflater.from(this@SelectCountryCodeActivity)
                    .inflate(R.layout.item_header_search_country_code, parent, false)
                // Every new holder adds its own subscription, bound to the activity. The 300 ms
                // debounce turns a burst of keystrokes into one search.
                view.findViewById<EditText>(R.id.et_search_keyword)
                    .textChanges()
                    .skipInitialValue()
                    .debounce(300, TimeUnit.MILLISECONDS)
                    .defaultScheduler()
                    .subscribe {
                        searchCountry(it.toString())
                    }
                    .bind(this@SelectCountryCodeActivity)
                return ViewHolder(view)
            }

            override fun onBindContentViewHolder(
                holder: RecyclerView.ViewHolder?,
                entity: String?,
            ) {
                (holder as ViewHolder).itemView.requestFocus()
                // The header is re-added after every search, so the field is refilled from
                // keyWord. For "香港" the cursor is placed at position 2, the end of the text.
                val editText = (holder.bind(R.id.et_search_keyword) as EditText)
                editText.setText(keyWord)
                if (keyWord.isNotEmpty()) {
                    editText.requestFocus()
                    editText.setSelection(keyWord.length)
                }
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_country_code)
        setTitle("国际区号")
        indexableLayout.setLayoutManager(LinearLayoutManager(this))
        indexableLayout.setOverlayStyle_MaterialDesign(
            ContextCompat.getColor(
                this,
                R.color.colorAccent
            )
        )
        indexableLayout.setStickyEnable(false)
        // The adapter holds the still-empty allCodes, and getData later fills the same list and
        // notifies.
        countyCodeAdapter.setDatas(allCodes)
        indexableLayout.setAdapter(countyCodeAdapter)
        // This must run before the header adapter is built, because the adapter wraps
        // defaultCodes.
        addDefaultCode()
        headerAdapter = DefaultCountryAdapter(defaultCodes)
        indexableLayout.addHeaderAdapter(headerAdapter)
        // The default header goes in first and the search header second, and searchCountry keeps
        // this order.
        indexableLayout.addHeaderAdapter(searchAdapter)
        headerAdapter?.setOnItemHeaderClickListener { _, _, item ->
            selectCountry(item)
        }
        countyCodeAdapter.setOnItemContentClickListener { _, _, _, item ->
            selectCountry(item)

        }
        // The dialog is dismissed in getData's subscriber once the asset has been read.
        showDialog()
        getData()
    }

    private fun addDefaultCode() {
        this.defaultCodes.add(CountryCode("86", "中国"))
        this.defaultCodes.add(CountryCode("852", "中国香港"))
        this.defaultCodes.add(CountryCode("853", "中国澳门"))
        this.defaultCodes.add(CountryCode("886", "中国台湾"))
        this.mDefaultCodes.addAll(this.defaultCodes)
    }

    private fun getData() {
        // 获取国家区号
        Flowable.just("")
            .ioScheduler()
            .flatMap {
                // 读取本地国家区号
                val str = getFromAssets("country_code.txt")
                log(str)
                Flowable.just(str)
            }
            .defaultScheduler()
            .subscribe {
                dismissDialog()
                allCodes.clear()
                // A missing or unreadable asset gives "", which leaves the list empty.
                if (!it.isNullOrEmpty()) {
                    val list = Gson().fromJson<ArrayList<CountryCode>>(
                        it,
                        object : TypeToken<ArrayList<CountryCode>>() {}.type
                    )
                    list?.let {
                        this.allCodes.addAll(it)
                        // The master list is appended without clearing, so this relies on getData
                        // running once.
                        mAllCodes.addAll(it)
                    }
                }
                log(this.allCodes)
                countyCodeAdapter.notifyDataSetChanged()
            }
            .bind(this)
    }

    /**
     * Reads available() bytes in one read and decodes them as UTF-8. Any exception is printed, and
     * the result is then "".
     */
    private fun getFromAssets(fileName: String): String {
        try {
            resources.assets.open(fileName).use { inputStream ->
                val bytes = ByteArray(inputStream.available())
                inputStream.read(bytes)
                val str = String(bytes, Charset.forName("utf-8"))
                return str
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    fun searchCountry(key: String) {
        log("-----" + keyWord)
        if (isInit) {
            isInit = false
            return
        }
        // A repeated key does nothing, so the headers are not rebuilt.
        if (key == keyWord) {
            return
        }
        // 先移除头部适配器，过滤后重新添加
        indexableLayout.removeHeaderAdapter(headerAdapter)
        indexableLayout.removeHeaderAdapter(searchAdapter)
        keyWord = key

        // 过滤列表
        val filter1 = mAllCodes.filter {
            (it.name?.contains(keyWord) == true)
        }
        allCodes.clear()
        allCodes.addAll(filter1)
        countyCodeAdapter.notifyDataSetChanged()

        val filter2 = mDefaultCodes.filter {
            (it.name?.contains(keyWord) == true)
        }
        defaultCodes.clear()
        defaultCodes.addAll(filter2)
        // A fresh adapter is built over the filtered list, so the click listener has to be
        // attached again.
        headerAdapter = DefaultCountryAdapter(defaultCodes)
        headerAdapter?.setOnItemHeaderClickListener { _, _, item -> selectCountry(item) }
        indexableLayout.addHeaderAdapter(headerAdapter)
        indexableLayout.addHeaderAdapter(searchAdapter)
    }


    private fun selectCountry(item: CountryCode?) {
        val intent = Intent()
        // A null item returns an empty code rather than no extra.
        intent.putExtra("code", item?.code ?: "")
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Header adapter for the fixed default codes, shown under the "⚲" index.
     */
    inner class DefaultCountryAdapter(data: ArrayList<CountryCode>) :
        IndexableHeaderAdapter<CountryCode>("⚲", null, data) {

        override fun getItemViewType(): Int {
            return 8
        }

        override fun onCreateContentViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
            val inflate = LayoutInflater.from(this@SelectCountryCodeActivity).inflate(
                R.layout.item_list_country_code,
                parent, false
            )
            return ViewHolder(inflate)
        }

        /**
         * Renders an entry such as "中国 +86"; a null entity shows "null +null".
         */
        override fun onBindContentViewHolder(
            holder: RecyclerView.ViewHolder?,
            entity: CountryCode?,
        ) {
            (holder as ViewHolder).setText(
                R.id.tv_content,
                "${entity?.name} +${entity?.code}"
            )
        }
    }
}
