/*
 * Shows a special-line order on an AMap map and keeps the pins, camera and car marker in step with
 * the order's state as trip and location events arrive. Map setup waits until the fragment is
 * first shown. At that point it registers with the application for trip and location callbacks,
 * places the camera, draws the pins for the current state and installs a bottom fragment built
 * from the same order. Each TripListener callback writes a new state into the order and redraws
 * through refreshUI, while drawDriverLocation and drawDriveOverlay let outside code add the car
 * and the route. The map view receives the fragment's lifecycle calls, and both listeners are
 * dropped when the view is destroyed.
 */
package com.lantenex.jxyc.ui.special_line.fragments

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.kt.baselib.fragment.BaseFragment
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
import kotlinx.android.synthetic.main.fragment_trip_detail.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.withArguments

class SLTripDetailFragment : BaseFragment(), TripListener, AMapLocationListener {

    /**
     * Resolved on first use, which happens after mMapView.onCreate in onFirstVisibleToUser, so the
     * view must already exist by then.
     */
    private val aMap: AMap by lazy {
        mMapView.map
    }

    /**
     * The arguments must hold an Order under "data", because a missing value makes the non-null
     * cast throw on first access. The state callbacks below change this same object in place.
     */
    private val order: Order by lazy {
        arguments?.getSerializable("data") as Order
    }

    /**
     * Holds the saved state from onCreate because the map view is only created later, in
     * onFirstVisibleToUser.
     */
    private var bundle: Bundle? = null

    private var startMarker: Marker? = null

    private var mDriverMarker: Marker? = null

    private var endMarker: Marker? = null

    /**
     * Animates the car marker between its last two positions and is stopped before each new fix is
     * drawn.
     */
    private var smoothMarker: MovingPointOverlay? = null

    /**
     * Only the latest route overlay is kept, so that it can be removed when the next route is
     * drawn.
     */
    private var drivingRouteOverlay: DrivingRouteOverlay? = null

    override fun contentViewId(): Int {
        return R.layout.fragment_trip_detail
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = savedInstanceState
    }

