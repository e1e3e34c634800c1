/*
 * Uses only the first banner of the returned list as the home tip. It stores that banner on the
 * owner, sets the tip text to its title, and shows the tip only when the banner's state is 1. An
 * empty list clears showAd and hides the tip, and a null list changes nothing.
 */
package com.lantenex.jxyc.fragments

import android.widget.TextView
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Banner
import com.lantenex.jxyc.net.RespSubscriber

class TopAdSubscriber(
        private val errorToast: Boolean,
        private val helper: RequestHelper,
        baseHelper: RequestHelper?,
        private val owner: MainFragment
) : RespSubscriber<ArrayList<Banner>>(baseHelper) {
    override fun onSuccess(t: ArrayList<Banner>?, msg: String?) {
        val data = t
        if (data != null) {
            if (data.isNotEmpty()) {
                // showAd stays true even when the state is not 1 and the tip ends up hidden.
                owner.showAd = true
                owner.homeAd = data[0]
                owner.requireView().findViewById<TextView>(R.id.tv_home_tip).text =
                        owner.homeAd?.title
                if (owner.homeAd?.state == 1) {
                    owner.requireView().findViewById<TextView>(R.id.tv_home_tip).visible()
                } else {
                    owner.requireView().findViewById<TextView>(R.id.tv_home_tip).gone()
                }
            } else {
                // Only this empty-list branch sets showAd to false. homeAd keeps any banner stored
                // by an earlier response.
                owner.showAd = false
                owner.requireView().findViewById<TextView>(R.id.tv_home_tip).gone()
            }
        }
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

    override fun showToast(): Boolean = errorToast
}
