/*
 * Shows a special-car trip on an AMap map: pickup and destination pins, an optional driving route
 * and a driver car marker, with the camera placed according to the order's numeric state. The
 * order comes from the "data" argument, and the fragment registers with CApplication for trip and
 * location callbacks on first visibility. Each trip callback writes a new state into that order
 * and calls refreshUI, which redraws the pins and moves the camera. The MapView lifecycle is
 * forwarded from the fragment's callbacks. The saved Bundle from onCreate is handed to
 * mMapView.onCreate only when the fragment first becomes visible.
 */
package com.lantenex.jxyc.ui.special_car.fragments

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.log
import cn.map.amaplib.overlay.DrivingRouteOverlay

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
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

import org.jetbrains.anko.support.v4.dip
import org.jetbrains.anko.support.v4.toast
import org.jetbrains.anko.support.v4.withArguments

class SPTripDetailFragment : BaseFragment(), TripListener, AMapLocationListener {

    /**
     * A missing "data" argument makes the first access throw, since the cast to non-null Order
     * rejects null.
     */
    private val order: Order by lazy {
        arguments?.getSerializable("data") as Order
    }

    /**
     * First read happens in onFirstVisibleToUser after mMapView.onCreate, so nothing may touch
     * aMap earlier.
     */
    private val aMap: AMap by lazy {
        mMapView.map
    }

    /**
     * Each marker reference is kept so the next draw can remove the old one first, leaving at most
     * one of each kind on the map.
     */
    private var startMarker: Marker? = null

    private var endMarker: Marker? = null

    private var mDriverMarker: Marker? = null

    /**
     * Replaced by drawDriveOverlay and cleared when the state becomes 6.
     */
    private var drivingRouteOverlay: DrivingRouteOverlay? = null

    private var bundle: Bundle? = null

