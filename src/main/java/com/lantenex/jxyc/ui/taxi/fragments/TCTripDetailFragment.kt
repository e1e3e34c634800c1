/*
 * Shows a taxi order's trip on an AMap map view and keeps the map in step with the order's numeric
 * state. The first time the fragment becomes visible, it creates the map view, registers with
 * CApplication for trip and location callbacks, and puts a TCTripBottomFragment for the same order
 * in the bottom container. Each trip callback writes a new state into the shared order object and
 * calls refreshUI, which redraws the pickup and destination pins and moves the camera to suit that
 * state. Route lines and the moving car marker are drawn from outside through drawDriveOverlay and
 * drawDriverLocation.
 */
package com.lantenex.jxyc.ui.taxi.fragments

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.bind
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
import com.amap.api.maps.utils.overlay.MovingPointOverlay
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.DrivePath
import com.lantenex.jxyc.R
import com.lantenex.jxyc.application.CApplication
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.ui.AlarmCallActivity
import com.lantenex.jxyc.ui.common.listener.TripListener
import com.lantenex.jxyc.utils.checkPermissionByOps
import com.tbruyelle.rxpermissions2.RxPermissions

import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_tc_trip_detail.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.withArguments

class TCTripDetailFragment : BaseFragment(), TripListener, AMapLocationListener {

    /**
     * Read from the "data" argument on first use; the same instance goes to the bottom fragment,
     * and the trip callbacks change its state field in place.
     */
    private val order: Order by lazy {
        arguments?.getSerializable("data") as Order
    }

    override fun contentViewId(): Int = R.layout.fragment_tc_trip_detail

    /**
     * Slides the driver marker from its previous position to its new one; a new overlay is created
     * on each driver update that has a previous position.
     */
    private var smoothMarker: MovingPointOverlay? = null

    /**
     * Each marker is kept so that a redraw can remove the old one first, leaving at most one of
     * each kind on the map.
     */
    private var mDriverMarker: Marker? = null
    private var startMarker: Marker? = null
    private var endMarker: Marker? = null

    /**
     * Lazy so the map is fetched only after the view exists; it is first used in
     * onFirstVisibleToUser.
     */
    private val aMap: AMap by lazy {
        mMapView.map
    }

    /**
     * Held until onFirstVisibleToUser, because the map view is created there rather than in
     * onCreate.
     */
    private var bundle: Bundle? = null

