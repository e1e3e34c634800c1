/*
 * Handles the city-list response for SelectOpenCityDialog. On success it replaces the dialog's
 * mCities contents, refreshes its RecyclerView, and sends the list as a local broadcast with the
 * action ".action.refresh_cities". Errors go to the RespSubscriber handling.
 */
package com.lantenex.jxyc.ui.common.dialog

import android.content.Intent
import android.support.v4.content.LocalBroadcastManager

import cn.kt.baselib.net.RequestHelper

import com.lantenex.jxyc.models.City
import com.lantenex.jxyc.net.RespSubscriber

import kotlinx.android.synthetic.main.dialog_select_city.*

class CitiesSubscriber(
        private val errorToast: Boolean,
        private val helper: RequestHelper,
        subscriberHelper: RequestHelper,
        private val dialog: SelectOpenCityDialog) : RespSubscriber<ArrayList<City>>(subscriberHelper) {
    // A null or empty payload leaves the list empty.
    override fun onSuccess(data: ArrayList<City>?, message: String?) {
        val cities = data
        // Clearing first means each successful response replaces the shown cities instead of
        // appending to them.
        dialog.mCities.clear()
        if (cities != null && !cities.isNullOrEmpty()) {
            dialog.mCities.addAll(cities)
        }
        dialog.mRecyclerView.adapter?.notifyDataSetChanged()

        // Share the refreshed city list with other screens
        val intent = Intent(".action.refresh_cities")
        // The dialog's own list is the extra, so receivers get exactly the cities now shown.
        intent.putExtra("data", dialog.mCities)
        // context!! throws if the dialog is no longer attached when the response arrives.
        LocalBroadcastManager.getInstance(dialog.context!!).sendBroadcast(intent)
    }

    override fun showToast(): Boolean = errorToast

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
