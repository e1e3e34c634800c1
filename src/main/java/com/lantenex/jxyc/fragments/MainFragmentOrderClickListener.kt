/*
 * Order button tap: in back mode it cancels the order through the fragment. Otherwise it opens
 * MessageCenterActivity after checkLogin.
 */
package com.lantenex.jxyc.fragments

import android.view.View
import com.lantenex.jxyc.ui.user.MessageCenterActivity
import org.jetbrains.anko.support.v4.startActivity

class MainFragmentOrderClickListener(private val fragment: MainFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        if (fragment.isBackMode) {
            fragment.cancelOrder()
        } else {
            fragment.checkLogin {
                fragment.startActivity<MessageCenterActivity>()
            }
        }
    }
}
