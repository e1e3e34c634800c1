/*
 * Replaces the owner's open-city list with the server result. If no city id is chosen yet, it
 * finds the selected city by name, stores that city's id and rechecks which modules are available.
 */
package com.lantenex.jxyc.fragments

import cn.kt.baselib.net.RequestHelper
import com.lantenex.jxyc.models.City
import com.lantenex.jxyc.net.RespSubscriber

class OpenCitySubscriber(
        private val errorToast: Boolean,
        private val helper: RequestHelper,
        baseHelper: RequestHelper?,
        private val owner: MainFragment
) : RespSubscriber<ArrayList<City>>(baseHelper) {
    override fun onSuccess(t: ArrayList<City>?, msg: String?) {
        val data = t
        // The list is cleared first, so a null or empty response leaves it empty rather than
        // stale.
        owner.mCities.clear()
        if (!data.isNullOrEmpty()) {
            owner.mCities.addAll(data)
            //获取对应城市id
            if (owner.selectCityId.isEmpty()) {
                val city = owner.mCities.find { it.city == owner.selectCity }
                city?.let {
                    // A matched city with a null id stores an empty string, and
                    // checkAvailableModule still runs. With no match, neither happens.
                    owner.selectCityId = it.id ?: ""
                    owner.checkAvailableModule()
                }
            }
        }
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

    override fun showToast(): Boolean = errorToast
}
