/*
 * Lets the user set an express-car trip's start address, destination and ride time, collecting
 * them into one CallOrderBody that is handed to the parent MainFragment. Setup runs in
 * onFirstVisibleToUser: it wires the now/booking radio group and the time and address views,
 * registers as the parent's address listener, requests location permission and loads the server's
 * booking-time setting. Start and destination come back through onActivityResult with request
 * codes 0 and 1, while onAddressChange takes start-address updates from the parent. Booking
 * actions that need the time setting fetch it first and then resume through getSystemSet's type
 * argument.
 */
package com.lantenex.jxyc.ui.express_car.fragments

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.support.v4.view.ViewCompat
import android.util.Log
import android.util.TypedValue
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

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
import com.lantenex.jxyc.ui.express_car.SelectAddressActivity
import com.lantenex.jxyc.utils.checkPermissionByOps
import com.tbruyelle.rxpermissions2.RxPermissions

import java.util.Calendar

import org.jetbrains.anko.dip
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.support.v4.withArguments

class ECAddressFragment : BaseFragment(), MainFragment.OnAddressChangeListener {

    override fun contentViewId(): Int {
        return R.layout.ec_fragment_address
    }

    /**
     * Set to true when the permission request is denied or the ops check fails, and to false only
     * when both pass; only checkPermission writes it.
     */
    private var noLocationPermission = false

    private var startLatLng: LatLng?= null
    private var startName: String? = null
    /**
     * Start city and city id begin as empty strings, so the isNullOrEmpty checks block both
     * address pickers until onAddressChange or the start picker supplies a city.
     */
    private var startCity: String? = ""
    private var startCityId: String? = ""

    /**
     * One order object for the fragment's lifetime; every handler below writes into it, and this
     * same instance is passed to the parent.
     */
    private val callOrderBody by lazy { CallOrderBody() }
    // booking time setting from the server, -1 until it has been loaded
    private var time = -1

