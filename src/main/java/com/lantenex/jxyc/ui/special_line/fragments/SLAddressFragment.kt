/*
 * Collects the departure point, destination and riding time of a special-line order into one
 * SLCallOrderBody, which is handed to the parent MainFragment through its callbacks. The start
 * point comes from the parent's map camera through onAddressChange, or from
 * SelectStartAddressActivity. The destination comes from SelectCityActivity, which can only be
 * opened once a start city id is known. When the parent reports a point outside the open area
 * through outArea, ViewAreaActivity is opened to pick the point again. Results come back in
 * onActivityResult under request codes 0, 1, 14 and 15, and the listeners added when the fragment
 * is first shown are removed in onDestroy.
 */
package com.lantenex.jxyc.ui.special_line.fragments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.widget.Toast

import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.toTime

import com.amap.api.maps.model.LatLng
import com.lantenex.jxyc.R
import com.lantenex.jxyc.fragments.MainFragment
import com.lantenex.jxyc.ui.special_line.SelectCityActivity
import com.lantenex.jxyc.ui.special_line.SelectStartAddressActivity
import com.lantenex.jxyc.ui.special_line.ViewAreaActivity
import com.lantenex.jxyc.ui.special_line.dialogs.SelectTimeDialog
import com.lantenex.jxyc.ui.special_line.models.OpenArea
import com.lantenex.jxyc.ui.special_line.models.SLCallOrderBody
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.disposables.Disposable

import java.util.Calendar

import kotlinx.android.synthetic.main.sl_fragment_address.*

import org.jetbrains.anko.internals.AnkoInternals

