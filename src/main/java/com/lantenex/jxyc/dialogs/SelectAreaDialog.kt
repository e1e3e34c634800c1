/*
 * Shows a bottom-anchored dialog where the user picks a province, then a city, then a district.
 * The choices come from a bundled JSON asset that Gson parses on a background thread. A single
 * list, mAddress, backs the adapter, and its contents are swapped for each level. currentTag
 * records which level a row click applies to. The result goes to dialogListener as hyphen-joined
 * names: code 1 when all three levels are picked, or code 0 with a shorter path when a province or
 * city has no children.
 */
package com.lantenex.jxyc.dialogs

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.visible
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.SelectBean
import com.lantenex.jxyc.net.HttpSubscriber
import com.lantenex.jxyc.ui.user.adapters.SelectItemAdapter
import io.reactivex.Flowable
import kotlinx.android.synthetic.main.dialog_select_area_layout.*
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import java.nio.charset.Charset

class SelectAreaDialog : BaseDialogFragment<String>() {

    /**
     * Current choices at each level. Picking a new value at a higher level clears the lower ones,
     * so a name from an earlier choice never joins a path under a different parent.
     */
    private var provinceBean: SelectBean? = null
    private var cityBean: SelectBean? = null
    private var districtBean: SelectBean? = null
    /**
     * Cached lists for each level, kept so the tab clicks can show a level again without
     * rebuilding it.
     */
    private val provinces = arrayListOf<SelectBean>()
    private val cities = arrayListOf<SelectBean>()
    private val districts = arrayListOf<SelectBean>()
    private val streets = arrayListOf<SelectBean>()
    /**
     * The adapter only ever holds this list. Its contents are replaced with clear/addAll, so the
     * adapter keeps the same reference and notifyDataSetChanged is enough to refresh it.
     */
    private val mAddress = arrayListOf<SelectBean>()
    private val addressAdapter : SelectItemAdapter by lazy {
        SelectItemAdapter(mAddress)
    }
    /**
     * 0 means the province level, 1 the city level and 2 the district level. It decides what a row
     * click does.
     */
    private var currentTag = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The window is sized here rather than in onCreate because the dialog and its window exist
        // by this point. It takes the full width, wraps its height and sits at the bottom.
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.dialog_select_area_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (arguments != null && arguments?.containsKey("title") == true) {
            val title = arguments?.getString("title")
            tv_title.text = title
        }

        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = LinearLayoutManager(context)
        mRecyclerView.adapter = addressAdapter
        addressAdapter.setOnItemClickListener { view, position ->  
            val bean = mAddress[position]
            when(currentTag){
                0->{
                    // Picking the same province again keeps the city choice. A different province
                    // clears both the city and district choices and hides the district tab.
                    if(bean != provinceBean){
                        provinceBean = bean
                        cityBean = null
                        districtBean = null
                        tv_district.invisible()
                        tv_city.text = "请选择市"
                    }
                    
                    tv_province.text = bean.name
                    currentTag = 1
                    tv_city.visible()
                    resetAllState()
                    tv_city.isSelected = true
                    // Either lists this province's cities or, if it has none, ends the dialog.
                    getCities(bean)
                }
                1->{
                    if(bean != cityBean){
                        cityBean = bean
                        districtBean = null
                        tv_district.text = "请选择区"
                    }
                    
                    tv_city.text = bean.name
                    currentTag = 2
                    tv_district.visible()
                    resetAllState()
                    tv_district.isSelected = true
                    getDistricts(bean)
                }
                2->{
                    // Picking province A, city B and district C sends code 1 with "A-B-C".
                    dialogListener?.onClick(1, "${provinceBean?.name}-${cityBean?.name}-${bean.name}")
                    dismissAllowingStateLoss()
                }
            }
        }

        tv_cancel.setOnClickListener {
            dismissAllowingStateLoss()
        }
        // The tab clicks only go back to a cached level. They leave the current choices as they
        // are, and the next row click decides whether to clear them.
        tv_province.setOnClickListener { 
            currentTag = 0
            resetAllState()
            tv_province.isSelected = true
            mAddress.apply { 
                clear()
                addAll(provinces)
            }
            addressAdapter.notifyDataSetChanged()
        }
        tv_city.setOnClickListener { 
            currentTag = 1
            resetAllState()
            tv_city.isSelected = true
            mAddress.apply { 
                clear()
                addAll(cities)
            }
            addressAdapter.notifyDataSetChanged()
        }
        tv_district.setOnClickListener { 
            currentTag = 2
            resetAllState()
            tv_district.isSelected = true
            mAddress.apply { 
                clear()
                addAll(districts)
            }
            addressAdapter.notifyDataSetChanged()
        }