    @SuppressLint("SetTextI18n")
    override fun onFirstVisibleToUser() {
        val rlContent = view!!.findViewById<RelativeLayout>(R.id.rl_content)
        // Elevation of 4dp, converted to pixels for the current screen density.
        ViewCompat.setElevation(rlContent, requireActivity().dip(4).toFloat())

        // The checked button is drawn at 16sp in bold and the other at 14sp in regular weight; the
        // initial bold on rb_now is set at the end of setup to match.
        view!!.findViewById<RadioGroup>(R.id.rg).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rb_booking -> {
                    view!!.findViewById<TextView>(R.id.tv_time).visible()
                    view!!.findViewById<RadioButton>(R.id.rb_booking).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                    view!!.findViewById<RadioButton>(R.id.rb_booking).paint.isFakeBoldText = true
                    view!!.findViewById<RadioButton>(R.id.rb_now).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    view!!.findViewById<RadioButton>(R.id.rb_now).paint.isFakeBoldText = false
                    callOrderBody.isBooking = 1
                    // Switching to booking clears the ride time through getDefaultTime; if the
                    // setting is still unloaded, getSystemSet(1) fetches it and then calls
                    // getDefaultTime.
                    if (time == -1) getSystemSet(1) else getDefaultTime()
                }

                else -> {
                    view!!.findViewById<TextView>(R.id.tv_time).gone()
                    view!!.findViewById<RadioButton>(R.id.rb_now).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                    view!!.findViewById<RadioButton>(R.id.rb_now).paint.isFakeBoldText = true
                    view!!.findViewById<RadioButton>(R.id.rb_booking).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    view!!.findViewById<RadioButton>(R.id.rb_booking).paint.isFakeBoldText = false
                    // Leaving booking mode does not reset ridingTime here, so the last stored
                    // value is kept.
                    callOrderBody.isBooking = 0
                }
            }
        }
        view!!.findViewById<TextView>(R.id.tv_time).setOnClickListener {
            // The dialog needs the loaded setting, so before it is known getSystemSet(2) loads it
            // and opens the dialog itself.
            if (time == -1) getSystemSet(2) else showTimeDialog()
        }

        view!!.findViewById<TextView>(R.id.tv_start_address).setOnClickListener {
            // Without a city id the picker cannot be scoped, so the user gets a toast and, when
            // hosted by MainFragment, the parent's city chooser is opened.
            if (startCityId.isNullOrEmpty()) {
                Toast.makeText(requireActivity(), "请选择已开通服务的城市", Toast.LENGTH_SHORT).show()
                if (parentFragment is MainFragment)
                    (parentFragment as MainFragment).chooseOpenCity()
                return@setOnClickListener
            }
            // The start picker reuses the endCityId and endCity extra keys, filled with the start
            // city; request code 0 routes the result to the start branch of onActivityResult.
            startActivityForResult(AnkoInternals.createIntent(requireActivity(), SelectAddressActivity::class.java,
                arrayOf("endCityId" to startCityId, "endCity" to startCity)), 0)
        }
        view!!.findViewById<TextView>(R.id.tv_end_address).setOnClickListener {
            // The destination requires a start first: a missing city id, or a startName equal to
            // either literal checked here, blocks it.
            if (startCityId.isNullOrEmpty() || startName == "请设置出发地点" || startName == "...") {
                Toast.makeText(requireActivity(), "请先选择出发地址", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // type 1 separates the destination request from the start picker, the search stays in
            // the start city, and request code 1 routes the result.
            startActivityForResult(AnkoInternals.createIntent(requireActivity(), SelectAddressActivity::class.java,
                arrayOf("type" to 1, "endCityId" to startCityId, "endCity" to startCity)), 1)
        }

        // This registration is undone in onDestroy.
        if (parentFragment is MainFragment)
            (parentFragment as MainFragment).addOnCameraChangeListener(this)
        checkPermission()
        // Booking is normally off on first show, so the ride time starts as the current time.
        if (callOrderBody.isBooking != 1) getDefaultTime()

        view!!.findViewById<RadioButton>(R.id.rb_now).paint.isFakeBoldText = true

        // Called with type 0, which only stores the setting and triggers no follow-up.
        getSystemSet()
    }

    private fun getSystemSet(type: Int = 0) {
        Api.get().get("ec/userOrder/getSystemSet")
            .defaultScheduler()
            .subscribe(object : RespSubscriber<ArrayList<AppSetting>>(this) {
                override fun showToast() = false

                override fun onSuccess(result: ArrayList<AppSetting>?, msg: String?) {
                    (result as ArrayList<AppSetting>?)?.forEach {
                        // Only the ec_orderTypeTime entry is used; if none is returned, time stays
                        // -1 and the pending getDefaultTime or showTimeDialog never runs.
                        if (it.keyStr == "ec_orderTypeTime") {
                            var realTime = 0
                            try {
                                // A null value counts as "0", and a non-numeric one leaves
                                // realTime at 0; for example "abc" sets time to 0, which is no
                                // longer -1, so later clicks stop refetching.
                                realTime = (it.valueStr?:"0").toInt()
                            } catch (e: Exception) { }

                            time = realTime
                            callOrderBody.bookingTimeSetting = time
                            // type records what the caller was waiting for: 1 from the booking
                            // radio, 2 from the time view and 0 from setup.
                            when (type) {
                                1 -> getDefaultTime()
                                2 -> showTimeDialog()
                            }
                        }
                    }
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    @SuppressLint("SetTextI18n")
    private fun checkPermission() {
        // Even after the runtime grant, checkPermissionByOps is also checked, and either failure
        // puts the no-permission text in the start address view.
        RxPermissions(activity!!).requestEach(ACCESS_FINE_LOCATION)
            .defaultScheduler()
            .subscribe {
                if (!it.granted) {
                    noLocationPermission = true
                    view!!.findViewById<TextView>(R.id.tv_start_address).text = "无定位权限，请设置出发地点"
                } else {
                    if (context?.checkPermissionByOps(ACCESS_FINE_LOCATION) != true) {
                        noLocationPermission = true
                        view!!.findViewById<TextView>(R.id.tv_start_address).text = "无定位权限，请设置出发地点"
                    } else
                        noLocationPermission = false
                }
            }.bind(this)
    }

    @SuppressLint("SetTextI18n")
    internal fun showTimeDialog() {
        val dialog = SelectTimeDialog()
        // Passes the loaded booking-time setting to the dialog under the time argument.
        dialog.withArguments("time" to time)
        // result[0] is displayed and stored as ridingTimeShow, and result[1] becomes ridingTime,
        // so a non-empty result needs at least two entries; a null or empty result leaves the
        // earlier values unchanged.
        dialog.setDialogListener { _, result ->
            if (!result.isNullOrEmpty()) {
                view!!.findViewById<TextView>(R.id.tv_time).text = result[0]
                callOrderBody.ridingTimeShow = result[0]
                callOrderBody.ridingTime = result[1]
            }
        }
        dialog.show(childFragmentManager, "std")
    }

    internal fun getDefaultTime() {
        val ca = Calendar.getInstance()

        val hourOfDay = ca.timeInMillis.toTime("HH").toInt()
        val currMin = ca.timeInMillis.toTime("mm").toInt()

        // Booking mode blanks both ride-time fields and the label so the user must choose through
        // the dialog; immediate mode stamps ridingTime with the current moment formatted by
        // toTime().
        if (callOrderBody.isBooking == 1) {
            callOrderBody.ridingTimeShow = ""
            callOrderBody.ridingTime = ""
            view!!.findViewById<TextView>(R.id.tv_time).text = ""
        } else {
            callOrderBody.ridingTimeShow = ""
            callOrderBody.ridingTime = ca.timeInMillis.toTime()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled results and null intents change nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1 && data != null) {
                val address = data.getStringExtra("name")
                val endCityId = data.getStringExtra("cityId")
                val latLng = data.getParcelableExtra<LatLng>("latLng")

                Log.d("Address", "快车目的地址返回，地址address = $address")
                Log.d("Address", "快车目的地址返回，城市cityId = $endCityId")

                // Fills in the destination fields and hands the whole order to the parent through
                // onEndAddressSelected.
                callOrderBody.destAddress = address
                callOrderBody.destLat = latLng.latitude
                callOrderBody.destLon = latLng.longitude
                callOrderBody.destCityId = endCityId

                if (parentFragment is MainFragment)
                    (parentFragment as MainFragment).onEndAddressSelected(callOrderBody)
            } else if (requestCode == 0 && data != null) {
                val latLng = data.getParcelableExtra<LatLng>("latLng")
                // Unlike onAddressChange, this branch also tells the parent through
                // onStartAddressChange, and null names or ids are stored in the order as empty
                // strings.
                startName = data.getStringExtra("name")
                startCity = data.getStringExtra("city")
                startCityId = data.getStringExtra("cityId")

                Log.d("Address", "快车起始地址返回，地址address = $startName")
                Log.d("Address", "快车起始地址返回，城市cityId = $startCityId")

                callOrderBody.depLat = latLng.latitude
                callOrderBody.depLon = latLng.longitude
                callOrderBody.depAddress = startName?: ""
                callOrderBody.depCityId = startCityId?: ""

                view!!.findViewById<TextView>(R.id.tv_start_address).text = startName

                if (parentFragment is MainFragment)
                    (parentFragment as MainFragment).onStartAddressChange(startCity?: "", startCityId?: "", callOrderBody)
            }
        }
    }

    /**
     * Called by the parent this fragment registered with; it overwrites the start state and the
     * departure fields that the start picker also writes, so whichever of the two runs last wins.
     */
    override fun onAddressChange(address: String, latLng: LatLng, cityName: String, cityId: String) {
        startName = address
        view!!.findViewById<TextView>(R.id.tv_start_address).text = address
        startLatLng = latLng
        startCity = cityName
        startCityId = cityId
        Log.d("Address", "快车地址定位，地址address = $startName")
        Log.d("Address", "快车地址定位，城市id = $cityId")
        callOrderBody.depAddress = address
        callOrderBody.depLat = latLng.latitude
        callOrderBody.depLon = latLng.longitude
        callOrderBody.depCityId = startCityId?: ""
    }

    override fun onDestroy() {
        // Undoes the listener registration made during setup before the fragment is destroyed.
        if (parentFragment is MainFragment)
            (parentFragment as MainFragment).removeOnCameraChangeListener(this)

        super.onDestroy()
    }
}
