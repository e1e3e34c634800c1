/*
 * Shows one ride order on an AMap map: pickup and destination pins, a driver car marker and a
 * driving route overlay, chosen by order.state, with a TripBottomFragment hosted below the map.
 * The fragment registers itself with CApplication as both a location listener and a trip listener.
 * Each trip callback writes a new value into order.state and calls refreshUI, which redraws the
 * markers for that state. The map view only gets onCreate in onFirstVisibleToUser, using the
 * Bundle saved in onCreate, so the map must not be touched before the fragment first becomes
 * visible.
 */
package com.lantenex.jxyc.ui.express_car.fragments

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.log
import cn.map.amaplib.overlay.DrivingRouteOverlay

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.DrivePath
import com.lantenex.jxyc.R
import com.lantenex.jxyc.application.CApplication
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.ui.AlarmCallActivity
import com.lantenex.jxyc.ui.common.listener.TripListener
import com.lantenex.jxyc.utils.checkPermissionByOps
import com.tbruyelle.rxpermissions2.RxPermissions

import kotlinx.android.synthetic.main.fragment_trip_detail.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.withArguments

/**
 * The AMapLocationListener side moves the camera to the device position, and the TripListener side
 * drives state changes from outside the fragment.
 */
class TripDetailFragment : BaseFragment(),TripListener,AMapLocationListener {
    /**
     * Read lazily because mMapView exists only once the layout is inflated; its first use follows
     * mMapView.onCreate in onFirstVisibleToUser.
     */
    private val aMap by lazy { mMapView.map }
    /**
     * The fragment needs an Order under the "data" argument; the cast fails on first access if it
     * is missing, and later callbacks change this same object's state.
     */
    private val order by lazy { arguments?.getSerializable("data") as Order }
    private var startMarker: Marker? = null
    private var endMarker: Marker? = null
    private var mDriverMarker: Marker? = null
    /**
     * Holds the saved state from onCreate until the map view is created later, in
     * onFirstVisibleToUser.
     */
    private var bundle: Bundle? = null