    /**
     * Kept so that a new route can replace the old one and state 6 can clear it.
     */
    private var drivingRouteOverlay: DrivingRouteOverlay? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = savedInstanceState
    }


    override fun onFirstVisibleToUser() {
        mMapView.onCreate(bundle)
        activity?.apply {
            if (this.application != null && this.application is CApplication) {
                val ta = this.application as CApplication
                // Both listeners are removed again in onDestroyView and onDestroy.
                ta.addLocationListener(this@TCTripDetailFragment)
                ta.addTripListener(this@TCTripDetailFragment)
                // Location updates start for every state except 2, which instead frames both trip
                // ends through refreshUI.
                if (order.state == null || order.state != 2)
                    ta.startLocation()
            }
        }
        aMap.apply {
            uiSettings.isZoomControlsEnabled = false
            uiSettings.isRotateGesturesEnabled = false
            uiSettings.isTiltGesturesEnabled = false
            // Zoom gestures scale around the screen centre, so the point the camera is centred on
            // stays put.
            uiSettings.isZoomInByScreenCenter = true
            uiSettings.isGestureScaleByMapCenter = true
            // Starts at the application's stored coordinates at zoom 15; refreshUI may then move
            // the camera to suit the order state.
            moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(CApplication.lat, CApplication.lng), 15f))
        }
        refreshUI()
        changeBottomFragment()
    }


    /**
     * For any state other than 2, this requests fine location at runtime and checks it again with
     * checkPermissionByOps before restarting location; a denied request and a failed check show
     * the same toast. In state 2 it reframes the pickup and destination instead.
     */
    fun onTapLocate() {
        if (order.state == null || order.state != 2)
            RxPermissions(activity!!)
                    .request(Manifest.permission.ACCESS_FINE_LOCATION).subscribe {
                        if (it) {
                            if (context != null && context!!.checkPermissionByOps(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                activity?.apply {
                                    if (this.application != null && this.application is CApplication) {
                                        val ta = this.application as CApplication
                                        ta.startLocation()
                                    }
                                }
                            } else
                                Toast.makeText(requireActivity(), "请先开启定位权限", Toast.LENGTH_SHORT).show()
                        } else
                            Toast.makeText(requireActivity(), "请先开启定位权限", Toast.LENGTH_SHORT).show()
                    }.bind(this)
        else {
            changeMapBounds()
        }
    }

    /**
     * Always removes the driver marker first, then chooses the pins by state. States 3 and 4 show
     * only the pickup pin, centred on it. State 5 centres on the pickup but keeps any destination
     * pin. States 6 and 7 show only the destination. States 2 and 20 to 22 frame both pins. Any
     * other state, such as 8, draws nothing new.
     */
    private fun refreshUI() {
        mDriverMarker?.remove()
        when (order.state) {
            2 -> {
                drawStartMarker()
                drawEndMarker()
                changeMapBounds()
            }
            3 -> {
                drawStartMarker()
                // A missing coordinate falls back to 0.0, so the camera would centre on latitude
                // 0, longitude 0.
                aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(order.depLat
                        ?: 0.0, order.depLon ?: 0.0)))
                endMarker?.remove()
            }
            4 -> {
                drawStartMarker()
                aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(order.depLat
                        ?: 0.0, order.depLon ?: 0.0)))
                endMarker?.remove()
            }
            5 -> {
                drawStartMarker()
                aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(order.depLat
                        ?: 0.0, order.depLon ?: 0.0)))
            }
            6 -> {
                // Once the passenger is in the car, the route to the pickup is removed and only
                // the destination pin stays.
                drivingRouteOverlay?.removeFromMap()
                drivingRouteOverlay = null
                drawEndMarker()
                changeMapBounds()
                startMarker?.remove()
            }
            // State 7 does not reframe the map, because drawDriverLocation makes the camera follow
            // the car.
            7 -> {
                drawEndMarker()
                startMarker?.remove()
            }
            20, 21, 22 -> {
                drawStartMarker()
                drawEndMarker()
                changeMapBounds()
            }
            else -> {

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

    /**
     * 画上车点
     */
    private fun drawStartMarker() {
        startMarker?.remove()
        val options = MarkerOptions()
        // The pin layout is inflated on every call and turned into a bitmap, so the address is
        // fixed into the icon; a changed address needs a redraw.
        val startBitmap = layoutInflater.inflate(R.layout.view_map_pin, null)
        (startBitmap.findViewById<View>(io.rong.imkit.R.id.tv_content) as TextView).text = order.depAddress
        options.icon(BitmapDescriptorFactory.fromView(startBitmap))
        options.position(LatLng(order.depLat
                ?: 0.0, order.depLon ?: 0.0))
        // An anchor at 90% of the height puts the bottom of the pin, not its centre, on the
        // coordinate.
        options.anchor(0.5f, 0.9f)
        startMarker = aMap.addMarker(options)
        // The destination pin uses zIndex 8, so where the two pins overlap, the destination is
        // drawn on top.
        startMarker?.zIndex = 7F
    }

    /**
     * 画到达点
     */
    private fun drawEndMarker() {
        endMarker?.remove()
        val options = MarkerOptions()
        val endBitmap = layoutInflater.inflate(R.layout.view_map_pin, null)
        val tvEndInfo = (endBitmap.findViewById<View>(io.rong.imkit.R.id.tv_content) as TextView)
        (endBitmap.findViewById<View>(R.id.iv_pin) as ImageView).setImageResource(R.mipmap.pin_end)
        tvEndInfo.text = order.destAddress
        options.icon(BitmapDescriptorFactory.fromView(endBitmap))
        options.position(LatLng(order.destLat
                ?: 0.0, order.destLon ?: 0.0))
        options.anchor(0.5F, 0.9F)
        endMarker = aMap.addMarker(options)
        endMarker?.zIndex = 8F
    }

    /**
     * 变换地图边界到能覆盖到所有点位
     */
    private fun changeMapBounds() {
        // The bounds cover only the pickup and destination; a null coordinate becomes (0,0) and
        // stretches the bounds to include that point.
        val builder = LatLngBounds.Builder()
        builder.include(LatLng(order.depLat
                ?: 0.0, order.depLon ?: 0.0))
        builder.include(LatLng(order.destLat
                ?: 0.0, order.destLon ?: 0.0))
        // 100 dp is converted to pixels for the activity's screen density and used as padding,
        // keeping the pins away from the map edges.
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), requireActivity().dip(100)))
    }


    /**
     *  变更UI
     */
    private fun changeBottomFragment() {
        // A bottom fragment is added for every state except 9; replace with the tag "bottom"
        // leaves a single one in the container, and commitAllowingStateLoss lets the commit go
        // through even after state has been saved.
        if (order.state == null || order.state != 9) {
            val bottomFragment = TCTripBottomFragment().withArguments("data" to order)
            bottomFragment.userVisibleHint = true
            childFragmentManager.beginTransaction().replace(R.id.mFlBottomContainer, bottomFragment, "bottom").commitAllowingStateLoss()
        }
    }


    /**
     * 自定义线路
     */
    fun drawDriveOverlay(path: DrivePath, startPoint: LatLonPoint, endPoint: LatLonPoint) {
        // The new overlay is added before the old one is removed, so the previous route stays
        // until its replacement is on the map.
        val driveOverlay = DrivingRouteOverlay(context, aMap, path, startPoint, endPoint)
        // Node and through-point icons are hidden, leaving only the route line.
        driveOverlay.setNodeIconVisibility(false)
        driveOverlay.setThroughPointIconVisibility(false)
        driveOverlay.addToMap()
        drivingRouteOverlay?.removeFromMap()
        drivingRouteOverlay = driveOverlay
    }

    /**
     * 自定义司机车辆绘制
     */
    fun drawDriverLocation(latLng: LatLng) {
        // For example, the first call has no marker, so the list is [new] and the car appears
        // without animation. A second call builds [old position, new], and the car slides to the
        // new position over 2 seconds.
        val listPoints = ArrayList<LatLng>()
        mDriverMarker?.let {
            listPoints.add(it.position)
        }
        listPoints.add(latLng)
        // The running animation is stopped before the marker it moves is destroyed.
        smoothMarker?.stopMove()
        mDriverMarker?.destroy()
        val carOption = MarkerOptions()
        carOption.icon(BitmapDescriptorFactory.fromResource(R.mipmap.car_icon))
        carOption.position(latLng)
        carOption.anchor(0.5F, 0.5F)
        mDriverMarker = aMap.addMarker(carOption)
        mDriverMarker?.isClickable = false
        // During the trip the camera recentres on the car and keeps its zoom.
        if (order.state != null && order.state == 7) {
            aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng))
        }
        if (listPoints.size > 1) {
            smoothMarker = MovingPointOverlay(aMap, mDriverMarker)
            smoothMarker?.setPoints(listPoints)
            // The duration is given in seconds.
            smoothMarker?.totalDuration = 2
            smoothMarker?.startSmoothMove()
        }
    }

    override fun orderCanceled(orderId: String, code: Int) {

    }

    override fun onDriverResponse(orderId: String) {
        // This callback and onGoStartAddress redraw only when the state really changes, while the
        // later callbacks redraw even when it is unchanged. The orderId argument is never compared
        // with this order.
        if (order.state == null || order.state != 3) {
            order.state = 3
            refreshUI()
        }
    }

    override fun onGoStartAddress(orderId: String) {
        if (order.state == null || order.state != 4) {
            order.state = 4
            refreshUI()
        }
    }

    override fun onArriveStartAddress(orderId: String) {
        if (order.state == null || order.state != 5) {
            order.state = 5
        }
        refreshUI()
    }

    override fun passengerInCar(orderId: String) {
        if (order.state == null || order.state != 6) {
            order.state = 6
        }
        refreshUI()
    }

    override fun startTrip(orderId: String) {
        if (order.state == null || order.state != 7) {
            order.state = 7
        }
        refreshUI()
    }

    override fun finishTrip(orderId: String) {
        // refreshUI has no branch for state 8, so this only removes the driver marker.
        if (order.state == null || order.state != 8) {
            order.state = 8
        }
        refreshUI()
    }

    private fun alarmCall() {
        // Opens AlarmCallActivity in mode 3 with the order id, passing "" when the id is null.
        startActivity(Intent(requireContext(), AlarmCallActivity::class.java).putExtra("Mode", 3).putExtra("OrderId", order.orderId
                ?: ""))
    }

    override fun onPause() {
        super.onPause()
        mMapView.onPause()
    }

    override fun onDestroyView() {
        (activity?.application as? CApplication)?.let {
            it.removeTripListener(this)
            it.removeLocationListener(this)
        }
        mMapView.onDestroy()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (activity?.application is CApplication) {
            (activity?.application as CApplication).removeTripListener(this@TCTripDetailFragment)
            (activity?.application as CApplication).removeLocationListener(this@TCTripDetailFragment)
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Passes low-memory events on to the map view.
        mMapView.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The map view writes its own state into the same bundle, and onCreate later stores that
        // bundle for mMapView.onCreate.
        mMapView.onSaveInstanceState(outState)
    }

    override fun onLocationChanged(location: AMapLocation?) {
        // During the trip, state 7, the camera follows the car instead. A null or failed location
        // leaves the camera where it is.
        if (location == null || location.errorCode != 0) return
        if (order.state == null || order.state != 7) {
            // changeLatLng recentres the map without changing the zoom.
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(LatLng(location.latitude, location.longitude)))
        }
    }
}
