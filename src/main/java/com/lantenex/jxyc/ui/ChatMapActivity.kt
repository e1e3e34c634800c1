/*
 * Lets the user pick a point on an AMap map and returns it to the caller as the activity result.
 * On create it asks CApplication for a location fix, and onLocationChanged centres the map and pin
 * on that fix. While the map is dragged, the pin follows the camera. When the camera stops, a POI
 * search around the centre updates address and lastLatLng. The send button waits for a map
 * screenshot, then puts the coordinates, address and an optional image path into the intent and
 * finishes with RESULT_OK.
 */
package com.lantenex.jxyc.ui

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.ioScheduler

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.poisearch.PoiSearch
import com.lantenex.jxyc.R
import com.lantenex.jxyc.application.CApplication
import com.lantenex.jxyc.utils.saveAsFile

import io.reactivex.Flowable
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.activity_chat_map.*

class ChatMapActivity : TitleActivity(), AMapLocationListener {

    // The view lookup runs on first access, so the first read must come after setContentView;
    // onCreate reads it only in deferred listeners or after the layout is set.
    internal val aMap by lazy {
        findViewById<TextureMapView>(R.id.mMapView).map
    }

    // Blocks the locate button while the request started in onCreate is still pending;
    // onLocationChanged clears it.
    private var isLocating = false
    // Null until a location fix or a POI search succeeds, and the send button refuses to return a
    // result while it is null.
    var lastLatLng: LatLng? = null
    // Sent back as "poi"; it starts as placeholder text and is replaced by the fix's address or
    // the POI search result.
    var address: String = "定位中..."

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_map)
        setTitle("发送位置")
        tv_right.text = "发送"
        tv_right.setOnClickListener {
            if (lastLatLng == null) {
                Toast.makeText(this, "未获取到有效位置信息", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The result reuses the intent that started this activity, so the caller gets its own
            // extras back along with the new ones.
            val intent = intent
            intent.putExtra("lat", lastLatLng?.latitude)
            intent.putExtra("lng", lastLatLng?.longitude)
            intent.putExtra("poi", address)

            // Attach a map screenshot to the result before finishing
            aMap.getMapScreenShot(object: AMap.OnMapScreenShotListener{
                // The result is set and the activity finishes only inside this callback; if the
                // bitmap is null or saving returns null, the result still goes back, just without
                // "uri".
                override fun onMapScreenShot(p0: Bitmap?) {
                    Log.d("AMap", "高德地图截图onMapScreenShot")
                    p0?.let {
                        val file = it.saveAsFile(application)
                        if(file != null) {
                            intent.putExtra("uri", file.absolutePath)
                        }
                    }
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }

                // This variant does nothing, so only the single-argument callback completes a
                // send.
                override fun onMapScreenShot(p0: Bitmap?, p1: Int) {
                }
            })
        }
        // The map view must get onCreate with the saved state before the map is configured; the
        // later lifecycle methods forward to it too.
        mMapView.onCreate(savedInstanceState)
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        // Zooming around the screen centre keeps the camera target, where the pin sits, on the
        // same point.
        aMap.uiSettings.setZoomInByScreenCenter(true)
        aMap.uiSettings.isGestureScaleByMapCenter = true
        // Zoom level 15 is used before any fix; onLocationChanged applies 15 again when it centres
        // the map.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15f))
        aMap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            // The search runs only when movement ends, so one drag produces one POI query instead
            // of one per frame.
            override fun onCameraChangeFinish(p0: CameraPosition?) {
                p0?.let {
                    it.target?.let {
                        getPoi(it)
                    }
                }
            }

            override fun onCameraChange(p0: CameraPosition?) {
                p0?.let {
                    it.target?.let {
                        drawPin(it)
                    }
                }
            }
        })
        tv_location.setOnClickListener {
            if (isLocating) return@setOnClickListener
            (application as? CApplication)?.apply {
                startLocation()
                addLocationListener(this@ChatMapActivity)
            }
        }
        // The progress dialog and isLocating stay set until the first location callback arrives.
        showDialog("定位中")
        isLocating = true
        (application as? CApplication)?.apply {
            startLocation()
            addLocationListener(this@ChatMapActivity)
        }
    }

    // A single marker is reused; drawPin creates it on first use and only moves it after that.
    private var pinMarker: Marker? = null
    private fun drawPin(latLng: LatLng) {
        when(pinMarker) {
            null -> {
                val options = MarkerOptions()
                options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pin))
                options.position(latLng)
                pinMarker = aMap.addMarker(options)
            }
            else -> pinMarker?.position = latLng
        }
        // Applied on every call, so the pin never takes taps.
        pinMarker?.isClickable = false
    }

    // Any callback, failed or not, ends locating and unregisters this listener, so each request
    // yields one update; only errorCode 0 changes the position, address and camera.
    override fun onLocationChanged(p0: AMapLocation?) {
        isLocating = false
        dismissDialog()
        (application as CApplication).removeLocationListener(this@ChatMapActivity)
        p0?.let {
            if (it.errorCode == 0) {
                val lng = LatLng(it.latitude, it.longitude)
                address = it.address
                lastLatLng = lng
                tv_address.text = it.address
                drawPin(lng)
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lng, 15f))
            }
        }
    }

    // Handle to the search in flight. It is cancelled before a new search starts, so a late result
    // for an older centre cannot overwrite the address.
    private var searchDis: Disposable? = null
    private fun getPoi(latLng: LatLng) {
        if(searchDis != null && searchDis?.isDisposed != null && !searchDis!!.isDisposed) searchDis?.dispose()
        // The keyword and type are empty, so only the bound restricts results.
        val query = PoiSearch.Query("", "")
        val search = PoiSearch(this, query)
        // Radius of 1000 metres around the camera target.
        search.bound = PoiSearch.SearchBound(LatLonPoint(latLng.latitude, latLng.longitude), 1000)
        searchDis = Flowable.just(query)
                .ioScheduler()
                .flatMap {
                    // A null result and a thrown exception both become errors; the error handler
                    // only logs them, so address and lastLatLng keep their previous values.
                    try {
                        val poi = search.searchPOI()
                        if (poi != null) {
                            Flowable.just(poi)
                        } else {
                            Flowable.error(Throwable("未知位置"))
                        }
                    } catch (e: Exception) {
                        Flowable.error(e)
                    }

                }
                .defaultScheduler()
                .subscribe({
                    // A null or empty list gives the fallback text; otherwise only the first POI
                    // is used, with a suffix added to its title. In both cases lastLatLng becomes
                    // the searched centre.
                    if (it.pois == null) {
                        address = "未知位置"
                    } else {
                        if (it.pois!!.isEmpty()) {
                            address = "未知位置"
                        } else {
                            address = it.pois!![0].title + "附近"
                        }
                    }
                    lastLatLng = latLng
                    tv_address.text = address
                }, {
                    Log.e("AMap", "POI search failed", it)
                })
        searchDis?.bind(this)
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
        (application as? CApplication)?.removeLocationListener(this@ChatMapActivity)
        super.onDestroy()
        mMapView.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView.onLowMemory()
    }
}
