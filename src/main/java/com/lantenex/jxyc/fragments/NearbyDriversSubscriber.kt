/*
 * Turns the nearby-driver list into a JSON message with code 201 and a comma-joined id string,
 * then passes it to the owning MainFragment. A null list sends nothing, and an empty list sends an
 * empty id string.
 */
package com.lantenex.jxyc.fragments

import android.util.Log
import cn.kt.baselib.net.RequestHelper
import com.lantenex.jxyc.models.NearbyDriver
import com.lantenex.jxyc.net.RespSubscriber
import org.json.JSONObject

class NearbyDriversSubscriber(
        private val errorToast: Boolean,
        private val helper: RequestHelper,
        baseHelper: RequestHelper?,
        private val owner: MainFragment
) : RespSubscriber<ArrayList<NearbyDriver>>(baseHelper) {
    override fun onSuccess(t: ArrayList<NearbyDriver>?, msg: String?) {
        val data = t
        Log.d("MainMap", "附近司机个数 = ${data?.size}")
        if (data != null) {
            val info = JSONObject()
            info.put("code", 201)
            var ids = ""
            data.forEach {
                // The first id starts the string and each later id is appended after a comma. For
                // example, ids 3, 7 and 9 give "3,7,9".
                if (ids.isBlank()) {
                    ids = "${it.id}"
                } else {
                    ids = ids + "," + it.id
                }
            }
            info.put("data", ids)
            owner.sendDriversDearing(info)
        }
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

    /**
     * Error toasts appear only when the creator passed true.
     */
    override fun showToast(): Boolean = errorToast
}
