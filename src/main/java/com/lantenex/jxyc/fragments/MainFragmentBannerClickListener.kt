/*
 * Handles a tap on the home banner by branching on the fragment's current homeAd urlType. A null
 * ad or a type outside 1 to 4 does nothing.
 */
package com.lantenex.jxyc.fragments

import android.view.View
import cn.kt.baselib.activity.WebViewActivity
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.ui.user.BuyDeductionActivity
import com.lantenex.jxyc.ui.user.RecommendFriendsActivity
import org.jetbrains.anko.support.v4.startActivity

class MainFragmentBannerClickListener(private val fragment: MainFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.homeAd?.let {
            when (it.urlType) {
                // Types 1 and 2 open a web page. Type 1 puts Api.BASE_URL in front of urlHtml;
                // type 2 uses urlHtml as it is, or an empty string if it is null.
                1, 2 -> fragment.startActivity<WebViewActivity>(
                        "url" to (if (it.urlType == 1) Api.BASE_URL + it.urlHtml else it.urlHtml ?: ""),
                        "title" to it.title //标题
                )
                // Types 3 and 4 open their screens only through checkLogin.
                3 -> fragment.checkLogin {
                    fragment.startActivity<BuyDeductionActivity>()
                }
                4 -> fragment.checkLogin {
                    fragment.startActivity<RecommendFriendsActivity>()
                }
            }
        }
    }
}
