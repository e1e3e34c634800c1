/*
 * A full-screen, top-anchored dialog fragment that lists the cities from common/cityList and
 * reports the tapped city through dialogListener before closing. When its view is created it sets
 * up the list. It then either shows the known CApplication.city or registers as a location
 * listener and starts locating. Finally it shows a progress indicator and sends the request, whose
 * CitiesSubscriber fills mCities. A location update stops locating and refreshes the label, and
 * onDestroy unregisters the listener.
 */
package com.lantenex.jxyc.ui.common.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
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
     * OpenCityAdapter and CitiesSubscriber both work on this one instance, so it must be changed
     * in place rather than replaced.
     */
    val mCities = ArrayList<City>()



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FadePopup)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setLayout(matchParent, matchParent)
        dialog?.window?.setGravity(Gravity.TOP)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.dialog_select_city, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = LinearLayoutManager(context)
        val adapter = OpenCityAdapter(mCities)
        mRecyclerView.adapter = adapter
        adapter.setOnItemClickListener { _, position ->
            val city = mCities[position]
            dialogListener?.onClick(position, city)
            dismissAllowingStateLoss()
        }

        ll_root.setOnClickListener { dismissAllowingStateLoss() }
        // Empty listeners make these views take their own taps, so tapping them does nothing.
        tv_tip.setOnClickListener {  }
        tv_location.setOnClickListener { }

        // Start locating when no city is known yet, otherwise show the current one
        val c = CApplication.city
        if (c.isNullOrEmpty()) {
            val application = activity?.application as? CApplication
            if (application != null) {
                application.addLocationListener(this)
                application.startLocation()
            }
        } else {
            setGeoLocation()
        }

        showPD()
        getData()
    }

    private fun getData() {
        Api.get().get("common/cityList")
                .defaultScheduler()
                .subscribe(CitiesSubscriber(true, this, this, this))
    }

    private fun setGeoLocation() {
        tv_location.text = getString(R.string.geo_location, CApplication.city)
    }

    override fun onLocationChanged(location: AMapLocation?) {
        (activity?.application as? CApplication)?.stopLocation()
        setGeoLocation()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            (activity?.application as? CApplication)?.removeLocationListener(this)
        } catch (e: Exception) {  }
    }
}
