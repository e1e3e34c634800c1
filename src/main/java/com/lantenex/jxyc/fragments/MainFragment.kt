/*
 * Runs the home map screen of the ride-hailing flow. It centres an AMap view on the user, looks up
 * the point under a bouncing centre pin with a POI search, draws nearby driver markers, and swaps
 * the bottom child fragment as an order moves from choosing an address to confirming, waiting and
 * riding. Two fields drive most branches: currentMode picks one of four fragment families and the
 * API path prefix, and callState (from -1 when idle up to 6 during a trip) gates camera, button
 * and driver-drawing behaviour. isBackMode becomes true when a call is confirmed, and only resetUI
 * sets it back to false. Location, trip, orientation and socket callbacks arrive through listeners
 * that are registered in onFirstVisibleToUser and removed in onDestroyView or onDestroy.
 */
package com.lantenex.jxyc.fragments

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewCompat
import android.util.Log
import android.util.TypedValue
import android.view.animation.BounceInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.*
import cn.map.amaplib.overlay.DrivingRouteOverlay
import cn.velviren.netty.NettyClient
import cn.velviren.netty.OnConnectListener
import cn.velviren.netty.State

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.utils.overlay.MovingPointOverlay
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.district.DistrictResult
import com.amap.api.services.district.DistrictSearch
import com.amap.api.services.district.DistrictSearchQuery
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.amap.api.services.route.DrivePath
import com.amap.api.services.route.DriveRouteResult
import com.lantenex.jxyc.R
import com.lantenex.jxyc.application.CApplication
import com.lantenex.jxyc.dialogs.ConfirmDialog
import com.lantenex.jxyc.models.Banner
import com.lantenex.jxyc.models.CallOrderBody
import com.lantenex.jxyc.models.City
import com.lantenex.jxyc.models.NearbyDriver
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.models.UnfinishedOrder
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.HttpSubscriber
import com.lantenex.jxyc.ui.AlarmCallActivity
import com.lantenex.jxyc.ui.MainActivity
import com.lantenex.jxyc.ui.common.dialog.SelectOpenCityDialog
import com.lantenex.jxyc.ui.common.listener.DriverOrientationListener
import com.lantenex.jxyc.ui.common.listener.TripListener
import com.lantenex.jxyc.ui.express_car.fragments.ECAddressFragment
import com.lantenex.jxyc.ui.express_car.fragments.ECConfirmFragment
import com.lantenex.jxyc.ui.express_car.fragments.TripBottomFragment
import com.lantenex.jxyc.ui.express_car.fragments.TripDriverInfoFragment
import com.lantenex.jxyc.ui.special_car.fragments.SPAddressFragment
import com.lantenex.jxyc.ui.special_car.fragments.SPConfirmFragment
import com.lantenex.jxyc.ui.special_car.fragments.SPTripBottomFragment
import com.lantenex.jxyc.ui.special_car.fragments.SPTripDriverInfoFragment
import com.lantenex.jxyc.ui.special_line.fragments.SLAddressFragment
import com.lantenex.jxyc.ui.special_line.fragments.SLConfirmFragment
import com.lantenex.jxyc.ui.special_line.fragments.SLTripBottomFragment
import com.lantenex.jxyc.ui.special_line.fragments.SLTripDriverInfoFragment
import com.lantenex.jxyc.ui.special_line.models.OpenArea
import com.lantenex.jxyc.ui.taxi.fragments.TCTripBottomFragment
import com.lantenex.jxyc.ui.taxi.fragments.TCTripDriverInfoFragment
import com.lantenex.jxyc.ui.taxi.fragments.TaxiAddressFragment
import com.lantenex.jxyc.ui.taxi.fragments.TaxiConfirmFragment
import com.lantenex.jxyc.ui.user.LoginActivity
import com.lantenex.jxyc.utils.checkPermissionByOps
import com.lantenex.jxyc.utils.toRequestBody
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.mmkv.MMKV

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation

import java.util.Timer


import kotlinx.android.synthetic.main.fragment_main.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments
import org.json.JSONObject

/**
 * Implements four listener interfaces so the application object and the socket client can push
 * location fixes, order-state changes, driver positions and connection changes straight into this
 * fragment. Each registration is undone in onDestroyView (location, trip, orientation) or in
 * onDestroy (socket connect).
 */