    override fun contentViewId() = R.layout.fragment_trip_detail

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stored rather than used here because the map view is created later, in
        // onFirstVisibleToUser.
        bundle = savedInstanceState
    }

    override fun onFirstVisibleToUser() {
        mMapView.onCreate(bundle)
        (activity?.application as? CApplication)?.let {
            it.addLocationListener(this)
            it.addTripListener(this)
            // In state 2 no location updates are started, and onTapLocate frames the pins instead
            // of locating.
            if (order.state != 2) {
                it.startLocation()
            }
        }
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        aMap.uiSettings.setZoomInByScreenCenter(true)
        aMap.uiSettings.setGestureScaleByMapCenter(true) // 以地图中心点缩放
        // Starts from the application's last known coordinates at zoom 15; refreshUI may then move
        // the camera elsewhere.
        val latLng = LatLng(CApplication.lat, CApplication.lng)
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15F))
        refreshUI()
        changeBottomFragment()
    }

    fun onTapLocate() {
        if (order.state != 2) {
            bind(
                RxPermissions(activity!!).request(Manifest.permission.ACCESS_FINE_LOCATION).subscribe {
                    // Location starts only if both the runtime request and checkPermissionByOps
                    // succeed; otherwise a toast asks for the permission.
                    if (it && context?.checkPermissionByOps(Manifest.permission.ACCESS_FINE_LOCATION) == true) {
                        (activity?.application as? CApplication)?.startLocation()
                    } else {
                        toast("请先开启定位权限")
                    }
                }, this
            )
        } else {
            changeMapBounds()
        }
    }


    /**
     * Redraws markers and moves the camera according to the current order state.
     */
    private fun refreshUI() {
        // The driver marker is dropped on every refresh and reappears only on the next
        // drawDriverLocation call.
        mDriverMarker?.remove()
        // States without a branch, such as 8 set by finishTrip, leave pins and camera as they were
        // apart from the driver marker removal.
        when (order.state) {
            7 -> {
                drawEndMarker()
                startMarker?.remove()
            }
            // The bounds still include the pickup point even though its pin is removed just after.
            6 -> {
                drivingRouteOverlay?.removeFromMap()
                drivingRouteOverlay = null

                drawEndMarker()
                changeMapBounds()
                startMarker?.remove()
            }
            // States 3, 4 and 5 behave the same: pickup pin, camera centred on pickup at the
            // current zoom, destination pin removed. Missing coordinates fall back to 0.0.
            5 -> {
                drawStartMarker()
                aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0)))
                endMarker?.remove()
            }
            4 -> {
                drawStartMarker()
                aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0)))
                endMarker?.remove()
            }
            3 -> {
                drawStartMarker()
                aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0)))
                endMarker?.remove()
            }
            2 -> {
                drawStartMarker()
                drawEndMarker()
                changeMapBounds()
            }
            // Like state 2, these show both pins and frame them.
            20, 21, 22 -> {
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
        startMarker?.remove()
        val markerOptions = MarkerOptions()
        // The pin layout is rendered to a bitmap by fromView, so the address text is fixed at draw
        // time and changing it needs a redraw.
        val view = layoutInflater.inflate(R.layout.view_map_pin, null)
        val pin = view.findViewById<TextView>(R.id.tv_content)
        pin.text = order.depAddress
        markerOptions.icon(BitmapDescriptorFactory.fromView(view))
        markerOptions.position(LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0))
        // Anchor 0.5, 0.9 places the coordinate near the bottom centre of the pin image.
        markerOptions.anchor(0.5F, 0.9F)
        startMarker = aMap.addMarker(markerOptions)
        startMarker?.zIndex = 7F
    }

    private fun drawEndMarker() {
        endMarker?.remove()
        val markerOptions = MarkerOptions()
        val endView = layoutInflater.inflate(R.layout.view_map_pin, null)
        val pin = endView.findViewById<TextView>(R.id.tv_content)
        // Same layout as the start pin, with the image swapped to pin_end.
        val img = endView.findViewById<ImageView>(R.id.iv_marker)
        img.setImageResource(R.mipmap.pin_end)
        pin.text = order.destAddress
        markerOptions.icon(BitmapDescriptorFactory.fromView(endView))
        markerOptions.position(LatLng(order.destLat ?: 0.0, order.destLon ?: 0.0))
        markerOptions.anchor(0.5F, 0.9F)
        endMarker = aMap.addMarker(markerOptions)
        // zIndex 8 against the start pin's 7 keeps the destination pin on top where they overlap.
        endMarker?.zIndex = 8F
    }

    /**
     *  需判断起终位置lat, Lng
     */
    private fun changeMapBounds() {
        // Example: pickup (30.0, 120.0) and destination (30.1, 120.2) give a box from (30.0,
        // 120.0) to (30.1, 120.2), shown with 100 dp padding. A null coordinate becomes 0.0 and
        // stretches the box toward (0, 0).
        val latLngBounds = LatLngBounds.Builder().apply {
            include(LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0))
            include(LatLng(order.destLat ?: 0.0, order.destLon ?: 0.0))
        }.build()
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, dip(100)))
    }

    private fun changeBottomFragment() {
        // State 9 gets no bottom panel; any other state replaces the body container with a panel
        // tagged "bottom".
        if (order.state != 9) {
            val bottomFragment = SPTripBottomFragment().withArguments("data" to order)
            bottomFragment.userVisibleHint = true
            val transaction = childFragmentManager.beginTransaction()
            // commitAllowingStateLoss lets the replace go through even after the state has been
            // saved.
            transaction.replace(R.id.body, bottomFragment, "bottom").commitAllowingStateLoss()
        }
    }
    
    fun drawDriveOverlay(path: DrivePath, startPoint: LatLonPoint, endPoint: LatLonPoint) {
        val overlay = DrivingRouteOverlay(context, aMap, path, startPoint, endPoint)
        overlay.setNodeIconVisibility(false)
        overlay.setThroughPointIconVisibility(false)
        // The new route is added before the old one is removed, so a route stays on the map during
        // the swap.
        overlay.addToMap()
        drivingRouteOverlay?.removeFromMap()
        drivingRouteOverlay = overlay
    }
        
    fun drawDriverLocation(latLng: LatLng) {
        log("-----drawDriverLocation-->$latLng")
        mDriverMarker?.remove()
        val markerOptions = MarkerOptions()
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.car_icon))
        markerOptions.position(latLng)
        // The car icon is not clickable, and the camera follows it only in state 7 while the trip
        // is under way.
        markerOptions.anchor(0.5F, 0.75F)
        mDriverMarker = aMap.addMarker(markerOptions)
        mDriverMarker?.isClickable = false
        if (order.state == 7) {
            aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng))
        }
    }

    /**
     * orderId is ignored; the held order is assumed. Here refresh runs only when the state
     * changes.
     */
    override fun onDriverResponse(orderId: String) {
        if (order.state != 3) {
            order.state = 3
            refreshUI()
        }
    }

    override fun onGoStartAddress(orderId: String) {
        if (order.state != 4) {
            order.state = 4
            refreshUI()
        }
    }

    /**
     * From this callback on, refreshUI runs even when the state was already set.
     */
    override fun onArriveStartAddress(orderId: String) {
        if (order.state != 5) {
            order.state = 5
        }
        refreshUI()
    }

    override fun passengerInCar(orderId: String) {
        if (order.state != 6) {
            order.state = 6
        }
        refreshUI()
    }

    override fun startTrip(orderId: String) {
        if (order.state != 7) {
            order.state = 7
        }
        refreshUI()
    }

    /**
     * Cancellation leaves the map and order state unchanged.
     */
    override fun orderCanceled(orderId: String, code: Int) {}

    override fun finishTrip(orderId: String) {
        if (order.state != 8) {
            order.state = 8
        }
        refreshUI()
    }

    private fun alarmCall() {
        // Mode 4 and the order id are passed to AlarmCallActivity, with an empty id when the order
        // has none.
        startActivity(Intent(requireContext(), AlarmCallActivity::class.java).putExtra("Mode", 4).putExtra("OrderId", order.orderId ?: ""))
    }

    override fun onPause() {
        super.onPause()
        mMapView.onPause()
    }

    override fun onDestroyView() {
        (activity?.application as? CApplication)?.let {
            // Unregistering before mMapView.onDestroy keeps trip and location callbacks from
            // reaching a destroyed map.
            it.removeTripListener(this)
            it.removeLocationListener(this)
        }
        mMapView.onDestroy()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (activity?.application is CApplication) {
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
        // Lets the map view store its own state in the same Bundle that onCreate later keeps for
        // mMapView.onCreate.
        mMapView.onSaveInstanceState(outState)
    }

    override fun onLocationChanged(location: AMapLocation?) {
        // In state 7 the camera follows the driver marker instead, so the device location is
        // ignored.
        if (order.state != 7) {
            // changeLatLng keeps the current zoom. A null or failed location leaves the camera
            // where it is.
            if (location == null || location.errorCode != 0) return
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(LatLng(location.latitude, location.longitude)))
        }
    }
}
