/*
 * Lets the user set a ride's start and destination and choose between riding now and booking
 * ahead, and keeps all choices in one CallOrderBody that it passes to the parent MainFragment. The
 * start point comes from two places: map camera moves reported through onAddressChange, and a pick
 * from SelectAddressActivity returned with request code 0. The destination comes from a pick
 * returned with request code 1. The booking window `time` is loaded from the server setting
 * "sp_order_type_time". Until that load succeeds, `time` is -1, and booking actions load it first
 * and then run their follow-up step. The listener registration made on first show is undone in
 * onDestroy.
 */
package com.lantenex.jxyc.ui.special_car.fragments

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.support.v4.view.ViewCompat
import android.util.Log
import android.util.TypedValue

import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.toTime
import cn.kt.baselib.utils.visible

import com.amap.api.maps.model.LatLng
import com.lantenex.jxyc.R
import com.lantenex.jxyc.fragments.MainFragment
import com.lantenex.jxyc.models.AppSetting
import com.lantenex.jxyc.models.CallOrderBody
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.common.dialog.SelectTimeDialog
import com.lantenex.jxyc.ui.special_car.SelectAddressActivity
import com.lantenex.jxyc.utils.checkPermissionByOps
import com.tbruyelle.rxpermissions2.RxPermissions

import java.util.Calendar

import kotlinx.android.synthetic.main.ec_fragment_address.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.toast
import org.jetbrains.anko.support.v4.withArguments

class SPAddressFragment : BaseFragment(), MainFragment.OnAddressChangeListener {
    private var startName: String? = null
    /**
     * Start city fields begin empty, and both address buttons test them with isNullOrEmpty, so
     * neither picker opens until a city arrives from onAddressChange or a request-0 result.
     */
    private var startCity: String? = ""
    private var startCityId: String? = ""
    private var startLatLng: LatLng? = null
    private var noLocationPermission = false
    var time = -1//预约时间设置，-1 表示尚未从服务端获取
    /**
     * One instance is filled throughout and handed to the parent on each selection, so the parent
     * holds the same object that later picks keep changing.
     */
    private val callOrderBody by lazy { CallOrderBody() }