class MainFragment : BaseFragment(), AMapLocationListener, TripListener,
        OnConnectListener, DriverOrientationListener {

    /**
     * Resolved lazily from the map view. The first access happens in onFirstVisibleToUser, after
     * mMapView.onCreate has been called.
     */
    val aMap: AMap by lazy { mMapView.map }
    /**
     * Zoom used for the initial camera, after a driver accepts, and whenever resetUI recentres the
     * map.
     */
    private val defaultZoom: Float = 18f
    /**
     * Open-service cities. While the list is empty, getPoi finds no match and marks the area as
     * not served, and onLocationChanged cannot resolve a city id.
     */
    val mCities = ArrayList<City>()
    /**
     * Kept from onCreate and passed to mMapView.onCreate later, because the map view is only
     * created when the fragment first becomes visible.
     */
    private var bundle: Bundle? = null
    /**
     * City from the latest location fix. chooseOpenCity compares the picked city with it to choose
     * between jumping to the last fix and running a district search.
     */
    private var mLocCity = ""
    val zpins = arrayListOf(R.mipmap.z0, R.mipmap.z1, R.mipmap.z2, R.mipmap.z3, R.mipmap.z4, R.mipmap.z5, R.mipmap.z6,
            R.mipmap.z7, R.mipmap.z8, R.mipmap.z9, R.mipmap.z10, R.mipmap.z11, R.mipmap.z12)
    /**
     * Current city name. getPoi overwrites it with the nearest POI's city, or with an empty string
     * when no POI is found.
     */
    var selectCity = ""
    /**
     * Current city id, set by startHandlerDrivers, the city dialog and onLocationChanged. getPoi
     * declares a local of the same name, so getPoi changes this field only through
     * startHandlerDrivers.
     */
    var selectCityId = ""
    /**
     * One-shot flag. It is set before a programmatic camera move so that onCameraChange does not
     * bounce the pin and onCameraChangeFinish skips the POI lookup; onCameraChangeFinish clears
     * it.
     */
    private var isChangeMapBySelectAddress = false
    /**
     * Read and cleared in onResume, which then recentres on the stored coordinates or restarts
     * location if they are still 0,0.
     */
    var needGoLocation = false
    /**
     * True from onConfirmCall until resetUI. While it is true, camera moves trigger no lookup, the
     * title does not open the city picker, and the message button cancels the order.
     */
    var isBackMode = false
    /**
     * resetUI shows the home tip again only when this is true. It is also the receiver of
     * toHomeTip.
     */
    var showAd = true
    var homeAd: Banner? = null

    /**
     * getPoi notifies each listener twice per lookup: first with a "..." placeholder as soon as
     * the camera stops, then with the resolved name and city id.
     */
    interface OnAddressChangeListener {
        fun onAddressChange(address: String, latLng: LatLng, cityName: String, cityId: String)
    }

    interface OnAreaChangeListener{
        fun outArea(type:Int,areaList:ArrayList<OpenArea>,latLng:LatLng,cityId:String)
    }

    /**
     * Kept private and changed only through the add and remove methods, which ignore duplicates
     * and unknown listeners.
     */
    private val cameraChangeListeners = ArrayList<OnAddressChangeListener>()

    val areaChangeListeners = ArrayList<OnAreaChangeListener>()

    /**
     * Pickup point, set by startHandlerDrivers. It is used for the start marker, the route search,
     * the destination area check and the periodic driver refresh, and resetUI sets it back to
     * null.
     */
    private var startLatLng: LatLng? = null

    /**
     * Destination point, set in onEndAddressSelected and cleared in resetUI.
     */
    private var endLatLng: LatLng? = null

    private var startName: String? = null

    private var endName: String? = null

    private var startMarker: Marker? = null

    private var endMarker: Marker? = null

    private var pinMarker: Marker? = null

    private var pinMarkerView: LinearLayout? = null

    /**
     * Mirrors driversMarkers. drawNearbyDrivers and clearDriverMarkers fill and empty both lists
     * together.
     */
    private val nearbyDrivers = ArrayList<NearbyDriver>()

    private val driversMarkers = ArrayList<Marker>()

    /**
     * Animates mDriverMarker from its previous position to the newest one. drawDriverLocation and
     * resetUI stop it.
     */
    private var smoothMarker: MovingPointOverlay? = null

    private var mDriverMarker: Marker? = null

    /**
     * Last position passed to drawDriverLocation.
     */
    private var driverLatLng: LatLng? = null

    private var mPolyline: Polyline? = null

    private var drivingRouteOverlay: DrivingRouteOverlay? = null

    /**
     * Order number from onWaitResponse; resetUI empties it.
     */
    var orderNo = ""

    /**
     * Active order id. An empty value means no order, and the share, alarm and cancel actions
     * check for that before doing anything.
     */
    var orderId = ""

    var mDriverId = ""

    /**
     * Order progress: -1 idle, 0 confirming, 1 waiting for a driver, 2 accepted, 3 driver en
     * route, 4 driver arrived, 5 passenger on board, 6 trip started.
     */
    var callState = -1

    /**
     * Service family, 0 to 3. It selects the EC, Taxi, SL or SP fragments and the ec, tc, sb or sp
     * API prefixes. Any other value falls back to the Taxi fragments but to the ec API paths.
     */
    var currentMode = 1

    var isFirst = true

    /**
     * Module tabs that doTabUpdate shows and wires. Its first entry is clicked automatically.
     */
    var tabs = ArrayList<ModuleTab>()

    /**
     * Set by finishTrip. onResume or onVisibleToUser, whichever runs first, calls resetUI once
     * more and clears the flag.
     */
    private var needRefreshUI = false

    override fun contentViewId(): Int {
        return R.layout.fragment_main
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = savedInstanceState
    }

    /**
     * One-time setup, deferred until the fragment is first visible. It registers the socket,
     * orientation and broadcast listeners, creates the map view before touching aMap, configures
     * gestures, wires every button, starts location, and fires the city, banner and service-order
     * requests.
     */
    override fun onFirstVisibleToUser() {
        NettyClient.getInstance().addOnConnectListener(this)
        (context?.applicationContext as? CApplication)?.addOrientationListener(this)
        // Unregistered only in onDestroy, so the receiver outlives view recreation. context!!
        // throws if the fragment is detached at this point.
        LocalBroadcastManager.getInstance(context!!)
                .registerReceiver(broadcastReceiver, IntentFilter(".action.refresh_cities"))
        mMapView.onCreate(bundle)
        // Placeholder city shown until a location fix or POI result replaces it.
        selectCity = getString(R.string.str_default_city)
        tv_title.text = selectCity
        tv_trip_alarm.gone()
        ViewCompat.setElevation(rl_title, requireActivity().dip(4).toFloat())
        ViewCompat.setElevation(rlTypes, requireActivity().dip(4).toFloat())
        ViewCompat.setElevation(tv_home_tip, requireActivity().dip(4).toFloat())
        ViewCompat.setElevation(tv_my_location, requireActivity().dip(4).toFloat())
        // Rotation and tilt are off and zoom stays centred, so the fixed centre pin always sits
        // over the camera target that getPoi looks up.
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        aMap.uiSettings.setZoomInByScreenCenter(true)
        aMap.uiSettings.isGestureScaleByMapCenter = true
        aMap.moveCamera(CameraUpdateFactory.zoomTo(defaultZoom))
        tv_home_me.setOnClickListener(MainFragmentLeftClickListener(this))
        // Requires login first. While in back mode the same button carries the cancel label set in
        // onWaitResponse and cancels the order; otherwise it opens the IM conversation list.
        tv_home_msg.setOnClickListener {
            checkLogin {
                isMainAct {
                    if (isBackMode) {
                        cancelOrder()
                    } else {
                        RongIM.getInstance().startConversationList(context)
                    }
                }
            }
        }
        tv_title.setOnClickListener {
            if (!isBackMode) {
                // The arrow points up while the picker is open; the dialog listener restores the
                // dropdown icon.
                tv_title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_arrow_up, 0)
                chooseOpenCity()
            }
        }
        tv_home_tip.setOnClickListener {
            if (!isBackMode) {
                checkLogin {
                    showAd.toHomeTip(homeAd, currentMode, context)
                }
            }
        }
        // onCameraChange fires continuously while the map moves and only bounces the pin.
        // onCameraChangeFinish fires once the camera settles and runs the POI lookup for the new
        // centre.
        aMap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChangeFinish(position: CameraPosition?) {
                if (isBackMode) {
                    return
                }
                if (isChangeMapBySelectAddress) {
                    isChangeMapBySelectAddress = false
                    return
                }
                Log.d("MainMap", "On Camera Changed")
                position?.target?.let {
                    getPoi(it)
                }
            }

            override fun onCameraChange(position: CameraPosition?) {
                if (isBackMode) {
                    return
                }
                if (isChangeMapBySelectAddress) {
                    return
                }
                position?.target?.also {
                    drawPin(it)
                }
            }
        })

        tv_my_location.setOnClickListener {
            if (isBackMode) {
                // While confirming or waiting (callState 0 or 1), the button refits the view to
                // both endpoints; in every other state it requests a fresh location fix.
                when (callState) {
                    0, 1 -> {
                        changeMapBounds(startLatLng, endLatLng)
                    }
                    else -> requestLocation()
                }
            } else {
                requestLocation()
            }
        }
        tv_trip_alarm.setOnClickListener {
            alarmCall()
        }
        tv_trip_share.setOnClickListener {
            if (orderId.isEmpty()) {
                return@setOnClickListener
            }
            // Passes type 2; the unfinished-order button passes 1, and the other callers use the
            // default 0. orderDetailResponse receives the value.
            orderId.getOrderDetail(currentMode, 2)
        }
        (activity?.application as? CApplication)?.apply {
            // onLocationChanged stops location after the fix it handles, so this start produces a
            // single recentre.
            addLocationListener(this@MainFragment)
            startLocation()
        }
        tv_unfinish_order.setOnClickListener {
            // Does nothing until a service-order response has stored an order. A null id becomes
            // "" and a null type becomes 0, which selects the ec endpoint.
            unfinishedOrder?.run {
                showDialog("获取订单详情中...",false)
                (id ?: "").getOrderDetail(type ?: 0, 1)
            }
        }
        getOpenCity()
        getTopAd()
        getServiceOrder()
    }

    /**
     * Both the runtime grant and the app-ops check must pass before location restarts. If either
     * fails, only a toast is shown.
     */
    private fun requestLocation() {
        RxPermissions(activity!!).request(Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe({ granted ->
                    if (granted && context?.checkPermissionByOps(Manifest.permission.ACCESS_FINE_LOCATION) == true) {
                        (activity?.application as? CApplication)?.startLocation()
                    } else {
                        // 未授予定位权限处理
                        Toast.makeText(requireActivity(), "请先开启定位权限", Toast.LENGTH_SHORT).show()
                    }
                }).bind(this)
    }

    var unfinishedOrder: UnfinishedOrder? = null
    /**
     * Clears unfinishedOrder before each request, so the banner acts on the newest response only.
     * When no user id is stored, it hides the banner and sends nothing.
     */
    private fun getServiceOrder() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) {
            tv_unfinish_order.gone()
            return
        }
        Log.d("MainMap", "获取服务中的订单!")
        unfinishedOrder = null
        Api.get()
                .post("home/getServiceOrderList", mapOf("userId" to userId).toRequestBody())
                .defaultScheduler()
                .subscribe(this.serviceOrderResponse(false, this))
    }

    private fun getTopAd() {
        Api.get().get("home/bannerAdsList").defaultScheduler().subscribe(this.topAdResponse(true, this))
    }

    private fun getOpenCity() {
        Api.get().get("common/cityList").defaultScheduler().subscribe(this.getOpenCityResponse(true, this))
    }

    /**
     * Without a stored user id, starts login with request code 41 and drops next; the user has to
     * repeat the action after logging in. onActivityResult handles code 41.
     */
    fun checkLogin(next: () -> Unit) {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) {
            startActivityForResult<LoginActivity>(41)
        } else {
            next()
        }
    }


    private fun changeMapSpaceView(type: Int = 0) {
    }

    fun changeFragment(type: Int, bundle: Bundle? = null) {
        // type 0 gives the address picker, 1 the confirm screen, 2 the waiting driver-info screen,
        // and anything else the trip bottom panel, each chosen by currentMode. Example: type 1
        // with currentMode 2 gives SLConfirmFragment.
        val bottomFragment: Fragment = when (type) {
            0 -> {
                //目的地选择
                when (currentMode) {
                    0 -> ECAddressFragment()
                    1 -> TaxiAddressFragment()
                    2 -> SLAddressFragment()
                    3 -> SPAddressFragment()
                    else -> TaxiAddressFragment()
                }
            }
            1 -> {
                //发起呼叫
                when (currentMode) {
                    0 -> ECConfirmFragment()
                    1 -> TaxiConfirmFragment()
                    2 -> SLConfirmFragment()
                    3 -> SPConfirmFragment()
                    else -> TaxiConfirmFragment()
                }
            }
            2 -> {
                //等待应答
                when (currentMode) {
                    0 -> TripDriverInfoFragment()
                    1 -> TCTripDriverInfoFragment()
                    2 -> SLTripDriverInfoFragment()
                    3 -> SPTripDriverInfoFragment()
                    else -> TCTripDriverInfoFragment()
                }
            }
            else -> {
                when (currentMode) {
                    0 -> TripBottomFragment()
                    1 -> TCTripBottomFragment()
                    2 -> SLTripBottomFragment()
                    3 -> SPTripBottomFragment()
                    else -> TCTripBottomFragment()
                }
            }
        }
        bottomFragment.apply {
            if (bundle != null) {
                arguments = bundle
            }
            userVisibleHint = true
        }.let {
            // Replaces whatever holds the "bottom" tag in fl_bottom. commitAllowingStateLoss lets
            // this run even after the state was saved, in which case the change is not part of the
            // restored state.
            childFragmentManager.beginTransaction()
                    .replace(R.id.fl_bottom, it, "bottom")
                    .commitAllowingStateLoss()
        }

    }

    private fun drawPin(latLng: LatLng) {
        // The pin is a fixed view at the map centre, so only its visibility and bounce change;
        // latLng is not read.
        center_pin.visible()
        bounceAnimation.start()
    }

    /**
     * Each frame moves the pin by animatedValue × 5 pixels (0 to 5) up from its laid-out position,
     * over 375 ms with a bounce.
     */
    private val bounceAnimation by lazy {
        // Built once on first use, after center_pin exists, and restarted on each drawPin call.
        ValueAnimator.ofFloat(0.0f, 1.0f)
                .run {
                    interpolator = BounceInterpolator()
                    addUpdateListener {
                        val value = it.animatedValue as Float
                        // Example: an animatedValue of 0.62 gives -(3.1).toInt() = -3 px. The pin
                        // moves in whole-pixel steps of 0 to 5.
                        center_pin.translationY = -(value * 5).toInt().toFloat()
                    }
                    duration = 375
                    this
                }
    }

    /**
     * Holds the lookup in flight, so a newer camera stop disposes the older request before its
     * result can overwrite the address.
     */
    private var searchDis: DisposableSubscriber<PoiResult>? = null

    /**
     * Notifies listeners with a placeholder, searches POIs of the listed type codes within 1000 m
     * of the point (up to 10 results), takes the nearest as the address, matches its city against
     * mCities, and then enables or disables the bottom panel and notifies listeners again.
     */
    fun getPoi(latLng: LatLng) {
        if (searchDis != null && !searchDis!!.isDisposed) {
            searchDis?.dispose()
        }
        cameraChangeListeners.toList().forEach {
            it.onAddressChange("...", latLng, selectCity, selectCityId)
        }
        // Limited to selectCity, which may be empty after a previous lookup that found nothing.
        val query = PoiSearch.Query("", "150000|120000|100000|070000|060000|050000|010000", selectCity).apply {
            pageSize = 10
        }
        val search = PoiSearch(context, query).apply {
            bound = PoiSearch.SearchBound(LatLonPoint(latLng.latitude, latLng.longitude), 1000)
        }
        searchDis = object : DisposableSubscriber<PoiResult>() {
            override fun onComplete() {

            }

            override fun onNext(t: PoiResult?) {
                // Reset first, so an empty or failed result leaves no city and therefore no match
                // below.
                selectCity = ""
                var poi = if (t?.pois.isNullOrEmpty()) {
                    "未知位置"
                } else {
                    t!!.pois.let {
                        if (it.size > 1) {
                            // Sorted in place by distance, so index 0 is the nearest POI and
                            // supplies both the title and the city.
                            it.sortBy { item -> item.distance }
                        }
                        val title = it[0].title
                        selectCity = it[0].cityName
                        title
                    }
                }
                var selectCityId = ""
                // 筛选后的城市列表
                val cities = mCities.filter {
                    val cityName = it.city ?: ""
                    return@filter cityName.isNotEmpty() && selectCity.isNotEmpty()
                            && (cityName.contains(selectCity) || selectCity.contains(cityName))
                }
                // With no served city, the title is cleared, listeners get the fallback prompt,
                // and no driver refresh or area check runs.
                if (cities.isEmpty()) {
                    tv_title.text = ""
                    poi = "请设置出发地点"
                } else {
                    if (selectCity.isNotEmpty()) {
                        tv_title.text = selectCity
                    }
                    startName = poi
                    // A null id on the matched city leaves the id empty.
                    selectCityId = cities[0].id ?: selectCityId
                    latLng.startHandlerDrivers(selectCityId)
                    // Only mode 2 checks the pickup area, with an empty follow-up action.
                    if (currentMode == 2) {
                        checkArea(0, selectCityId, latLng) {}
                    }
                }
                Log.d("MainMap", "Get Poi is valid = ${cities.isNotEmpty()}")
                onCityChanged(cities.isNotEmpty())
                // This pass walks the live list, while the placeholder pass walked a copy.
                cameraChangeListeners.forEach {
                    it.onAddressChange(poi, latLng, selectCity, selectCityId)
                }
            }

            override fun onError(t: Throwable?) {
                t?.printStackTrace()
                // Errors are handled as an empty result, so listeners always get the second
                // callback.
                onNext(null)
            }
        }
        // searchPOI is the synchronous SDK call. It runs inside flatMap after ioScheduler, so it
        // executes on that scheduler rather than on the calling thread, and its exceptions reach
        // onError.
        Flowable.just(query).ioScheduler().flatMap {
            Flowable.just(search.searchPOI())
        }.defaultScheduler().subscribe(searchDis!!)
        searchDis?.bind(this)
    }

    /**
     * The endpoint prefix follows currentMode. Only the point's latitude and longitude are sent,
     * and nearbyDriversResponse handles the reply.
     */
    private fun getNearbyDrivers(latLng: LatLng, cityId: String) {
        Log.d("MainMap", "GetNearbyDrivers")
        val api = when (currentMode) {
            1 -> "tc/userOrder/nearDrivers"
            2 -> "sb/userOrder/nearDrivers"
            3 -> "sp/userOrder/nearDrivers"
            else -> "ec/userOrder/nearDrivers"
        }
        Api.get().get(api, mapOf("lat" to latLng.latitude.toString(), "lon" to latLng.longitude.toString()))
                .defaultScheduler().subscribe(this.nearbyDriversResponse(true, this))
    }

    /**
     * Records the pickup point and city, restarts the one-minute refresh so it comes a full minute
     * after this move, and fetches drivers right away.
     */
    private fun LatLng.startHandlerDrivers(cityId: String) {
        selectCityId = cityId
        startLatLng = this
        mHandler.removeCallbacks(runnable)
        mHandler.postDelayed(runnable, delayMillis)
        getNearbyDrivers(this, cityId)
    }

    private val mHandler = Handler()
    /**
     * 60,000 ms between periodic driver refreshes.
     */
    private val delayMillis = 1000 * 60L

    /**
     * Reschedules itself every time, even when startLatLng is null and nothing is fetched. Only
     * onDestroy removes it; startHandlerDrivers re-posts it.
     */
    private val runnable = object : Runnable {
        override fun run() {
            startLatLng?.let {
                Log.d("MainMap", "runnable获取附近司机----")
                getNearbyDrivers(it, selectCityId)
            }
            mHandler.postDelayed(this, delayMillis)
        }
    }

    /**
     * Any previous timer is cancelled first so only one runs. An empty "data" clears the driver
     * markers. json.getString throws JSONException if "data" is absent. The timer sends the ids
     * over the socket every 3000 ms, starting immediately.
     */
    fun sendDriversDearing(json: JSONObject) {
        mTimer?.cancel()
        json.getString("data").run {
            if (isNullOrEmpty()) {
                drawNearbyDrivers(arrayListOf())
            } else {
                mTimer = Timer().apply { scheduleAtFixedRate(DriversDearingTask(json), 0L, 3000L) }
            }
        }
    }

    /**
     * Repeating socket timer, replaced in sendDriversDearing and cancelled in onDestroy.
     */
    private var mTimer: Timer? = null

    /**
     * Copies into an ArrayList because drawNearbyDrivers takes one. The callback comes from the
     * orientation listener registered in onFirstVisibleToUser.
     */
    override fun onDriverOrientations(drivers: MutableList<NearbyDriver>) {
        val list = ArrayList<NearbyDriver>()
        list.addAll(drivers)
        drawNearbyDrivers(list)
    }

    /**
     * Does nothing once a driver has accepted (callState 2 or higher). Otherwise it wipes and
     * redraws every marker. Mode 1 uses its own icon, null coordinates become 0,0, and a null or
     * negative bearing becomes 0.
     */
    private fun drawNearbyDrivers(drivers: ArrayList<NearbyDriver>) {
        Log.d("MainMap", "DrawNearbyDrivers")
        if (callState >= 2) {
            return
        }
        clearDriverMarkers()
        drivers.forEach {
            val marker = aMap.addMarker(MarkerOptions().apply {
                if (currentMode != 1) {
                    icon(BitmapDescriptorFactory.fromResource(R.mipmap.car_icon))
                } else {
                    Log.d("MainMap", "这只出租车司机Marker")
                    icon(BitmapDescriptorFactory.fromResource(R.mipmap.chuzuche))
                }
                position(LatLng(it.lat ?: 0.0, it.lon ?: 0.0))
                anchor(0.5f, .75f)
                rotateAngle(if (it.bearing != null && it.bearing!! >= 0) it.bearing!!.toFloat() else 0f)
            })
            marker.isClickable = false
            driversMarkers.add(marker)
        }
        nearbyDrivers.addAll(drivers)
        // Keeps the pickup pin marker, if present, above the new car markers.
        pinMarker?.setToTop()
    }

    /**
     * Keeps the previous marker position as the start of the path, recreates the marker at the new
     * point, and animates between the two over a total duration of 2 when a previous point exists.
     * The first call only places the marker.
     */
    fun drawDriverLocation(latLng: LatLng) {
        driverLatLng = latLng
        val list = ArrayList<LatLng>()
        mDriverMarker?.let {
            list.add(it.position)
        }
        list.add(latLng)
        smoothMarker?.stopMove()
        mDriverMarker?.destroy()
        mDriverMarker = aMap.addMarker(MarkerOptions().apply {
            icon(BitmapDescriptorFactory.fromResource(R.mipmap.car_icon))
            position(latLng)
            anchor(0.5f, .75f)
        })
        mDriverMarker?.isClickable = false
        if (list.size > 1) {
            smoothMarker = MovingPointOverlay(aMap, mDriverMarker).apply {
                setPoints(list)
                setTotalDuration(2)
                startSmoothMove()
            }
        }
    }

    /**
     * Removes and destroys each marker before emptying both lists, so no stale marker stays on the
     * map.
     */
    private fun clearDriverMarkers() {
        nearbyDrivers.clear()
        driversMarkers.forEach {
            it.remove()
            it.destroy()
        }
        driversMarkers.clear()
    }

    /**
     * Wraps the asynchronous district search in a Flowable that emits one result and then
     * completes. The camera moves to the centre of the first district; an empty or null result
     * leaves the camera where it is.
     */
    private fun moveMapToCity(city: String) {
        val districtSearch = DistrictSearch(context)
        val query = DistrictSearchQuery().apply { setKeywords(city) }
        districtSearch.query = query

        Flowable.just(districtSearch).ioScheduler().flatMap(io.reactivex.functions.Function<DistrictSearch, Flowable<DistrictResult>> { search ->
            return@Function Flowable.create<DistrictResult>({ emitter ->
                search.setOnDistrictSearchListener { result ->
                    emitter.onNext(result)
                    emitter.onComplete()
                }
                search.searchDistrictAsyn()
            }, BackpressureStrategy.LATEST)
        }).defaultScheduler().subscribe(object : HttpSubscriber<DistrictResult>(this) {
            override fun onNext(t: DistrictResult) {
                t.district?.let {
                    if (!it.isEmpty()) {
                        val point = it[0].center
                        val lat = point.latitude
                        val lng = point.longitude
                        aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lng)))
                    }
                }
            }
        })
    }

    /**
     * Forwards the lifecycle call to the map. 0,0 counts as "no fix yet". The service order is
     * refreshed when idle or while still confirming (callState below 1), but not once an order is
     * waiting or running.
     */
    override fun onResume() {
        super.onResume()
        mMapView.onResume()
        if (needGoLocation) {
            needGoLocation = false
            if (CApplication.lat != 0.0 && CApplication.lng != 0.0) {
                LatLng(CApplication.lat, CApplication.lng).apply {
                    aMap.animateCamera(CameraUpdateFactory.changeLatLng(this))
                }
            } else {
                (activity?.application as? CApplication)?.startLocation()
            }
        }
        checkMsgState()
        if (!isBackMode || (callState < 1 && isBackMode)) {
            getServiceOrder()
        }
        // 需要刷新状态
        if (needRefreshUI) {
            resetUI()
            needRefreshUI = false
        }
    }

    /**
     * Repeats the refresh check from onResume, so whichever of the two runs first consumes the
     * flag.
     */
    override fun onVisibleToUser() {
        super.onVisibleToUser()
        if (needRefreshUI) {
            resetUI()
            needRefreshUI = false
        }
    }

    /**
     * Hides the unread dot when logged out or in back mode. Otherwise msgStateResponse handles the
     * server's answer.
     */
    private fun checkMsgState() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) {
            tv_msg_state.gone()
            return
        }
        if (isBackMode) {
            tv_msg_state.gone()
            return
        }
        Api.get()
                .post("message/isTip", mapOf("userId" to userId).toRequestBody())
                .defaultScheduler()
                .subscribe(this.msgStateResponse(false, this))
    }

    /**
     * Counts unread private conversations. The dot shows for any count above 0 and hides for 0 or
     * null. The call is skipped when no IM user is connected, and an error leaves the dot as it
     * is.
     */
    fun getChatUnReadMsgCount() {
        if (isBackMode) {
            tv_msg_state.gone()
            return
        }
        if (RongIM.getInstance().currentUserId.isNullOrEmpty()) {
            return
        }
        RongIM.getInstance().getUnreadCount(object : RongIMClient.ResultCallback<Int>() {
            override fun onSuccess(p0: Int?) {
                if ((p0 ?: 0) > 0) {
                    tv_msg_state.visible()
                } else {
                    tv_msg_state.gone()
                }
            }

            override fun onError(p0: RongIMClient.ErrorCode?) {

            }

        }, Conversation.ConversationType.PRIVATE)
    }

    override fun onPause() {
        super.onPause()
        mMapView.onPause()
    }

    /**
     * An empty city list triggers a refresh, but the dialog opens at once. Picking the current
     * city only restores the arrow. A city matching the location city by substring jumps to the
     * last fix; any other city runs a district search. Both paths then reload the modules.
     */
    fun chooseOpenCity() {
        if (mCities.isEmpty()) {
            getOpenCity()
        }
        SelectOpenCityDialog().apply {
            setDialogListener { _, city ->
                this@MainFragment.tv_title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_dropdown, 0)
                if (city != null) {
                    if (city.city == selectCity) {
                        return@setDialogListener
                    }
                    selectCity = city.city.orEmpty()
                    selectCityId = city.id.orEmpty()
                    this@MainFragment.tv_title.text = selectCity

                    if (selectCity.isNotEmpty() && mLocCity.isNotEmpty() && (mLocCity.contains(selectCity) || selectCity.contains(mLocCity))) {
                        LatLng(CApplication.lat, CApplication.lng).apply {
                            aMap.moveCamera(CameraUpdateFactory.newLatLng(this))
                        }
                        checkAvailableModule()
                    } else {
                        //如果选择了非定位城市，将地图移动到当前城市
                        moveMapToCity(selectCity)
                        checkAvailableModule()
                    }
                }

            }
        }.show(childFragmentManager, "scd")
    }

    /**
     * Reads selectCityId, so callers set it first. checkAvailableModuleResponse handles the
     * result.
     */
    fun checkAvailableModule() {
        Api.get().get("home/serviceModel", mapOf("cityId" to selectCityId)).defaultScheduler().subscribe(this.checkAvailableModuleResponse(true, this))
    }

    /**
     * Hides all four tab views (the SL tab with gone, the others with invisible), then shows,
     * deselects and wires each entry in tabs. It clicks the first entry so its listener runs. With
     * no tabs, the bottom panel is disabled.
     */
    fun doTabUpdate() {
        tvECar.invisible()
        tvTaxi.invisible()
        tvSLCar.gone()
        tvSCCar.invisible()
        tabs.forEach {
            it.tab.visible()
            it.tab.isSelected = false
            it.tab.setOnClickListener(MainFragmentTabClickListener(it, this))
        }
        tabs.firstOrNull()?.tab?.performClick()
        onCityChanged(tabs.isNotEmpty())

    }

    /**
     * Swaps the bottom prompt text and toggles whether fl_bottom can be tapped.
     */
    private fun onCityChanged(isValid: Boolean) {
        Log.d("MainMap", "onCityChanged = $isValid")
        if (isValid) {
            tv_content.text = "从这里上车"
            fl_bottom.isClickable = true
            fl_bottom.isEnabled = true
        } else {
            tv_content.text = "该城市未开通乘车服务"
            fl_bottom.isClickable = false
            fl_bottom.isEnabled = false
        }
    }

    /**
     * Sets the skip flag before moving the camera so the move does not re-run getPoi and replace
     * the chosen address. The pickup area is checked only when type is not 1, which is the
     * default.
     */
    fun onStartAddressChange(city: String, cityId: String, callOrderBody: CallOrderBody, type: Int = 1) {
        isChangeMapBySelectAddress = true
        selectCity = city
        tv_title.text = selectCity
        val latLng = LatLng(callOrderBody.depLat, callOrderBody.depLon)
        startName = callOrderBody.depAddress
        aMap.moveCamera(CameraUpdateFactory.newLatLng(latLng))
        drawPin(latLng)
        latLng.startHandlerDrivers(cityId)
        if (type != 1) {
            checkArea(0, cityId, latLng) {}
        }
    }

    fun onEndAddressSelected(callOrderBody: CallOrderBody, type: Int = 0) {
        endLatLng = LatLng(callOrderBody.destLat, callOrderBody.destLon)
        endName = callOrderBody.destAddress
        // With type 1, confirmation waits for the destination area check and runs as its follow-up
        // action. Any other type confirms immediately.
        if (type != 1) {
            onConfirmCall(callOrderBody)
        } else {
            checkArea(1, callOrderBody.destCityId, endLatLng!!) {
                onConfirmCall(callOrderBody)
            }
        }
    }


    /**
     * Enters callState 0: starts the route search, switches to back mode, shows the confirm
     * fragment with the body under "data", replaces the driver markers with start and end pins,
     * and fits both points in view.
     */
    private fun onConfirmCall(callOrderBody: CallOrderBody) {
        callState = 0
        tv_title.text = "确认呼叫"
        pinMarker?.destroy()
        pinMarker = null
        routeSearch()
        tv_home_msg.invisible()
        changeBackMode()
        val bundle = Bundle()
        bundle.putSerializable("data", callOrderBody)
        changeMapSpaceView(1)
        changeFragment(1, bundle)
        clearDriverMarkers()
        drawStartMarker()
        drawEndMarker()
        changeMapBounds(startLatLng, endLatLng)
        pinMarker?.setToTop()
        center_pin.invisible()
    }

    private fun changeMapBounds(start: LatLng?, end: LatLng?) {
        val bounds = LatLngBounds.Builder().apply {
            include(start)
            include(end)
        }.build()
        // Keeps a 100 dp margin around both endpoints.
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, requireActivity().dip(100)))
    }

    /**
     * A null endpoint becomes 0,0. Any earlier request is disposed first, so only the newest route
     * can reach the map.
     */
    private fun routeSearch() {
        val startPoint = LatLonPoint(startLatLng?.latitude ?: 0.0, startLatLng?.longitude
                ?: 0.0)
        val endPoint = LatLonPoint(endLatLng?.latitude ?: 0.0, endLatLng?.longitude
                ?: 0.0)
        if (routeDisposable != null && !routeDisposable!!.isDisposed) {
            routeDisposable?.dispose()
        }
        routeDisposable = routeSearchSubscriber(this, startPoint, endPoint, this)
        Api.routeSearch(context!!, startPoint, endPoint).subscribe(routeDisposable)
        routeDisposable?.bind(this)
    }

    private var routeDisposable: DisposableSubscriber<DriveRouteResult>? = null

    /**
     * The new overlay is added before the old one is removed, so the route never disappears
     * between frames. The camera zooms to the route (140 dp padding) only while confirming or
     * waiting.
     */
    fun drawDriveOverlay(path: DrivePath, startPoint: LatLonPoint, endPoint: LatLonPoint) {
        val overlay = DrivingRouteOverlay(context, aMap, path, startPoint, endPoint)
        overlay.setNodeIconVisibility(false)
        overlay.setThroughPointIconVisibility(false)
        overlay.addToMap()
        drivingRouteOverlay?.removeFromMap()
        drivingRouteOverlay = overlay
        if (callState == 0 || callState == 1) {
            drivingRouteOverlay?.zoomToSpan(requireActivity().dip(140))
        }
    }

    /**
     * type 0 checks the pickup area by departure city. Type 1 checks the destination city and
     * sends the current start point, or 0,0 if none is set. next is handed to checkAreaResponse.
     */
    private fun checkArea(type: Int, cityId: String, latLng: LatLng, next: () -> Unit) {
        val url = if (type == 0) "sb/userOrder/getPickUpArea" else "sb/userOrder/getPickUpDestArea"
        val params: Map<String, String> = if (type == 0) mapOf("depCityId" to cityId) else mapOf("destCityId" to cityId, "lat" to (startLatLng?.latitude
                ?: 0.0).toString(), "lon" to (startLatLng?.longitude ?: 0.0).toString())
        Api.get().get(url, params).defaultScheduler().subscribe(this.checkAreaResponse(true, this, latLng, type, cityId, next))
    }

    /**
     * Renders the pin layout, labelled with startName, into a bitmap and replaces any previous
     * start marker. zIndex 7 keeps it under the end marker's 8.
     */
    private fun drawStartMarker() {
        startMarker?.remove()
        val marker = aMap.addMarker(MarkerOptions().apply {
            val view = layoutInflater.inflate(R.layout.view_map_pin, null)
            view.findViewById<TextView>(R.id.tv_content).text = startName
            icon(BitmapDescriptorFactory.fromView(view))
            position(startLatLng)
            anchor(0.5f, .9f)
        })
        startMarker = marker
        startMarker?.zIndex = 7f
        startMarker?.isClickable = false
    }


    /**
     * Same layout as the start pin, with the end image and endName.
     */
    private fun drawEndMarker() {
        endMarker?.remove()
        val marker = aMap.addMarker(MarkerOptions().apply {
            val view = layoutInflater.inflate(R.layout.view_map_pin, null)
            view.findViewById<TextView>(R.id.tv_content).text = endName
            view.findViewById<ImageView>(R.id.iv_pin).setImageResource(R.mipmap.pin_end)
            icon(BitmapDescriptorFactory.fromView(view))
            position(endLatLng)
            anchor(0.5f, .9f)
        })
        endMarker = marker
        endMarker?.zIndex = 8f
        endMarker?.isClickable = false
    }

    /**
     * Guarded so repeated calls do not redo the header changes; resetUI undoes them.
     */
    private fun changeBackMode() {
        if (!isBackMode) {
            tv_title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            tv_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            tv_home_me.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_back, 0, 0, 0)
            isBackMode = true
            tv_home_tip.gone()
            rlTypes.gone()
            tv_msg_state.gone()
        }
    }

    /**
     * Enters callState 1 and registers for trip events. The message button becomes a text cancel
     * button, the bottom shows the waiting fragment, and fl_top shows the trip panel of the same
     * mode; both get the order id.
     */
    fun onWaitResponse(orderNo: String, orderId: String) {
        (activity?.application as? CApplication)?.addTripListener(this)
        this.orderNo = orderNo
        this.orderId = orderId
        callState = 1
        tv_title.text = "等待应答"
        tv_home_me.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_back, 0, 0, 0)
        tv_home_msg.setTextColor(resources.getColor(R.color.colorAccent))
        tv_home_msg.visible()
        tv_home_msg.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        tv_home_msg.text = "取消订单"
        changeMapSpaceView()
        val bundle = Bundle()
        bundle.putString("id", orderId)
        changeFragment(2, bundle)
        rl_top.visible()
        val topDriverFragment: Fragment = when (currentMode) {
            0 -> TripBottomFragment()
            1 -> TCTripBottomFragment()
            2 -> SLTripBottomFragment()
            3 -> SPTripBottomFragment()
            else -> TCTripBottomFragment()
        }
        topDriverFragment.userVisibleHint = true
        topDriverFragment.withArguments("id" to orderId)
        childFragmentManager.beginTransaction().replace(R.id.fl_top, topDriverFragment, "topDriver").commitAllowingStateLoss()

    }

    /**
     * Ignored outside back mode. Server states 3 to 7 map to callState 2 to 6 or to their listener
     * methods, 21 cancels with code 0, and any other state is ignored. State 3 here neither
     * fetches the detail nor shows the alarm button.
     */
    fun refreshOrderStateUI(order: Order) {
        if (!isBackMode) {
            return
        }
        when (order.state) {
            3 -> {//司机接单
                callState = 2
                tv_title.text = "等待接驾"
                tv_trip_share.visible()
                center_pin.invisible()
                // aMap.clear wipes every overlay, including the route and the car markers, so the
                // start pin is drawn again right after.
                aMap.clear()
                drawStartMarker()
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startLatLng, defaultZoom))
            }
            4 -> {//司机前往乘车点
                onGoStartAddress(order.orderId ?: "")
            }
            5 -> {//司机已到达
                onArriveStartAddress(order.orderId ?: "")
            }
            6 -> {//乘客已上车
                passengerInCar(order.orderId ?: "")
            }
            7 -> {//开始行程
                startTrip(order.orderId ?: "")
            }
            21 -> {//订单已取消
              orderCanceled(order.orderId ?:"",0)
            }
        }
    }

    /**
     * callState 2 stops nearby-driver redraws. The detail is fetched with the default type 0.
     */
    override fun onDriverResponse(orderId: String) {
        callState = 2
        tv_title.text = "等待接驾"
        tv_trip_share.visible()
        tv_trip_alarm.visible()
        orderId.getOrderDetail(currentMode)
        aMap.clear()
        center_pin.invisible()
        drawStartMarker()
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startLatLng, defaultZoom))

    }

    override fun onGoStartAddress(orderId: String) {
        // drawStartMarker removes the previous pin before adding a new one, so repeated events
        // leave a single start marker.
        callState = 3
        tv_title.text = "等待接驾"
        tv_trip_share.visible()
        tv_trip_alarm.visible()
        drawStartMarker()
    }

    /**
     * The route and the start pin are removed once the driver is at the pickup point.
     */
    override fun onArriveStartAddress(orderId: String) {
        callState = 4
        tv_title.text = "等待上车"
        tv_trip_share.visible()
        drivingRouteOverlay?.removeFromMap()
        tv_trip_alarm.visible()
        startMarker?.destroy()
        startMarker = null
    }

    /**
     * The cancel button is hidden once the passenger is on board, and the map keeps only the
     * destination pin.
     */
    override fun passengerInCar(orderId: String) {
        callState = 5
        tv_title.text = "已上车"
        tv_trip_share.visible()
        tv_trip_alarm.visible()
        tv_home_msg.invisible()
        drivingRouteOverlay?.removeFromMap()
        drivingRouteOverlay = null
        startMarker?.destroy()
        startMarker = null
        drawEndMarker()
    }

    override fun startTrip(orderId: String) {
        callState = 6
        tv_title.text = "行程中"
        tv_trip_share.visible()
        tv_trip_alarm.visible()
        tv_home_msg.invisible()
        startMarker?.destroy()
        startMarker = null
        drawEndMarker()

    }

    /**
     * Fetches the final detail with type 1 and resets right away. It also sets needRefreshUI so
     * that the next onResume or onVisibleToUser resets again.
     */
    override fun finishTrip(orderId: String) {
        orderId.getOrderDetail(currentMode, 1)
        needRefreshUI = true
        resetUI()
        Log.d("MainMap", "行程结束刷新 UI")
    }

    /**
     * Events for other orders are ignored, and the dialog appears only while an order screen is
     * showing.
     */
    override fun orderCanceled(orderId: String,code: Int) {
        if (orderId != this.orderId) {
            return
        }
        if (isBackMode) {
            showCanceledDialog(code)
        }
    }

    /**
     * Codes 120 and 220 give the no-driver message; any other code, including the 0 from
     * refreshOrderStateUI, gives the driver-cancelled message. The dialog cannot be dismissed, and
     * only position 1 resets the screen.
     */
    private fun showCanceledDialog(code: Int) {
        val msg =
                if (code == 120 || code == 220) {
                    "暂无司机接单，系统已自动取消该订单！"
                } else {
                    "司机已取消该订单！行程已结束!"
                }
        ConfirmDialog().apply {
            withArguments("hideLeft" to true, "msg" to msg, "cancelable" to false)
            setDialogListener { position, _ ->
                if (position == 1) {
                    resetUI()
                }
            }
        }.show(childFragmentManager, "cd")
    }

    private fun alarmCall() {
        if (orderId.isEmpty()) {
            return
        }
        // The mode is remapped by index: currentMode 0 sends 2, 1 sends 3, 2 sends 1 and 3 sends
        // 4. The lookup holds for currentMode 0 to 3.
        startActivity(Intent(requireContext(), AlarmCallActivity::class.java).putExtra("Mode", intArrayOf(2, 3, 1, 4)[currentMode]).putExtra("OrderId", orderId))
    }

    /**
     * Shows a progress dialog, then posts the order id with isCancelDriver "0" to the mode's
     * cancel-cost endpoint. cancelOrderResponse handles what follows.
     */
    fun cancelOrder() {
        if (orderId.isEmpty()) {
            return
        }
        showDialog(null, false)
        val api = when (currentMode) {
            1 -> "tc/userOrder/imputedCancelMoney"
            2 -> "sb/userOrder/imputedCancelMoney"
            3 -> "sp/userOrder/imputedCancelMoney"
            else -> "ec/userOrder/imputedCancelMoney"
        }
        Api.get().post(api, mapOf("orderId" to orderId, "isCancelDriver" to "0").toRequestBody()).defaultScheduler().subscribe(cancelOrderResponse(true, this))
    }

    /**
     * The only way back to the idle screen. It unregisters trip events, clears the map and all
     * order state, disposes any pending route request, and restores the header, tabs and address
     * fragment. It then recentres on the last fix, restarts location so onLocationChanged resolves
     * the city again, and refreshes the unread dot. selectCity is kept for the title.
     */
    fun resetUI() {
        (activity?.application as? CApplication)?.removeTripListener(this)
        aMap.clear()
        callState = -1
        orderNo = ""
        orderId = ""
        mDriverId = ""
        isBackMode = false
        startMarker?.destroy()
        startMarker = null
        startLatLng = null
        startName = null
        endMarker?.destroy()
        endMarker = null
        smoothMarker?.stopMove()
        mDriverMarker?.destroy()
        mDriverMarker = null
        drivingRouteOverlay?.removeFromMap()
        drivingRouteOverlay = null
        mPolyline?.remove()
        mPolyline = null
        endLatLng = null
        endName = null
        routeDisposable?.apply {
            if (!isDisposed) {
                dispose()
            }
        }
        rl_top.gone()
        tv_home_msg.visible()
        tv_home_me.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.home_me, 0, 0, 0)
        tv_home_msg.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.home_news, 0)
        tv_home_msg.text = ""
        tv_title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_dropdown, 0)
        tv_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        tv_title.text = selectCity
        if (showAd) {
            tv_home_tip.visible()
        }
        rlTypes.visible()
        tv_trip_share.gone()
        tv_trip_alarm.gone()
        changeMapSpaceView(1)
        changeFragment(0)
        if (CApplication.lat != 0.0 && CApplication.lng != 0.0) {
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(CApplication.lat, CApplication.lng), defaultZoom))
        } else {
            aMap.moveCamera(CameraUpdateFactory.zoomTo(defaultZoom))
        }
        (activity?.application as? CApplication)?.startLocation()
        checkMsgState()
    }

    /**
     * Called on an order id. The endpoint comes from mode, and type and mode are passed on to
     * orderDetailResponse. Example: orderId.getOrderDetail(2, 1) posts to
     * sb/userOrder/getOrderInfo.
     */
    fun String.getOrderDetail(mode: Int, type: Int = 0) {
        val api = when (mode) {
            1 -> "tc/userOrder/getOrderInfo"
            2 -> "sb/userOrder/getOrderInfo"
            3 -> "sp/userOrder/getOrderInfo"
            else -> "ec/userOrder/getOrderInfo"
        }
        Log.d("Order", "获取订单详情 Api = $api")
        Api.get().post(api, mapOf("orderId" to this).toRequestBody()).defaultScheduler()
                .subscribe(orderDetailResponse(true, this@MainFragment, type, mode))
    }

    /**
     * Runs next only when the host activity is a MainActivity.
     */
    fun isMainAct(next: (MainActivity) -> Unit) {
        val activity = activity
        if (activity is MainActivity) next.invoke(activity)
    }

    /**
     * A null fix becomes 0,0, and the camera animates there even in back mode. Location stops
     * after each handled fix. When idle, the fix sets the title and pin, and if no city id is
     * known, an exact-name match in mCities supplies one and loads the modules.
     */
    override fun onLocationChanged(location: AMapLocation?) {
        LatLng(location?.latitude ?: 0.0, location?.longitude ?: 0.0).apply {
            aMap.animateCamera(CameraUpdateFactory.changeLatLng(this))
            (activity?.application as? CApplication)?.also { app ->
                app.stopLocation()
                if (isBackMode) {
                    return
                } else {
                    mLocCity = location?.city.orEmpty()
                    selectCity = mLocCity
                    tv_title.text = selectCity
                    drawPin(this)
                    if (selectCityId.isEmpty()) {
                        val city = mCities.find { it.city == selectCity }
                        city?.apply {
                            selectCityId = id.orEmpty()
                            checkAvailableModule()
                            Log.d("MainMap", "City = $mLocCity;select City = $selectCity;selectCityId = $selectCityId")
                        }
                    }
                }
            }
        }
    }

    /**
     * Only RESULT_OK results are handled. Code 12 resets the screen; code 41 (login) starts the
     * socket service and the IM login.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                12 -> {
                    resetUI()
                }
                41 -> {//登录
                    NettyClient.getInstance().startService()
                    (activity as? MainActivity)?.loginIM()
                }
            }
        }
    }

    /**
     * The map view is destroyed before super. Listener removal is wrapped so that an exception
     * there does not interrupt view teardown.
     */
    override fun onDestroyView() {
        mMapView.onDestroy()
        super.onDestroyView()
        try {
            (activity?.application as? CApplication)?.apply {
                removeLocationListener(this@MainFragment)
                removeTripListener(this@MainFragment)
                removeOrientationListener(this@MainFragment)
            }
        } catch (e: Exception) {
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

    /**
     * Ignores a listener that is already registered, so getPoi never notifies it twice.
     */
    fun addOnCameraChangeListener(l: OnAddressChangeListener) {
        if (!cameraChangeListeners.contains(l)) {
            cameraChangeListeners.add(l)
        }
    }

    fun addOnAreaChangeListener(l:OnAreaChangeListener){
        if (!areaChangeListeners.contains(l)) {
            areaChangeListeners.add(l)
        }
    }

    /**
     * Only removes a listener that is already present; an unknown listener is ignored.
     */
    fun removeOnCameraChangeListener(l: OnAddressChangeListener) {
        if (cameraChangeListeners.contains(l)) {
            cameraChangeListeners.remove(l)
        }
    }

    fun removeOnAreaChangeListener(l:OnAreaChangeListener){
        if(areaChangeListeners.contains(l)){
            areaChangeListeners.remove(l)
        }
    }


    /**
     * Created lazily, so registration and unregistration use the same instance. The action string
     * must match the IntentFilter registered in onFirstVisibleToUser.
     */
    private val broadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == ".action.refresh_cities") {
                    getOpenCity()
                }
            }
        }
    }

    /**
     * On each reconnect during an order, the current order's detail is requested again.
     */
    override fun onConnectStateChanged(state: State?) {
        log(this, state)
        if (state == State.CONNECTED) {
            if (isBackMode) {
                orderId.getOrderDetail(currentMode)
            }
        }
    }

    /**
     * Always resets to the idle screen, whatever the order state is.
     */
    fun onBackPressed() {
        resetUI()
    }


    /**
     * Stops the periodic driver refresh and the socket timer, so neither keeps running after the
     * fragment is gone.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(broadcastReceiver)
        NettyClient.getInstance().removeOnConnectListener(this)
        mHandler.removeCallbacks(runnable)
        mTimer?.cancel()
        super.onDestroy()
    }
}
