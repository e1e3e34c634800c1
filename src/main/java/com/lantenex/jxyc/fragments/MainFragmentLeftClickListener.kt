/*
 * Left button tap: in back mode it resets the fragment's UI. Otherwise, after checkLogin, it calls
 * openLeft on whatever isMainAct passes to its block.
 */
package com.lantenex.jxyc.fragments

import android.view.View

class MainFragmentLeftClickListener(private val fragment: MainFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        if (fragment.isBackMode) {
            fragment.resetUI()
        } else {
            fragment.checkLogin {
                fragment.isMainAct {
                    it.openLeft()
                }
            }
        }
    }
}