    override
    fun onFirstVisibleToUser() {
        // Elevation is 4dp converted to pixels for the current screen density.
        ViewCompat.setElevation(rl_content, requireActivity().dip(4).toFloat())
        rg.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == R.id.rb_booking) {
                tv_time.visible()
                //radio button 的文字增大,加粗字体
                rb_booking.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
                rb_booking.paint.isFakeBoldText = true
                rb_now.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
                rb_now.paint.isFakeBoldText = false
                callOrderBody.isBooking = 1

                // If the window is not loaded yet, getSystemSet(1) calls getDefaultTime only after
                // the setting arrives. In booking mode getDefaultTime clears the ride time, so the
                // user must pick one.
                if (time == -1){
                    getSystemSet(1)//1 = 获取设置后重置默认时间
                }else getDefaultTime()


            } else {
                tv_time.gone()
                rb_now.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
                rb_now.paint.isFakeBoldText = true
                rb_booking.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
                rb_booking.paint.isFakeBoldText = false
                callOrderBody.isBooking = 0
            }
        }

        tv_time.setOnClickListener {
            // A tap before the window is known loads it first and opens the dialog from the
            // response, so the dialog never receives -1.
            if (time == -1){
                getSystemSet(2)//2 = 获取设置后弹出时间选择
            }else showTimeDialog()

        }

        tv_start_address.setOnClickListener {

            // Without a start city id the user is sent to the parent's open-city chooser instead
            // of the address picker.
            if (startCityId.isNullOrEmpty()) {
                toast("请选择已开通服务的城市")
                val fragment = parentFragment
                if (fragment is MainFragment) {
                    fragment.chooseOpenCity()
                }
                return@setOnClickListener
            }
            // The start city goes out under the "endCityId"/"endCity" keys. With no "type" extra,
            // this pick comes back with request code 0 and is handled as the start.
            startActivityForResult<SelectAddressActivity>(0,
                    "endCityId" to startCityId,
                    "endCity" to startCity)
        }

        tv_end_address.setOnClickListener {
            // The destination is also blocked while the start name still equals either placeholder
            // string, that is, while no real start has been chosen.
            if (startCityId.isNullOrEmpty() || startName == "请设置出发地点" || startName == "...") {
                toast("请先选择出发地址")
                return@setOnClickListener
            }
            // The search uses the start city, so the destination is looked up in the same city as
            // the start.
            startActivityForResult<SelectAddressActivity>(1,
                    "type" to 1,//1 = 送达地点
                    "endCityId" to startCityId,
                    "endCity" to startCity)
        }

        // Registers for address updates from map camera moves; onDestroy unregisters.
        val fragment = parentFragment
        if (fragment is MainFragment) {
            fragment.addOnCameraChangeListener(this@SPAddressFragment)
        }

        checkPermission()
        // In ride-now mode this sets ridingTime to the current time.
        if (callOrderBody.isBooking != 1)
            getDefaultTime()

        rb_now.paint.isFakeBoldText = true

        // Type 0 only stores the window and the body's bookingTimeSetting, with no follow-up step.
        getSystemSet()
    }

    /**
     * type selects what runs after the setting arrives: 0 nothing, 1 getDefaultTime, 2
     * showTimeDialog.
     */
    private fun getSystemSet(type: Int = 0) {
        Api
                .get()
                .get("sp/userOrder/getSystemSet")
                .defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<AppSetting>?>(this@SPAddressFragment) {
                    override fun showToast() = false

                    override fun onSuccess(t: ArrayList<AppSetting>?, msg: String) {
                        t?.let {
                            it.forEach { setting ->
                                if (setting.keyStr == "sp_order_type_time"){
                                    // A null or unparsable value becomes 0. For example, "30"
                                    // gives 30 and "abc" gives 0. Either way `time` leaves -1, so
                                    // later taps do not load it again. If the key is missing,
                                    // `time` stays -1 and the next booking action tries again.
                                    time = setting.valueStr?.toIntOrNull() ?: 0
                                    callOrderBody.bookingTimeSetting = time

                                    if (type == 1){
                                        getDefaultTime()
                                    }
                                    if (type == 2) {
                                        showTimeDialog()
                                    }
                                }
                            }
                        }
                    }

                    override fun onError(errorCode: Int, errorMsg: String) {
                        super.onError(errorCode, errorMsg)
                    }
                })

    }

    private fun checkPermission() {
        // requestEach emits one result per permission. Only fine location is requested here.
        RxPermissions(activity!!)
                .requestEach(ACCESS_FINE_LOCATION)
                .defaultScheduler()
                .subscribe { t ->
                    if (!t.granted) {
                        noLocationPermission = true
                        tv_start_address.text = "无定位权限，请设置出发地点"
                    } else {
                        // A runtime grant is checked again through app-ops. A denial from either
                        // check puts the prompt to set the start by hand in the start field.
                        val suc = context?.checkPermissionByOps(ACCESS_FINE_LOCATION)
                        if (suc == true) {
                            noLocationPermission = false
                        } else {
                            noLocationPermission = true
                            tv_start_address.text = "无定位权限，请设置出发地点"
                        }
                    }
                }.bind(this@SPAddressFragment)
    }

    fun showTimeDialog() {
        val std = SelectTimeDialog()
        // The dialog gets the booking window as its "time" argument.
        std.withArguments("time" to time)
        std.setDialogListener { _, strings ->
            if (strings != null && !strings.isEmpty()) {
                tv_time.text = strings[0]
                callOrderBody.ridingTimeShow = strings[0]
                callOrderBody.ridingTime = strings[1]
            }

        }
        std.show(this@SPAddressFragment.childFragmentManager, "std")
    }

    fun getDefaultTime() {
        val c = Calendar.getInstance()
        var hour = c.timeInMillis.toTime("HH").toInt()
        var minute = c.timeInMillis.toTime("mm").toInt()
        // Booking mode clears both time fields and the label, so an earlier pick does not survive
        // a mode switch. Ride-now mode stamps ridingTime with the current time in toTime's default
        // format.
        if (callOrderBody.isBooking == 1) {
            callOrderBody.ridingTimeShow = ""
            callOrderBody.ridingTime = ""
            tv_time.text = ""
        } else {
            callOrderBody.ridingTimeShow = ""
            callOrderBody.ridingTime = c.timeInMillis.toTime()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick leaves the current selection unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        //选地点
        if (requestCode == 1 && data != null) {
            val endName = data.getStringExtra("name")
            val endCityId = data.getStringExtra("cityId")
            val latLng = data.getParcelableExtra<LatLng>("latLng")
            callOrderBody.run {
                destAddress = endName
                destLat = latLng.latitude
                destLon = latLng.longitude
                destCityId = endCityId
            }

            val fragment = parentFragment
            if (fragment is MainFragment) {
                fragment.onEndAddressSelected(callOrderBody)
            }
        }
        //选地址
        else if (requestCode == 0 && data != null) {
            val latLng = data.getParcelableExtra<LatLng>("latLng")
            // The local start fields are overwritten as well, so the next destination search uses
            // the newly picked city.
            startName = data.getStringExtra("name")
            startCity = data.getStringExtra("city")
            startCityId = data.getStringExtra("cityId")
            callOrderBody.run {
                depLat = latLng.latitude
                depLon = latLng.longitude
                // A missing name or city id is stored as an empty string.
                depAddress = startName?:""
                depCityId = startCityId?:""
            }
            tv_start_address.text = startName
            val fragment = parentFragment
            if (fragment is MainFragment) {
                fragment.onStartAddressChange(startCity ?: "",
                        startCityId ?: "", callOrderBody)
            }
        }
    }

    /**
     * Runs whenever the parent reports a new camera address. It replaces any start picked earlier
     * from the list, both on screen and in the body.
     */
    override fun onAddressChange(address: String, latLng: LatLng, cityName: String, cityId: String) {
        startName = address
        tv_start_address.text = address
        startLatLng  = latLng
        startCity  = cityName
        startCityId  = cityId
        Log.d("Address", "专车车地址定位，地址address = $startName")
        Log.d("Address", "专车地址定位，城市id = $cityId")
        callOrderBody.run {
            depAddress = address
            depLat = latLng.latitude
            depLon = latLng.longitude
            depCityId = startCityId?:""
        }
    }

    override fun onDestroy() {
        // Unregisters before super.onDestroy, so the parent stops calling back into this fragment
        // after it is gone.
        val fragment = parentFragment
        if (fragment is MainFragment) {
            fragment.removeOnCameraChangeListener(this@SPAddressFragment)
        }
        super.onDestroy()
    }

    override fun contentViewId() = R.layout.ec_fragment_address
}
