/*
 * Handles the destination-city response for SelectOpenCity2Dialog by replacing the dialog's city
 * list and, for longer lists, capping the list height. showToast hands errorToast to the base
 * subscriber.
 */
package com.lantenex.jxyc.ui.special_line.dialogs

import cn.kt.baselib.net.RequestHelper
import com.lantenex.jxyc.models.City
import com.lantenex.jxyc.net.RespSubscriber
import kotlinx.android.synthetic.main.dialog_select_city2.*
import org.jetbrains.anko.dip

class SelectOpenCity2DialogResponseSubscriber(private val errorToast: Boolean,
                                              private val helper: RequestHelper,
                                              private val dialog: SelectOpenCity2Dialog
) :
        RespSubscriber<java.util.ArrayList<City>>(helper) {
    override fun onSuccess(t: java.util.ArrayList<City>?, statusInfo: String?) {
        val mCities = t
        // A null or empty response still clears the list, so stale cities disappear.
        dialog.mCities.clear()
        if (mCities?.isNotEmpty() == true) {
            dialog.mCities.addAll(mCities)
        }
        dialog.openCityAdapter.notifyDataSetChanged()
        // With 5 or more cities the list is fixed at 220dp; with 4 or fewer its height is left as
        // laid out.
        if(dialog.mCities.size >= 5){
            dialog.mRecyclerView.layoutParams.height = dialog.requireActivity().dip(220)
            dialog.mRecyclerView.requestLayout()

        }
    }

    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(errorCode: Int, msg: String) {
        super.onError(errorCode, msg)
    }

}
