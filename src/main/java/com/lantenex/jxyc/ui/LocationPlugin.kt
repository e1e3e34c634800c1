/*
 * Replaces the chat extension's location entry with its own title and icon. A tap opens
 * ChatMapActivity for a result from the current fragment, with request code 134, so the result is
 * delivered back to that fragment; with no fragment, the tap does nothing.
 */
package com.lantenex.jxyc.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.app.Fragment
import com.lantenex.jxyc.R
import io.rong.imkit.RongExtension
import io.rong.imkit.plugin.DefaultLocationPlugin
import org.jetbrains.anko.internals.AnkoInternals

class LocationPlugin : DefaultLocationPlugin() {
    override fun obtainTitle(context: Context?): String {
        return "定位"
    }

    override fun onClick(currentFragment: Fragment?, extension: RongExtension?) {
        if (currentFragment != null) {
            currentFragment.startActivityForResult(AnkoInternals.createIntent(currentFragment.requireActivity(), ChatMapActivity::class.java, arrayOf()), 134)
        }
    }

    override fun obtainDrawable(context: Context?): Drawable {
        return context!!.resources!!.getDrawable(R.drawable.position_fill)
    }
}
