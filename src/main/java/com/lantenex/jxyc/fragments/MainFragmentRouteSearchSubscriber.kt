/*
 * Receives the driving-route search result for the given start and end points. It draws that route
 * on the fragment, or resets the fragment's UI if callState is -1 when the result arrives.
 */
package com.lantenex.jxyc.fragments

import android.util.Log
import cn.kt.baselib.net.RequestHelper
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.DriveRouteResult
import com.lantenex.jxyc.net.HttpSubscriber

class MainFragmentRouteSearchSubscriber(private val fragment: MainFragment,
                                        private val start: LatLonPoint,
                                        private val end: LatLonPoint,
                                        helper: RequestHelper)
    : HttpSubscriber<DriveRouteResult>(helper) {
    override fun onNext(t: DriveRouteResult?) {
        super.onNext(t)
        // The state is read when the response arrives, not when the search was sent. A reply that
        // lands after callState became -1 resets the UI and draws no route.
        if (fragment.callState == -1) {
            fragment.resetUI()
            return
        }
        // Only the first returned path is drawn. A null result or empty paths draws nothing and
        // leaves the UI unchanged.
        if (t?.paths != null && t.paths!!.isNotEmpty()) {
            fragment.drawDriveOverlay(t.paths!![0], start, end)
            Log.d("MainMap", "绘制路线....")
        }
    }

    override fun onError(t: Throwable?) {
        super.onError(t)
    }
}