class SLAddressFragment : BaseFragment(), MainFragment.OnAddressChangeListener,
    MainFragment.OnAreaChangeListener {
    private var startLatLng: LatLng? = null
    private var startName: String? = null
    /**
     * The start city and its id begin empty, so the start-address click sends the user to choose a
     * city until onAddressChange or a picker result fills them in.
     */
    private var startCity: String? = ""
    private var startCityId: String? = ""
    /**
     * Lazily built and kept for the fragment's lifetime; every callback below writes into this
     * same instance and passes it to the parent, so fields set earlier stay in place when only one
     * side changes.
     */
    internal val callOrderBody: SLCallOrderBody by lazy { SLCallOrderBody() }

    override fun contentViewId() = R.layout.sl_fragment_address
    private var noLocationPermission: Boolean = false

    override fun onFirstVisibleToUser() {
        tv_time.setOnClickListener {
            val selectTimeDialog = SelectTimeDialog()
            // The dialog returns a list whose first item is the display text and whose second item
            // is the value stored as ridingTime.
            selectTimeDialog.setDialogListener { _, pos ->
                if (pos.isNullOrEmpty().not()) {
                    tv_time.text = pos[0]
                    callOrderBody.ridingTimeShow = pos[0]
                    callOrderBody.ridingTime = pos[1]
                }
            }
            selectTimeDialog.show(childFragmentManager, "std")
        }
        tv_start_address.setOnClickListener {
            // Without a city id the address picker cannot be scoped, so the parent is asked to
            // open its city chooser instead.
            if (startCityId.isNullOrEmpty()) {
                Toast.makeText(requireActivity(), "请选择已开通服务的城市", Toast.LENGTH_SHORT).show()
                val parent = parentFragment
                if (parent is MainFragment) {
                    parent.chooseOpenCity()
                }
                return@setOnClickListener
            }
            startActivityForResult(
                AnkoInternals.createIntent(
                    requireActivity(), SelectStartAddressActivity::class.java,
                    arrayOf(Pair("cid", startCityId), Pair("cname", startCity))
                ), 0
            )
        }
        tv_end_address.setOnClickListener {
            // These are the placeholder texts for a start that is unset or rejected; outArea puts
            // the second one into startName when the departure is outside the service area.
            if (TextUtils.equals(startName, "请设置出发地点") or TextUtils.equals(startName, "未知位置")) {
                Toast.makeText(requireActivity(), "请先选择有效的出发地", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (startCityId.isNullOrEmpty()) {
                Toast.makeText(requireActivity(), "请先选择有效的出发地", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Request code 1 is handled in onActivityResult, which copies the chosen destination
            // into callOrderBody.
            startActivityForResult(
                AnkoInternals.createIntent(
                    requireActivity(), SelectCityActivity::class.java,
                    arrayOf(
                        Pair("cid", startCityId),
                        Pair("startLatLng", startLatLng)
                    )
                ), 1
            )
        }
        // Registers for map camera and area checks; both are removed in onDestroy so the parent
        // holds no reference to a destroyed fragment.
        val parentFragment = parentFragment
        if (parentFragment is MainFragment) {
            parentFragment.addOnCameraChangeListener(this)
            parentFragment.addOnAreaChangeListener(this@SLAddressFragment)
        }
        checkPermission()
        getDefaultTime()
    }

    private fun checkPermission() {
        // If the location permission is refused, the start-address label tells the user to set the
        // departure by hand. The subscription is bound to this fragment.
        val disposable: Disposable = RxPermissions(activity!!).requestEach(Manifest.permission.ACCESS_FINE_LOCATION)
            .defaultScheduler()
            .subscribe { permission ->
                if (permission.granted) {
                    noLocationPermission = false
                } else {
                    noLocationPermission = true
                    tv_start_address.text = "无定位权限，请设置出发地点"
                }
            }
        bind(disposable, this)
    }


    /**
     * Proposes the next ten-minute mark as the default riding time. For 14:37, m becomes 47 and
     * then 40, giving 14:40. For 14:52 the hour is moved on and the result is 15:00.
     */
    private fun getDefaultTime() {
        val cal = Calendar.getInstance()
        var time = toTime(cal.timeInMillis, "HH").toInt()
        var m = toTime(cal.timeInMillis, "mm").toInt()

        // From minute 50 onward the next mark is the top of the next hour. Adding the hour to cal
        // also moves the date when the current time is after 23:50.
        if (m >= 50) {
            cal.add(Calendar.HOUR_OF_DAY, 1)
            time = toTime(cal.timeInMillis, "HH").toInt()
            m = 0
        } else {
            m += 10
            // Integer division drops the units, so adding 10 first rounds up. For example, 30
            // becomes 40 and 05 becomes 10.
            m = (m / 10) * 10
        }
        val h = "%02d".format(time)
        val min = "%02d".format(m)
        // Only the roll past 23:50 can produce 00:00, because minutes below 50 always end at 10 or
        // more; that case is labelled as the next day.
        val str = if (time == 0 && m == 0) "明天 $h:$min" else "今天 $h:$min"
        tv_time.text = str
        callOrderBody.ridingTimeShow = str
        // ridingTime joins the date of the rounded time with that time; ridingTimeShow only has
        // the "今天" or "明天" label.
        callOrderBody.ridingTime = "${toTime(cal.timeInMillis, "yyyy-MM-dd")} $h:$min"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when {
                // Destination picked from SelectCityActivity. The double-bang operators require
                // each extra to be present.
                requestCode == 1 && data != null -> {
                    val name = data.getStringExtra("name")!!
                    val isDestPoint = data.getStringExtra("isDestPoint")!!
                    val lineId = data.getStringExtra("lineId")!!
                    val destLatLng: LatLng = data.getParcelableExtra("latLng")!!
                    val destCityId = data.getStringExtra("cityId")!!
                    callOrderBody.destAddress = name
                    callOrderBody.destLat = destLatLng.latitude
                    callOrderBody.destLon = destLatLng.longitude
                    callOrderBody.isDestPoint = isDestPoint
                    callOrderBody.serviceLineId = lineId
                    callOrderBody.destCityId = destCityId
                    val parent = parentFragment
                    if (parent is MainFragment) {
                        // The first destination pick reports 1 here, while the re-pick after an
                        // out-of-area check (code 15) reports 0.
                        parent.onEndAddressSelected(callOrderBody, 1)
                    }
                }
                requestCode == 0 && data != null -> {
                    // Missing coordinates fall back to 0.0.
                    val lat = data.getDoubleExtra("lat", 0.0)
                    val lng = data.getDoubleExtra("lng", 0.0)
                    val isDepPoint = data.getStringExtra("isDepPoint")!!
                    startName = data.getStringExtra("address")
                    startCity = data.getStringExtra("city")
                    // Unlike the code 14 path, this result replaces the start city and its id, so
                    // a later destination pick is scoped to the new city.
                    startCityId = data.getStringExtra("cityId")
                    startLatLng = LatLng(lat, lng)
                    callOrderBody.isDepPoint = isDepPoint
                    callOrderBody.depLat = lat
                    callOrderBody.depLon = lng
                    callOrderBody.depAddress = startName ?: ""
                    callOrderBody.depCityId = startCityId ?: ""
                    tv_start_address.text = startName
                    val parent = parentFragment
                    if (parent is MainFragment) {
                        parent.onStartAddressChange(
                            startCity ?: "", startCityId ?: "",
                            callOrderBody, 0
                        )
                    }
                }
                // Result of ViewAreaActivity opened from outArea with type 1. The new destination
                // is marked with isDestPoint "1".
                requestCode == 15 && data != null -> { //重新设定终点
                    val name = data.getStringExtra("name")!!
                    val lineId = data.getStringExtra("lineId")!!
                    val lat = data.getDoubleExtra("lat", 0.0)
                    val lng = data.getDoubleExtra("lng", 0.0)
                    val cid = data.getStringExtra("cityId")!!
                    callOrderBody.destAddress = name
                    callOrderBody.destLat = lat
                    callOrderBody.destLon = lng
                    callOrderBody.isDestPoint ="1"
                    callOrderBody.serviceLineId = lineId
                    callOrderBody.destCityId = cid
                    val parent = parentFragment
                    if (parent is MainFragment) {
                        parent.onEndAddressSelected(callOrderBody, 0)
                    }
                }
                // Result of ViewAreaActivity opened from outArea for the departure. Only the name
                // and coordinates change; the city id stays the one already held.
                requestCode == 14 && data != null -> {//重新设定起点
                    startName = data.getStringExtra("name")
                    val lat = data.getDoubleExtra("lat", 0.0)
                    val lng = data.getDoubleExtra("lng", 0.0)
                    callOrderBody.isDepPoint = "1"
                    callOrderBody.depLat = lat
                    callOrderBody.depLon = lng
                    callOrderBody.depAddress = startName ?: ""
                    callOrderBody.depCityId = startCityId ?: ""
                    tv_start_address.text = startName
                    val parent = parentFragment
                    if (parent is MainFragment) {
                        parent.onStartAddressChange(
                            startCity ?: "", startCityId ?: "",
                            callOrderBody, 1
                        )
                    }
                }
            }
        }
    }

    /**
     * Called by the parent when the map camera settles. It overwrites the start with the camera's
     * address and marks it with isDepPoint "0", unlike the pickers, which set "1" or their own
     * value.
     */
    override fun onAddressChange(address: String, latLng: LatLng, cityName: String, cityId: String) {
        startName = address
        tv_start_address.text = address
        startLatLng = latLng
        startCity = cityName
        startCityId = cityId
        callOrderBody.depCityId = startCityId ?: ""
        callOrderBody.depAddress = address
        callOrderBody.depLat = latLng.latitude
        callOrderBody.depLon = latLng.longitude
        callOrderBody.isDepPoint = "0"
    }

    /**
     * Type 1 means the destination failed the area check. Any other type is treated as the
     * departure failing.
     */
    override fun outArea(type: Int, areaList: ArrayList<OpenArea>, latLng: LatLng, cityId: String) {
        if (type == 1) {
            Toast.makeText(requireActivity(), "当前目的地不在可接送区域，请重新选择", Toast.LENGTH_SHORT).show()
            // The departure stored in callOrderBody is sent so the area view can show both ends of
            // the trip.
            val startLatLng = LatLng(callOrderBody.depLat, callOrderBody.depLon)
            startActivityForResult(
                AnkoInternals.createIntent(
                    requireActivity(), ViewAreaActivity::class.java,
                    arrayOf(
                        Pair("type", 1),
                        Pair("area", areaList),
                        Pair("name", callOrderBody.destAddress),
                        Pair("startLatLng", startLatLng),
                        Pair("endLatLng", latLng),
                        Pair("cityId",cityId)
                    )
                ), 15
            )
        } else {
            Toast.makeText(requireActivity(), "当前出发地不在可接送区域，请重新选择", Toast.LENGTH_SHORT).show()
            // Setting this placeholder blocks the destination click until a valid start is chosen
            // again.
            startName = "未知位置"
            tv_start_address.text = "不在可接送区域"
            startActivityForResult(
                AnkoInternals.createIntent(
                    requireActivity(), ViewAreaActivity::class.java,
                    arrayOf(
                        Pair("area", areaList),
                        Pair("startLatLng", latLng),
                        Pair("cityId",cityId),
                        Pair("name", callOrderBody.depAddress)
                    )
                ), 14
            )
        }
    }

    /**
     * Listeners are removed before super.onDestroy so the parent stops calling into this fragment.
     */
    override fun onDestroy() {
        val parent = parentFragment
        if (parent is MainFragment) {
            parent.removeOnCameraChangeListener(this)
            parent.removeOnAreaChangeListener(this)
        }
        super.onDestroy()
    }
}
