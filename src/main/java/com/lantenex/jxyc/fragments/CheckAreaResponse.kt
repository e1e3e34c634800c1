package com.lantenex.jxyc.fragments

import cn.kt.baselib.net.RequestHelper

import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.PolygonOptions
import com.google.gson.JsonArray
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.special_line.models.OpenArea

import org.json.JSONArray
import org.json.JSONException

/**
 * Each returned string is a JSON array of lat/lon points forming one service area; next runs only
 * if latLng lies inside one.
 */
class CheckAreaResponse(val errorToast: Boolean, val helper: RequestHelper, baseHelper: RequestHelper, val fragment: MainFragment, val latLng: LatLng, val type: Int, val cityId: String, val next: () -> Unit): RespSubscriber<JsonArray>(baseHelper) {
    override fun onSuccess(t: JsonArray?, message: String?) {
        val data: JsonArray? = t
        val areaMapList = arrayListOf<OpenArea>()
        data?.forEach {
            try {
                val area = OpenArea()
                // A malformed area string is logged and skipped, so the remaining areas are still
                // checked.
                val jsonArray = JSONArray(it.asString)
                val points = arrayListOf<LatLng>()
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    // A missing lat or lon becomes NaN rather than throwing.
                    val lat = obj.optDouble("lat")
                    val lon = obj.optDouble("lon")
                    points.add(LatLng(lat, lon))
                }
                area.points = points
                areaMapList.add(area)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        var isContains = false
        for (area in areaMapList) {
            // contains needs a real map polygon, so an invisible one is added and removed after
            // each test.
            val options = PolygonOptions()
            options.addAll(area.points)
            options.visible(false)
            val p = fragment.aMap.addPolygon(options)
            isContains = p.contains(latLng)
            p.remove()

            if (isContains) {
                break
            }
        }
        // Null or empty data leaves isContains false, so listeners get outArea.
        if (!isContains) {
            // 超出服务范围，通知监听者
            ArrayList(fragment.areaChangeListeners).forEach {
                it.outArea(type, areaMapList, latLng, cityId)
            }
        } else {
            // 在服务范围内，继续回调逻辑
            next()
        }
    }

    override fun onError(code: Int, message: String) {
        super.onError(code, message)
    }

    override fun showToast(): Boolean = errorToast
}
