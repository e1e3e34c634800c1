/*
 * Adds a camera entry, titled and given an icon, to the RongIM extension panel; a click goes to
 * the host RongChatActivity's takePic.
 */
package com.lantenex.jxyc.ui

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.support.v4.app.Fragment

import com.lantenex.jxyc.R

import io.rong.imkit.RongExtension
import io.rong.imkit.plugin.IPluginModule

class TakePicPlugin:IPluginModule {
    /**
     * Camera results are handled in RongChatActivity instead.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    /**
     * Nothing happens when the host is any other activity.
     */
    override fun onClick(fragment: Fragment?, extension: RongExtension?) {
        (fragment?.activity as? RongChatActivity)?.takePic()
    }

    override fun obtainTitle(context: Context?): String = "相机"

    override fun obtainDrawable(context: Context?): Drawable =  context!!.resources!!.getDrawable(R.drawable.camera)
}