    override fun onFirstVisibleToUser() {

        // This must run before the first aMap access, since that access resolves the lazy map from
        // this view.
        mMapView.onCreate(bundle)

        (activity?.application as? CApplication)?.let {
            it.addLocationListener(this)
            it.addTripListener(this)
            // Location updates start for every state except 2.
            if (order.state != 2) {
                it.startLocation()
            }
        }

        aMap.uiSettings.isZoomControlsEnabled = false //缩放删除
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        aMap.uiSettings.setZoomInByScreenCenter(true)
        aMap.uiSettings.setGestureScaleByMapCenter(true) //手势相关


        // The camera starts at the application's stored coordinates at zoom 15, and refreshUI may
        // then move or animate it for the current state.
        aMap.moveCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(
                    CApplication.lat, CApplication.lng
                ), 15f
            )
        )

        refreshUI()

        changeBottomFragment()
    }

    private fun refreshUI() {

        // Every redraw drops the car marker, which reappears only on the next drawDriverLocation
        // call.
        mDriverMarker?.remove()

        // State 2 and 6 fit both points on screen; 3 to 5 center on the departure pin; 7 leaves
        // the camera to the driver position. 8 and any other value only clear the car marker.
        // From state 6 on, the start pin is removed.
        when {
            order.state == 2 -> {
                drawStartMarker()
                drawEndMarker()
                changeMapBounds()
            }
            order.state == 3 -> {
                drawStartMarker()
                aMap.moveCamera(
                    CameraUpdateFactory.newLatLng(
                        LatLng(
                            order.depLat ?: 0.0,
                            order.depLon ?: 0.0
                        )
                    )
                )
                endMarker?.remove()
            }
            order.state == 4 -> {
                drawStartMarker()
                aMap.moveCamera(
                    CameraUpdateFactory.newLatLng(
                        LatLng(
                            order.depLat ?: 0.0,
                            order.depLon ?: 0.0
                        )
                    )
                )

                endMarker?.remove()
            }
            order.state == 5 -> {
                drawStartMarker()
                aMap.moveCamera(
                    CameraUpdateFactory.newLatLng(
                        LatLng(
                            order.depLat ?: 0.0,
                            order.depLon ?: 0.0
                        )
                    )
                )

                endMarker?.remove()
            }
            order.state == 6 -> {
                drawEndMarker()
                changeMapBounds()
                startMarker?.remove()
            }
            order.state == 7 -> {
                drawEndMarker()
                startMarker?.remove()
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
        // Any earlier start pin is removed first, so repeated redraws leave a single pin.
        startMarker?.remove()
        val option = MarkerOptions()
        val markerView: View =
            layoutInflater.inflate(R.layout.view_map_pin, null)
        val tv_content = markerView.findViewById(R.id.tv_content) as TextView
        tv_content.text = order.depAddress
        // fromView renders the inflated pin layout, address label included, into a bitmap icon,
        // and missing coordinates fall back to 0.0.
        option.icon(BitmapDescriptorFactory.fromView(markerView))
        option.position(LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0))
        // An anchor of 0.5/0.5 centres the icon on the coordinate rather than hanging it from its
        // bottom edge.
        option.anchor(0.5f, 0.5f)
        startMarker = aMap.addMarker(option)
    }

    private fun drawEndMarker() {
        endMarker?.remove()
        val option = MarkerOptions()
        val markerView: View =
            layoutInflater.inflate(R.layout.view_map_pin, null)
        val tv_content = markerView.findViewById(R.id.tv_content) as TextView
        val ivPin = markerView.findViewById<ImageView>(R.id.ivPin)
        // This uses the same layout as the start pin, with only the image swapped for the end pin.
        ivPin.setImageResource(R.mipmap.pin_end)
        tv_content.text = order.destAddress
        option.icon(BitmapDescriptorFactory.fromView(markerView))
        option.position(LatLng(order.destLat ?: 0.0, order.destLon ?: 0.0))
        option.anchor(0.5f, 0.5f)
        endMarker = aMap.addMarker(option)
    }

    private fun changeMapBounds() {
        val boundsBuilder = LatLngBounds.Builder()
        boundsBuilder.include(LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0))
        boundsBuilder.include(LatLng(order.destLat ?: 0.0, order.destLon ?: 0.0))
        val bounds = boundsBuilder.build()
        // A padding of 100dp keeps both pins away from the screen edges. If a coordinate is
        // missing, its 0.0 fallback is included in the bounds and widens the view.
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, requireActivity().dip(100)))
    }

    private fun changeBottomFragment() {

        val bottomFragment = SLTripBottomFragment().withArguments(
            "data" to order
        )

        bottomFragment.userVisibleHint = true

        // Replacing under the tag "bottom" keeps one bottom fragment in flBottom.
        // commitAllowingStateLoss lets the commit go ahead even after the state has been saved.
        childFragmentManager?.beginTransaction()
            ?.replace(R.id.flBottom, bottomFragment, "bottom")
            ?.commitAllowingStateLoss()
    }

    fun drawDriveOverlay(path: DrivePath, startPoint: LatLonPoint, endPoint: LatLonPoint) {
        // Node and through-point icons are hidden so only the line shows. The new route is added
        // before the previous one is removed.
        val overlay = DrivingRouteOverlay(context, aMap, path, startPoint, endPoint)
        overlay.setNodeIconVisibility(false)
        overlay.setThroughPointIconVisibility(false)
        overlay.addToMap()
        drivingRouteOverlay?.removeFromMap()
        drivingRouteOverlay = overlay
    }

    fun drawDriverLocation(latLng: LatLng) {
        // Holds the previous car position, if there is one, followed by the new one. For example,
        // the first call gives a one-point list and the marker simply appears, while the next call
        // gives [old, new] and the marker glides between them.
        val latLngArray = ArrayList<LatLng>()
        mDriverMarker?.let {
            latLngArray.add(it.position)
        }
        latLngArray.add(latLng)
        // The running animation is stopped before the marker it drives is removed.
        smoothMarker?.stopMove()
        mDriverMarker?.remove()
        val options = MarkerOptions()
        options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.car_icon))
        options.position(latLng)
        options.anchor(0.5f, 0.5f)
        mDriverMarker = aMap.addMarker(options)
        mDriverMarker?.setClickable(false)

        // Only in state 7 does the camera follow the car. In the other states, onLocationChanged
        // moves it with the device instead.
        if (order.state == 7)
            aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng))

        if (latLngArray.size > 1) {
            smoothMarker = MovingPointOverlay(aMap, mDriverMarker)
            smoothMarker?.setPoints(latLngArray)
            // Each hop takes 2 seconds, since setTotalDuration in AMap is given in seconds.
            smoothMarker?.setTotalDuration(2)
            smoothMarker?.startSmoothMove()
        }
    }

    /***
     *司机接单
     */
    override fun onDriverResponse(orderId: String) {
        // Each of these callbacks ignores a repeat of the current state, so duplicate events cause
        // no redraw, and otherwise it writes the new state into the order before redrawing.
        if (order.state != 3) {
            order.state = 3
            refreshUI()
        }
    }

    /**
     * 司机上车
     */
    override fun onGoStartAddress(orderId: String) {
        if (order.state != 4) {
            order.state = 4
            refreshUI()
        }
    }

    /**
     * 司机到达预定地点
     */
    override fun onArriveStartAddress(orderId: String) {
        if (order.state != 5) {
            order.state = 5
            refreshUI()
        }
    }

    /**
     * 客人上车，行程开始
     */
    override fun passengerInCar(orderId: String) {
        // From state 6 on, refreshUI works toward the destination: it draws the end pin and clears
        // the start pin.
        if (order.state != 6) {
            order.state = 6
            refreshUI()
        }
    }

    /**
     * 客人行程正式开始
     */
    override fun startTrip(orderId: String) {
        // Besides the redraw, state 7 makes drawDriverLocation move the camera and stops
        // onLocationChanged from doing so.
        if (order.state != 7) {
            order.state = 7
            refreshUI()
        }
    }

    /**
     * 订单完成
     */
    override fun finishTrip(orderId: String) {
        if (order.state != 8) {
            order.state = 8
            refreshUI()
        }
    }

    /**
     * 订单取消
     */
    override fun orderCanceled(orderId: String, code: Int) {
    }

    override fun onLocationChanged(data: AMapLocation?) {
        // Outside state 7 the camera follows the device. A null or failed fix leaves it where it
        // is.
        if (data == null || data.errorCode != 0) return
        if (order.state != 7)
            aMap.moveCamera(
                CameraUpdateFactory.changeLatLng(
                    LatLng(
                        data.latitude,
                        data.longitude
                    )
                )
            )
    }

    private fun alarmCall() {
        startActivity(
            Intent(requireContext(), AlarmCallActivity::class.java)
                .putExtra("Mode", 1)
                .putExtra("OrderId", order.orderId ?: "")
        )
    }

    override fun onPause() {
        super.onPause()
        mMapView.onPause()
    }

    override fun onDestroyView() {
        (activity?.application as? CApplication)?.let {
            // Both listeners are unregistered before the map is destroyed, so that callbacks stop
            // reaching a map whose view is gone.
            it.removeTripListener(this)
            it.removeLocationListener(this)
        }
        // The map view needs each lifecycle call forwarded from the fragment, and this is its last
        // one.
        mMapView.onDestroy()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        (activity?.application as? CApplication)?.removeTripListener(this)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The map view writes its own state into the same bundle, which onCreate later stores in
        // bundle for the deferred mMapView.onCreate.
        mMapView?.onSaveInstanceState(outState)
    }
}