    override fun contentViewId() = R.layout.fragment_trip_detail

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = savedInstanceState
    }

    override fun onFirstVisibleToUser() {
        // Must run before any aMap access below, because creating the map view is what makes its
        // map usable.
        mMapView.onCreate(bundle)
        activity?.run {
            val application = application
            if (application is CApplication){
                application.addLocationListener(this@TripDetailFragment)
                application.addTripListener(this@TripDetailFragment)
                // In state 2 the camera is fitted to both ends instead, so location updates are
                // not started.
                if (order.state != 2){
                    application.startLocation()
                }
            }
        }
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        aMap.uiSettings.setZoomInByScreenCenter(true)
        aMap.uiSettings.setGestureScaleByMapCenter(true)
        // Starts at the last known coordinates kept on CApplication at zoom 15; refreshUI may move
        // the camera again right after.
        val latLng = LatLng(CApplication.lat, CApplication.lng)
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
        refreshUI()
        changeBottomFragment()

    }

    /**
     * In state 2 this re-fits the pickup and destination; otherwise it restarts location, whose
     * callback recentres the camera.
     */
    fun onTapLocate(){
        if (order.state == 2){
            changeMapBounds()
        }else{
            val disposable = RxPermissions(activity!!)
                    .request(Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe { t ->
                        //定位权限回调
                        if (t) {
                            // The runtime grant and checkPermissionByOps must both pass before
                            // location starts; if either fails, the same toast is shown.
                            if (context?.checkPermissionByOps(Manifest.permission.ACCESS_FINE_LOCATION) == true){
                                //开启定位
                                val application = activity?.application
                                if (application is CApplication){
                                    application.startLocation()
                                }
                            } else {
                                Toast.makeText(requireActivity(), "请先开启定位权限", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            Toast.makeText(requireActivity(), "请先开启定位权限", Toast.LENGTH_SHORT).show()
                        }
                    }
            bind(disposable,this)
        }
    }

    /**
     * Redraws the map for the current order.state, removing the driver marker first so a stale car
     * never stays on screen; drawDriverLocation adds it back on the next position.
     */
    private fun refreshUI(){

        //清除司机的mark
        mDriverMarker?.remove()

        // A state with no branch here, such as 8 from finishTrip or 9, leaves the map as it was
        // apart from the removed driver marker.
        when (order.state) {

            2 -> {
                //显示起终点
                drawStartMarker()
                drawEndMarker()
                changeMapBounds()
            }

            // States 5, 3 and 4 do the same thing: they centre on the pickup coordinates without
            // changing the zoom and hide the destination pin.
            5 -> {
                //显示上车点，移除终点
                drawStartMarker()
                aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(order.depLat ?: 0.0, order.depLon
                        ?: 0.0)))
                endMarker?.remove()
            }

            3 -> {
                //显示上车点，移除终点
                drawStartMarker()
                aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(order.depLat ?: 0.0, order.depLon
                        ?: 0.0)))
                endMarker?.remove()
            }

            4 -> {
                //显示上车点，移除终点
                drawStartMarker()
                aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(order.depLat ?: 0.0, order.depLon
                        ?: 0.0)))
                endMarker?.remove()
            }

            7 -> {
                //显示终点
                drawEndMarker()
                startMarker?.remove()

            }

            // State 6 drops any route drawn by drawDriveOverlay and nulls the field, so a later
            // drawDriveOverlay has no old overlay to remove.
            6 -> {
                //移除路线，显示终点
                drawOverlay?.removeFromMap()
                drawOverlay = null

                drawEndMarker()
                changeMapBounds()
                startMarker?.remove()
            }

            // States 20, 21 and 22 are handled like state 2, with both pins shown and the camera
            // fitted to them.
            20, 21, 22 -> {
                //显示起终点
                drawStartMarker()
                drawEndMarker()
                changeMapBounds()
            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        mMapView.onResume()
    }

    private fun drawStartMarker() {

        // Removing the previous pin first keeps at most one pickup marker on the map across
        // repeated refreshUI calls.
        startMarker?.remove()

        val markerOption = MarkerOptions()
        // The pin is a layout rendered to a bitmap, so its address label is fixed at draw time and
        // needs a redraw to change.
        val viewMapPin = layoutInflater.inflate(R.layout.view_map_pin, null)
        val tvContent = viewMapPin.findViewById<TextView>(R.id.tv_content)
        tvContent.text = order.depAddress
        markerOption.icon(BitmapDescriptorFactory.fromView(viewMapPin))
        markerOption.position(LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0))
        // The point 50% across and 90% down the icon sits on the coordinate, which puts the pin
        // tip on the location instead of the icon centre.
        markerOption.anchor(0.5f, 0.9f)
        startMarker = aMap.addMarker(markerOption)
        startMarker?.zIndex = 7f
    }

    private fun drawEndMarker() {
        endMarker?.remove()

        val markerOption = MarkerOptions()
        val viewMapPin = layoutInflater.inflate(R.layout.view_map_pin, null)
        val tvContent = viewMapPin.findViewById<TextView>(R.id.tv_content)
        val ivPin = viewMapPin.findViewById<ImageView>(R.id.iv_pin)

        // The same pin layout as the pickup, with the image swapped and the destination address
        // shown; zIndex 8 against 7 draws it above the pickup pin where they overlap.
        ivPin.setImageResource(R.mipmap.pin_end)
        tvContent.text = order.destAddress
        markerOption.icon(BitmapDescriptorFactory.fromView(viewMapPin))
        markerOption.position(LatLng(order.destLat ?: 0.0, order.destLon ?: 0.0))
        markerOption.anchor(0.5f, 0.9f)
        endMarker = aMap.addMarker(markerOption)
        endMarker?.zIndex = 8f
    }

    private fun changeMapBounds() {
        // A missing coordinate falls back to 0.0, so the bounds then stretch to latitude and
        // longitude 0.
        val latLngBounds = LatLngBounds.Builder()
                .include(LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0))
                .include(LatLng(order.destLat ?: 0.0, order.destLon ?: 0.0))
                .build()
        // The padding is 100 dp turned into pixels, so on a density-3 screen the pins stay at
        // least 300 px inside the map edges.
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, requireActivity().dip(100)))
    }

    private fun changeBottomFragment() {
        // No bottom panel is added for state 9.
        if (order.state  == 9) return
        val fragment = TripBottomFragment().withArguments("data" to order)
        fragment.userVisibleHint = true
        // Replacing under the tag "bottom" keeps one panel in the container, and
        // commitAllowingStateLoss avoids an exception if state was already saved.
        childFragmentManager
                .beginTransaction()
                .replace(R.id.fl_container, fragment, "bottom")
                .commitAllowingStateLoss()
    }

    private var drawOverlay: DrivingRouteOverlay? = null

    /**
     * Node and through-point icons are hidden, so only the route line is drawn.
     */
    fun drawDriveOverlay(path: DrivePath, startPoint: LatLonPoint, endPoint: LatLonPoint) {
        val dro = DrivingRouteOverlay(context, aMap, path, startPoint, endPoint)

        dro.setNodeIconVisibility(false)
        dro.setThroughPointIconVisibility(false)
        // The new route is added before the old one is removed, and drawOverlay then points to the
        // overlay now on the map.
        dro.addToMap()
        drawOverlay?.removeFromMap()
         drawOverlay = dro
    }

    fun drawDriverLocation(latLng: LatLng) {

        log(this,"-----drawDriverLocation-->$latLng")

        mDriverMarker?.remove()

        val markerOptions = MarkerOptions()
        // The car icon is anchored at 75% of its height, and each call replaces the previous
        // driver marker so only one car is shown.
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.car_icon))
        markerOptions.position(latLng)
        markerOptions.anchor(0.5f, 0.75f)
                val marker = aMap.addMarker(markerOptions)
                mDriverMarker = marker
                marker?.isClickable = false


        // The camera follows the driver only in state 7; in every other state onLocationChanged
        // moves it to the device position.
        if (order.state == 7) {
            aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng))
        }

    }
    /**
     * For states 3 and 4, refreshUI runs only when the state actually changes; the callbacks for
     * states 5 to 8 redraw even when the state is already set.
     */
    override fun onDriverResponse(orderId: String) {
        if (order.state != 3){
            order.state = 3
            refreshUI()
        }
    }

    override fun onGoStartAddress(orderId: String) {
        if (order.state != 4){
            order.state = 4
            refreshUI()
        }
    }

    override fun onArriveStartAddress(orderId: String) {
        if (order.state != 5){
            order.state = 5
        }
        refreshUI()
    }

    override fun orderCanceled(orderId: String, code: Int) {

    }

    override fun passengerInCar(orderId: String) {
        if (order.state != 6){
            order.state = 6
        }
        refreshUI()
    }

    override fun startTrip(orderId: String) {
        if (order.state != 7){
            order.state = 7
        }
        refreshUI()
    }

    override fun finishTrip(orderId: String) {
        if (order.state != 8){
            order.state = 8
        }
        refreshUI()
    }

    private fun alarmCall() {
        startActivity(Intent(requireContext(), AlarmCallActivity::class.java)
                .putExtra("Mode", 2)
                .putExtra("OrderId", order.orderId ?: ""))
    }

    override fun onPause() {
        super.onPause()
        mMapView.onPause()
    }

    override fun onDestroyView() {
        // Unregistering before the map is destroyed stops location or trip callbacks from reaching
        // a destroyed map view.
        if (activity?.application is CApplication){
            (activity?.application as CApplication).removeTripListener(this)
            (activity?.application as CApplication).removeLocationListener(this)
        }
        mMapView.onDestroy()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters again here, which also covers the fragment being destroyed after its view.
        if (activity?.application is CApplication){
            (activity?.application as CApplication).removeTripListener(this)
            (activity?.application as CApplication).removeLocationListener(this)
        }

    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mMapView.onSaveInstanceState(outState)
    }

    override fun onLocationChanged(location: AMapLocation?) {
        // In state 7 the camera follows the driver marker instead, so device positions are
        // ignored.
        if (order.state != 7){
            // A null or failed location leaves the camera where it is.
            if (location == null || location.errorCode != 0) return
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(LatLng(location.latitude, location.longitude)))
        }
    }

}
