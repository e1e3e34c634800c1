/*
 * Shows a full-screen, top-aligned list of all open cities from common/cityList and reports the
 * tapped city to dialogListener, next to a label with the current located city.
 * SelectOpenCityDialogResponseSubscriber fills the list through the internal mCities. The label
 * reads CApplication.city: if it is already set, the label is filled at once. Otherwise the dialog
 * registers itself as a location listener on CApplication and starts location, then fills the
 * label and stops location on the first update. onDestroy unregisters the listener.
 */
package com.lantenex.jxyc.ui.special_line.dialogs

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.defaultScheduler
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.lantenex.jxyc.R
import com.lantenex.jxyc.application.CApplication
import com.lantenex.jxyc.models.City
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.ui.common.adapter.OpenCityAdapter
import kotlinx.android.synthetic.main.dialog_select_city.*
import org.jetbrains.anko.matchParent

class SelectOpenCityDialog : BaseDialogFragment<City>(), AMapLocationListener {

    /**
     * Internal so the response subscriber can refill it; the adapter built in onViewCreated reads
     * this same list.
     */
    internal val mCities = arrayListOf<City>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.FadePopup)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setLayout(matchParent, matchParent)
        dialog?.window?.setGravity(Gravity.TOP)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_select_city, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = LinearLayoutManager(context)
        val adapter = OpenCityAdapter(mCities)
        mRecyclerView.adapter = adapter
        adapter.setOnItemClickListener { _, position ->
            val city = mCities[position]
            // The tapped row index is passed as the first argument.
            dialogListener?.onClick(position, city)
            dismissAllowingStateLoss()
        }

        ll_root.setOnClickListener {
            dismissAllowingStateLoss()
        }
        //拦截列表嵌套区域点击事件
        tv_tip.setOnClickListener {}
        // The location label also gets a no-op listener, so a tap on it is consumed rather than
        // passed up to ll_root, which would dismiss.
        tv_location.setOnClickListener {}

        when {
            // Location is started only when no city is known yet, and only if the application is a
            // CApplication; otherwise the label stays unset.
            CApplication.city.isNullOrEmpty() -> {
                if (activity != null) {
                    val application = activity?.application
                    if (application is CApplication) {
                        application.addLocationListener(this)
                        application.startLocation()
                    }
                }
            }
            else -> {
                setGeoLocation()
            }
        }
        showPD()

        getData()
    }

    private fun getData() {
        Api.get()
                .get("common/cityList")
                .defaultScheduler()
                .subscribe(SelectOpenCityDialogResponseSubscriber(true, this, this))
    }

    private fun setGeoLocation() {
        tv_location.text = getString(R.string.geo_location, CApplication.city)
    }

    override fun onLocationChanged(location: AMapLocation?) {
        if (activity != null) {
            val application = activity?.application
            if (application is CApplication) {
                application.stopLocation()
            }
        }
        // The label text comes from CApplication.city; the location argument is not read.
        setGeoLocation()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removal happens only while the activity is still attached, and any exception from it is
        // ignored.
        try {
            if (activity != null) {
                val application = activity?.application
                if (application is CApplication) {
                    application.removeLocationListener(this)
                }
            }
        } catch (e: Exception) {
        }
    }

}
