/*
 * Shows an order's track page in a WebView. create stores type and orderId as arguments, and the
 * first visibility builds the URL from them and loads it.
 */
package com.lantenex.jxyc.fragments

import android.util.Log
import android.webkit.WebView
import cn.kt.baselib.fragment.BaseFragment
import com.lantenex.jxyc.R
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.utils.zmSetup
import org.jetbrains.anko.support.v4.withArguments

class RoadMapFragment : BaseFragment() {

    companion object {
        fun create(type: Int, orderId: String) = RoadMapFragment().withArguments("type" to type, "orderId" to orderId)
    }

    override fun contentViewId(): Int = R.layout.fragment_web

    override fun onFirstVisibleToUser() {
        requireView().findViewById<WebView>(R.id.web).zmSetup(requireContext())
        // Missing arguments give null and a missing key gives -1; either one falls to the else
        // branch.
        val type = arguments?.getInt("type", -1)
        val orderId = arguments?.getString("orderId")
        // The type picks the path segment: 1 gives sp, 2 gives tc, 3 gives ec, and any other value
        // gives sp.
        val url = when (type) {
            1 -> Api.BASE_URL + "api/sp/orderTrackH5?orderId=$orderId&type=1"

            2 -> Api.BASE_URL + "api/tc/orderTrackH5?orderId=$orderId&type=1"

            3 -> Api.BASE_URL + "api/ec/orderTrackH5?orderId=$orderId&type=1"

            else -> Api.BASE_URL + "api/sp/orderTrackH5?orderId=$orderId&type=1"
        }
        requireView().findViewById<WebView>(R.id.web).loadUrl(url)
        Log.d("Order", url)
    }
}