        // Starting state: only the province tab shows. The city and district tabs stay invisible,
        // keeping their layout space, until earlier levels are picked.
        currentTag = 0
        tv_province.text = "请选择省"
        tv_province.isSelected = true
        tv_city.invisible()
        tv_district.invisible()
        (activity as? BaseActivity)?.showDialog(canCancel = false)
        getData()

    }

    // Loads the three-level area list from the bundled asset file
    private fun getData(){
        // The empty item only triggers the chain, so the asset read runs on the IO scheduler.
        Flowable.just("")
            .ioScheduler()
            .flatMap {
                try{
                    val inStream = context?.assets?.open("citys_3_level.txt")
                    val buff = inStream.use {
                        val len = inStream?.available() ?: 0
                        val bytes = ByteArray(len)
                        inStream?.read(bytes)
                        bytes
                    }
                    val content = String(buff, Charset.forName("utf8"))
                    // The anonymous TypeToken subclass keeps the generic ArrayList<SelectBean>
                    // type for Gson, which would otherwise lose it to erasure.
                    Flowable.just<ArrayList<SelectBean>>(Gson().fromJson(content, object : TypeToken<ArrayList<SelectBean>>(){}.type))
                } catch (e : Exception){
                    e.printStackTrace()
                    // A read or parse failure is passed down the stream as an error rather than
                    // thrown inside flatMap.
                    Flowable.error<ArrayList<SelectBean>>(e)
                }
            }
            .defaultScheduler()
            .subscribe(object : HttpSubscriber<ArrayList<SelectBean>>(this){
                override fun onNext(t: ArrayList<SelectBean>) {
                    super.onNext(t)
                    // Fills the province cache first, so the province tab can show it again later,
                    // then displays it.
                    provinces.clear()
                    provinces.addAll(t)
                    mAddress.clear()
                    mAddress.addAll(provinces)
                    addressAdapter.notifyDataSetChanged()
                }
            })
            
    }

    private fun getCities(selectBean: SelectBean){
        // A province with a null or empty child list finishes right away. For example, province A
        // sends code 0 with "A".
        if(selectBean.getList().isNullOrEmpty()){
            dialogListener?.onClick(0, provinceBean?.name)
            dismissAllowingStateLoss()
        } else {
            cities.clear()
            // The !! cannot fail because the list was just checked to be non-empty.
            cities.addAll(selectBean.getList()!!)
            mAddress.clear()
            mAddress.addAll(cities)
            addressAdapter.notifyDataSetChanged()
        }
    }

    private fun getDistricts(selectBean: SelectBean){
        if(selectBean.getList().isNullOrEmpty()){
            // A city with no districts finishes with the two-part path, for example code 0 with
            // "A-B".
            dialogListener?.onClick(0, "${provinceBean?.name}-${cityBean?.name}")
            dismissAllowingStateLoss()
        } else {
            districts.clear()
            districts.addAll(selectBean.getList()!!)
            mAddress.clear()
            mAddress.addAll(districts)
            addressAdapter.notifyDataSetChanged()
        }
        
    }

    private fun getStreets(selectBean: SelectBean){
        if(selectBean.getList().isNullOrEmpty()){
            dialogListener?.onClick(0, "${provinceBean?.name}-${cityBean?.name}-${districtBean?.name}")
            dismissAllowingStateLoss()
        } else {
            streets.clear()
            streets.addAll(selectBean.getList()!!)
            mAddress.clear()
            mAddress.addAll(streets)
            addressAdapter.notifyDataSetChanged()
        }
        
    }

    /**
     * Every caller selects exactly one tab after this, so only one tab is ever highlighted.
     */
    private fun resetAllState(){
        tv_province.isSelected = false
        tv_city.isSelected = false
        tv_district.isSelected = false
    }

    override fun onRequestFinish() {
        // Closes the loading dialog that was opened before getData.
        super.onRequestFinish()
        (activity as? BaseActivity)?.dismissDialog()
    }
}
