/*
 * Shows a map screen that centers on a drop-off point when the intent's type is 1, otherwise on a
 * pick-up point, and fills each open area from the intent as a translucent polygon. Tapping the
 * text line opens ViewRecommendPointsActivity with the same extras. If that screen returns
 * RESULT_OK, its data is handed back to this screen's caller and this screen closes. The MapView
 * gets its onCreate before the map is used, and each later lifecycle callback is forwarded to it.
 */
package com.lantenex.jxyc.ui.special_line

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import cn.kt.baselib.activity.TitleActivity
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.PolygonOptions
import com.lantenex.jxyc.R
import com.lantenex.jxyc.ui.special_line.models.OpenArea
import kotlinx.android.synthetic.main.sl_activity_view_area.*
import org.jetbrains.anko.startActivityForResult

class ViewAreaActivity:TitleActivity() {

    /**
     * Resolved on first access, which happens in onCreate after setContentView, so the MapView
     * already exists by then.
     */
    private val aMap by lazy { findViewById<MapView>(R.id.mMapView).map }

    private val type by lazy { intent.getIntExtra("type", 0) }
    private val area by lazy { intent.getParcelableArrayListExtra<OpenArea>("area") }
    private val startLatLng by lazy { intent.getParcelableExtra<LatLng>("startLatLng") }
    /**
     * When the extra is absent this falls back to latitude 0, longitude 0, so type 1 without it
     * centers the camera there.
     */
    private val endLatLng by lazy { if (intent.hasExtra("endLatLng")) intent.getParcelableExtra<LatLng>("endLatLng") else LatLng(0.0, 0.0) }
    private val cityId by lazy { intent.getStringExtra("cityId") }
    private val addressName by lazy { intent.getStringExtra("name") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sl_activity_view_area)
        setTitle("查看接送区域")
        // The MapView must get onCreate before its map is configured or drawn on.
        mMapView.onCreate(savedInstanceState)

        aMap.uiSettings.run {
            isZoomControlsEnabled = false
            isRotateGesturesEnabled = false
            isTiltGesturesEnabled = false
            setZoomInByScreenCenter(true)
            isGestureScaleByMapCenter = true
        }

        // Any type other than 1, including the default 0, uses the start point.
        when (type) {
            1 -> {
                tv_content.text = "查看您所设目的地附近的推荐下车点"
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(endLatLng, 15f))
            }
            else -> {
                tv_content.text = "查看您当前定位附近的推荐上车点"
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startLatLng, 15f))
            }
        }
        tv_content.setOnClickListener {
            // The request code is 0, but onActivityResult checks only the result code.
            startActivityForResult<ViewRecommendPointsActivity>(
                    0,
                    "type" to type,
                    "name" to addressName,
                    "startLatLng" to startLatLng,
                    "endLatLng" to endLatLng,
                    "cityId" to cityId
            )
        }
        drawArea()
    }

    private fun drawArea() {
        // Each OpenArea becomes one polygon, and an empty list draws nothing.
        area.forEach {
            val polygon = PolygonOptions().run {
                addAll(it.points)
                visible(true)
                // Zero width and a transparent stroke leave only the fill color visible.
                strokeWidth(0f)
                strokeColor(Color.TRANSPARENT)
                fillColor(ContextCompat.getColor(this@ViewAreaActivity, R.color.color_3d7_40))
            }
            aMap.addPolygon(polygon)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is passed back; a cancelled result leaves this screen open.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK,data)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        mMapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mMapView.onPause()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        mMapView.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // The MapView is released before the activity's own teardown runs.
        mMapView.onDestroy()
        super.onDestroy()
    }
}
