/*
 * Collects a taxi order in one lazily created CallOrderBody: departure, destination, immediate or
 * booked mode, ride time and an optional chosen car, then passes that body to the parent
 * MainFragment. The departure comes from the parent's onAddressChange callback or from
 * SelectAddressActivity with request code 0. The destination comes back under request code 1 and
 * the car under request code 5, all through onActivityResult. Booked rides need the
 * tc_orderTypeTime server setting, so the time picker waits until getSystemSet has filled time.
 * The fragment registers itself with the parent on first visibility and unregisters in onDestroy.
 */
package com.lantenex.jxyc.ui.taxi.fragments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.support.v4.view.ViewCompat
import android.util.Log
import android.util.TypedValue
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
import com.lantenex.jxyc.models.CarInfo
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.common.dialog.SelectTimeDialog
import com.lantenex.jxyc.ui.express_car.SelectAddressActivity
import com.lantenex.jxyc.ui.taxi.ChooseTaxiActivity
import com.lantenex.jxyc.utils.checkPermissionByOps
import com.tbruyelle.rxpermissions2.RxPermissions

import java.util.ArrayList
import java.util.Calendar

import kotlinx.android.synthetic.main.fragment_taxi_address.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class TaxiAddressFragment : BaseFragment(), MainFragment.OnAddressChangeListener {
    /**
     * 是否拒绝了权限
     */
    private var noLocationPermission: Boolean = false

    private var startLatLng: LatLng? = null

    private var startName: String? = null

    /**
     * Starts as an empty string, so the departure click guard asks for an open city until
     * onAddressChange or a request-0 result supplies a city id.
     */
    private var startCity: String? = ""

    private var startCityId: String? = ""

    /**
     * The single order body that every handler below mutates; the same instance is handed to the
     * parent on each address change.
     */
    private val callOrderBody: CallOrderBody by lazy {
        CallOrderBody()
    }

    /**
     * -1 means the system setting has not loaded yet; after loading it holds the parsed
     * tc_orderTypeTime value, and is 0 when that value is missing or not a number.
     */
    var time = -1

    override fun contentViewId(): Int = R.layout.fragment_taxi_address

    override fun useImmersionBar(): Boolean = false

    override fun onFirstVisibleToUser() {
        // dip(5) converts 5 dp to pixels for the elevation.
        ViewCompat.setElevation(rl_content, requireActivity().dip(5).toFloat())

        // 监听类型选择
        rg.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == R.id.rb_booking) {
                // Switching to booking drops any chosen driver and hides the car chooser, so a
                // booked order never keeps a driver picked in the other mode.
                callOrderBody.driverId = ""
                tv_time.visible()
                tv_choose_car.gone()
                tv_choose_car.text = ""
                callOrderBody.driverId = ""
                rb_booking.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                rb_now.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                callOrderBody.isBooking = 1
                // If the setting is not loaded, getSystemSet(1) calls getDefaultTime after
                // loading; either way booking mode ends with an empty ride time that the user must
                // pick.
                if (time == -1) {
                    getSystemSet(1)
                } else {
                    getDefaultTime()
                }
            } else {
                // Immediate mode hides the time row, and getDefaultTime stamps ridingTime with the
                // current time.
                callOrderBody.driverId = ""
                tv_time.gone()
                tv_choose_car.gone()
                rb_now.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                rb_booking.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                callOrderBody.isBooking = 0
                getDefaultTime()
            }
        }

        tv_time.setOnClickListener {
            // Before the setting has loaded, getSystemSet(2) opens the dialog once the value
            // arrives, so the dialog never receives -1.
            if (time == -1) {
                getSystemSet(2)
            } else {
                showTimeDialog()
            }
        }

        tv_choose_car.setOnClickListener {
            startActivityForResult<ChooseTaxiActivity>(5)
        }

        tv_start_address.setOnClickListener {
            // With no city id, the parent is asked to pick an open city instead of opening the
            // address picker.
            if (startCityId == null || startCityId?.isEmpty()!!) {
                Toast.makeText(requireActivity(), "请选择已开通服务的城市", Toast.LENGTH_SHORT).show()
                val parent = parentFragment
                if (parent is MainFragment) {
                    parent.chooseOpenCity()
                }
                return@setOnClickListener
            }
            // Request code 0 marks a departure pick; the start city is passed under the endCityId
            // and endCity keys.
            startActivityForResult<SelectAddressActivity>(0, Pair("endCityId", startCityId), Pair("endCity", startCity))
        }

        tv_end_address.setOnClickListener {
            // In booking mode ridingTime stays empty until the time dialog fills it, so this
            // blocks choosing a destination before a time.
            if (callOrderBody.isBooking == 1 && callOrderBody.ridingTime == "") {
                Toast.makeText(requireActivity(), "请选择预约时间", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // These two strings are treated as placeholder departure texts, not real addresses.
            if (startCityId == null || startCityId?.isEmpty()!! || startName == "请设置出发地点" || startName == "...") {
                Toast.makeText(requireActivity(), "请先选择出发地址", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Request code 1 with type 1 picks the destination inside the departure city.
            startActivityForResult<SelectAddressActivity>(1, "type" to 1, Pair("endCityId", startCityId), "endCity" to startCity)
        }

        (parentFragment as? MainFragment)?.addOnCameraChangeListener(this)

        checkPermission()

        // For the default immediate mode this sets ridingTime to now before the first order is
        // built.
        if (callOrderBody.isBooking != 1) {
            getDefaultTime()
        }

        // Type 0 only caches the setting and triggers no UI action.
        getSystemSet()
    }

    /**
     * 获取系统参数
     * @param type 1：获取后设置默认时间，2：获取后显示时间对话框
     */
    private fun getSystemSet(type: Int = 0) {
        // Scans the returned settings for tc_orderTypeTime, for example valueStr "30" gives time
        // 30, null becomes "0", and "abc" fails parsing and gives 0. The value is also copied into
        // bookingTimeSetting. Each matching entry repeats the type action.
        Api.get().get("tc/userOrder/getSystemSet")
                .defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<AppSetting>>(this@TaxiAddressFragment) {
                    override fun onSuccess(data: ArrayList<AppSetting>?, msg: String?) {
                        val list = data
                        if (list != null) {
                            for (ap in list) {
                                if (ap.keyStr == "tc_orderTypeTime") {
                                    time = try {
                                        Integer.parseInt(
                                                if (ap.valueStr == null) {
                                                    "0"
                                                } else {
                                                    ap.valueStr
                                                }
                                        )
                                    } catch (e: Exception) {
                                        0
                                    }
                                    callOrderBody.bookingTimeSetting = time
                                    if (type == 1) {
                                        getDefaultTime()
                                    } else if (type == 2) {
                                        showTimeDialog()
                                    }
                                }
                            }
                        }
                    }

                    override fun showToast(): Boolean = false
                })
    }

    private fun checkPermission() {
        // A denied request sets the flag and shows a placeholder; a granted request is checked
        // again through checkPermissionByOps, which can still mark the permission as missing.
        val d = RxPermissions(activity!!)
                .requestEach(Manifest.permission.ACCESS_FINE_LOCATION)
                .defaultScheduler()
                .subscribe {
                    if (!it.granted) {
                        noLocationPermission = true

                        tv_start_address.text = "无定位权限，请设置出发地点"
                    } else {
                        val context = context
                        if (context != null && context.checkPermissionByOps(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            noLocationPermission = false
                        } else {
                            noLocationPermission = true
                            tv_start_address.text = "无定位权限，请设置出发地点"
                        }
                    }
                }
        d.bind(this)
    }

    /**
     * 显示选择时间对话框
     */
    internal fun showTimeDialog() {
        val dialog = SelectTimeDialog().withArguments("time" to time)
        // A non-empty result must hold at least two entries, the display text at index 0 and the
        // value sent as ridingTime at index 1.
        dialog.setDialogListener { _, data ->
            if (data != null && !data.isEmpty()) {
                tv_time.text = data[0]
                callOrderBody.ridingTimeShow = data[0]
                callOrderBody.ridingTime = data[1]
            }
        }
        dialog.show(childFragmentManager, "std")
    }


    /**
     * 获取默认时间：预约用车，清空时间
     *              非预约用车，取当前时间
     */
    internal fun getDefaultTime() {
        // Booking clears the time fields so the user must choose a time. Otherwise ridingTime
        // becomes the current time in toTime's default format, while ridingTimeShow stays empty.
        val c = Calendar.getInstance()
        val hour = Integer.parseInt(toTime(c.timeInMillis, "HH"))
        val mins = Integer.parseInt(toTime(c.timeInMillis, "mm"))
        if (callOrderBody.isBooking == 1) {
            callOrderBody.ridingTimeShow = ""
            callOrderBody.ridingTime = ""
            tv_time.text = ""
        } else {
            callOrderBody.ridingTimeShow = ""
            callOrderBody.ridingTime = toTime(c.timeInMillis)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK results are applied, so a cancelled picker leaves the order body
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1 && data != null) {
                val name = data.getStringExtra("name")
                val cityId = data.getStringExtra("cityId")
                // The picker result is expected to always carry latLng, and its coordinates are
                // read without a null check.
                val latLng = data.getParcelableExtra<LatLng>("latLng")
                callOrderBody.destAddress = name
                callOrderBody.destLat = latLng.latitude
                callOrderBody.destLon = latLng.longitude
                callOrderBody.destCityId = cityId
                val parent = parentFragment
                if (parent is MainFragment) {
                    // The parent receives the full body once the destination is set.
                    parent.onEndAddressSelected(callOrderBody)
                }
            } else if (requestCode == 0 && data != null) {
                val latLng = data.getParcelableExtra<LatLng>("latLng")
                startName = data.getStringExtra("name")
                startCity = data.getStringExtra("city")
                startCityId = data.getStringExtra("cityId")
                callOrderBody.depLat = latLng.latitude
                callOrderBody.depLon = latLng.longitude
                callOrderBody.depAddress = startName ?: ""
                callOrderBody.depCityId = startCityId ?: ""
                // A departure picked by hand replaces the located one, and the parent is notified
                // with the new city so it can update.
                tv_start_address.text = startName
                (parentFragment as? MainFragment)?.onStartAddressChange(startCity
                        ?: "", startCityId ?: "", callOrderBody)
            } else if (requestCode == 5 && data != null) {
                // The "data" extra is cast to CarInfo; a null driverId is stored as an empty
                // string.
                val info = data.getSerializableExtra("data") as CarInfo
                tv_choose_car.text = info.vehicleNo
                callOrderBody.driverId = info.driverId ?: ""
            }
        }
    }

    /**
     * Called by the parent MainFragment after this fragment registered as its listener. It
     * overwrites every departure field, so a later call replaces a departure chosen in the picker.
     */
    override fun onAddressChange(address: String, latLng: LatLng, cityName: String, cityId: String) {
        startName = address
        tv_start_address.text = address
        startLatLng = latLng
        startCity = cityName
        startCityId = cityId

        Log.d("Address", "出租车地址定位，地址address = $startName")
        Log.d("Address", "出租车地址定位，城市id = $cityId")

        callOrderBody.depAddress = address
        callOrderBody.depLat = latLng.latitude
        callOrderBody.depLon = latLng.longitude
        callOrderBody.depCityId = startCityId ?: ""
    }

    override fun onDestroy() {
        (parentFragment as? MainFragment)?.removeOnCameraChangeListener(this)
        super.onDestroy()
    }

}
