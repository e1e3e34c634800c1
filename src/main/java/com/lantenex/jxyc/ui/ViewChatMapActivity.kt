/*
 * Shows a chat location on a read-only AMap map. onCreate centres the camera at zoom 15 on the
 * intent's LatLng, shows the address text and drops one pin that can't be clicked. Rotation, tilt
 * and the zoom buttons are turned off, and zoom gestures scale around the screen centre. Each
 * lifecycle callback, from create through low memory, is passed on to mMapView, and
 * mMapView.onCreate must run before aMap is first read.
 */
package com.lantenex.jxyc.ui

import android.os.Bundle

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.gone

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.lantenex.jxyc.R

import kotlinx.android.synthetic.main.activity_chat_map.*

class ViewChatMapActivity:TitleActivity() {
    // Lazy, so the map is fetched on first use in onCreate, after mMapView.onCreate.
    private val aMap: AMap by lazy {
        mMapView.map
    }
    private val latLng: LatLng by lazy { intent.getParcelableExtra<LatLng>("latLng") }
    private val address: String by lazy { intent.getStringExtra("address") }
    private var pinMarker: Marker? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_map)
        title = "查看位置"
        mMapView.onCreate(savedInstanceState)
        // The location label is hidden, and only the address line is shown.
        tv_location.gone()
        aMap.uiSettings.isZoomControlsEnabled = false//不显示缩放图标
        aMap.uiSettings.isRotateGesturesEnabled = false // 不允许旋转
        aMap.uiSettings.isTiltGesturesEnabled = false // 不允许显示角度
        aMap.uiSettings.setZoomInByScreenCenter(true)//改为默认放大缩小到屏幕中心
        aMap.uiSettings.setGestureScaleByMapCenter(true)//以中心点缩放
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
        tv_address.text = address
        drawPin(latLng)
    }

    // Adds the marker the first time it is called, and after that only moves it, so the map never
    // holds more than one pin.
    private fun drawPin( lng: LatLng) {
        if (pinMarker == null) {
            pinMarker = aMap.addMarker(MarkerOptions().icon(
                    BitmapDescriptorFactory.fromResource(R.mipmap.ic_pin))
                    .position(lng))
        } else {
            pinMarker?.position = lng
        }
        // Set for both a new marker and a moved one.
        pinMarker?.isClickable = false
    }

    override fun onResume() {
        super.onResume()
        mMapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mMapView.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mMapView.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        mMapView.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView.onLowMemory()
    }
}
