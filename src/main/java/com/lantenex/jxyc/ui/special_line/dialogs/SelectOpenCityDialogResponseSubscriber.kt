/*
 * Handles the common/cityList response for SelectOpenCityDialog: it replaces the dialog's city
 * list and refreshes whatever adapter the RecyclerView holds. showToast hands errorToast to the
 * base subscriber.
 */
package com.lantenex.jxyc.ui.special_line.dialogs

import cn.kt.baselib.net.RequestHelper
import com.lantenex.jxyc.models.City
import com.lantenex.jxyc.net.RespSubscriber
import kotlinx.android.synthetic.main.dialog_select_city.*

class SelectOpenCityDialogResponseSubscriber(private val errorToast: Boolean,
                                             private val helper: RequestHelper,
                                             private val dialog: SelectOpenCityDialog
) :
        RespSubscriber<java.util.ArrayList<City>>(helper) {
    override fun onSuccess(t: java.util.ArrayList<City>?, statusInfo: String?) {
        val mCities = t
        // A null or empty response leaves the list empty rather than keeping old cities.
        dialog.mCities.clear()
        if (mCities?.isNotEmpty() == true) {
            dialog.mCities.addAll(mCities)
        }
        dialog.mRecyclerView.adapter?.notifyDataSetChanged()
    }

    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(errorCode: Int, msg: String) {
        super.onError(errorCode, msg)
    }

}
