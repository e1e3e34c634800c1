/*
 * Applies a plate search reply to ChooseTaxiActivity by replacing its mCars list and refreshing
 * the RecyclerView. The constructor flag decides whether failures are toasted, and errors pass
 * unchanged to RespSubscriber.
 */
package com.lantenex.jxyc.ui.taxi

import cn.kt.baselib.net.RequestHelper
import com.lantenex.jxyc.models.CarInfo
import com.lantenex.jxyc.net.RespSubscriber
import kotlinx.android.synthetic.main.activity_choose_taxi.*

class ChooseTaxiSearchSubscriber(private val errorToast: Boolean, private val activity: ChooseTaxiActivity, helper: RequestHelper) : RespSubscriber<ArrayList<CarInfo>>(helper) {
    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onSuccess(data: ArrayList<CarInfo>?, message: String?) {
        var list = data
        // The list is cleared first, so a null or empty reply leaves no rows.
        activity.mCars.clear()
        if (list != null && list.isNotEmpty()) {
            activity.mCars.addAll(list)
        }

        activity.mRecyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
