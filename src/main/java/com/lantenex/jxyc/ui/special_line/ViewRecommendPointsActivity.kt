/*
 * Shows a pull-to-refresh list of recommended pickup or drop-off points fetched from the server,
 * and returns the tapped point to the calling activity. Intent extras set the mode ("type" 1 means
 * drop-off, any other value means pickup), the start and optional end coordinates, the city and
 * the address label. onCreate wires up the list and calls getData, which picks the endpoint and
 * parameters by mode. The response replaces the contents of mPoints, which the adapter shares.
 * Tapping a row sends that point back through setResult and closes the screen.
 */
package com.lantenex.jxyc.ui.special_line

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.amap.api.maps.model.LatLng
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.CityPoint
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.special_line.adapters.PointAdapter
import kotlinx.android.synthetic.main.sl_activity_view_recommend_points.*

class ViewRecommendPointsActivity : TitleActivity(),
    SwipeRefreshRecyclerLayout.OnRefreshListener {
    // Defaults to 0 when the extra is absent, so pickup mode is the fallback.
    private val type: Int by lazy {
        intent.getIntExtra("type", 0)
    }
    private val startLatLng: LatLng by lazy {
        intent.getParcelableExtra<LatLng>("startLatLng")
    }
    // Without the extra this is (0.0, 0.0), and it is only sent as destLat and destLon in drop-off
    // mode.
    private val endLatLng: LatLng by lazy {
        if(intent.hasExtra("endLatLng"))
            intent.getParcelableExtra<LatLng>("endLatLng") else LatLng(0.0,0.0)
    }
    private val cityId : String? by lazy {
        intent.getStringExtra("cityId")
    }
    private val addressName : String by lazy {
        intent.getStringExtra("name")?:""
    }

    // The adapter holds this same list, so it is changed in place and never reassigned.
    val mPoints = arrayListOf<CityPoint>()
    internal val pointAdapter: PointAdapter by lazy {
        PointAdapter(mPoints, type)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sl_activity_view_recommend_points)
        setTitle(if(type == 1) "推荐下车点" else "推荐上车点")

        mSwipeRefreshLayout.mode = SwipeRefreshRecyclerLayout.Mode.Top
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.layoutManager = LinearLayoutManager(this)
        mSwipeRefreshLayout.adapter = pointAdapter
        tv_tip.text = if (type == 1)
            ("查看" + addressName + "附近的推荐下车点") else
            ("查看" + addressName + "附近的推荐上车点")
        // The position indexes mPoints directly, so the adapter rows must match the list order.
        pointAdapter.setOnItemClickListener { _, position ->

            val point = mPoints[position]
            var intent = Intent()
            intent.putExtra("lat", point.lat)
            intent.putExtra("lng", point.lon)
            intent.putExtra("name", point.pointName)
            intent.putExtra("cityId", cityId)
            if (type == 1)
                // Only drop-off results carry a line id back to the caller.
                intent.putExtra("lineId", point.serviceLineId)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }


        // The dialog appears only on the first load; later loads come from pull-to-refresh through
        // onRefresh.
        showDialog()
        getData()
    }

    override fun onRefresh() {
        getData()
    }

    // Left empty because the layout uses Mode.Top and the server returns the whole list without
    // paging.
    override fun onLoadMore() {
    }

    private fun getData() {
        val path = if (type == 1) {
            "sb/userOrder/getDestCityPointList"
        } else {
            "sb/userOrder/getDepCityPointList"
        }

        // Drop-off mode also sends the destination coordinates, and cityId may be null in either
        // mode.
        val params =
            if (type == 1) {
                mapOf(
                    "cityId" to cityId,
                    "lat" to startLatLng.latitude.toString(),
                    "lon" to startLatLng.longitude.toString(),
                    "destLat" to endLatLng.latitude.toString(),
                    "destLon" to endLatLng.longitude.toString()
                )
            } else {
                mapOf(
                    "cityId" to cityId,
                    "lat" to startLatLng.latitude.toString(),
                    "lon" to startLatLng.longitude.toString()
                )
            }

        Api.get().get(path, params)
                .defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<CityPoint>>(this) {
                    override fun onSuccess(t: ArrayList<CityPoint>?, msg: String?) {
                        val list = t
                        // Clearing first makes a refresh replace the old points, and a null body
                        // leaves the list empty.
                        mPoints.clear()
                        list?.let {
                            mPoints.addAll(list)
                        }
                        pointAdapter.notifyDataSetChanged()
                    }

                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }
                })
    }

    // Stops the pull-to-refresh spinner once a request finishes.
    override fun onRequestFinish() {
        super.onRequestFinish()
        mSwipeRefreshLayout.isRefreshing = false
    }
}
