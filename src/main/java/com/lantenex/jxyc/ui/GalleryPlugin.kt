/*
 * Adds an image entry to the Rong IM chat extension, using this app's photo icon and a fixed
 * title; the picking behaviour is inherited from ImagePlugin.
 */
package com.lantenex.jxyc.ui

import android.content.Context
import android.graphics.drawable.Drawable

import com.lantenex.jxyc.R

import io.rong.imkit.plugin.ImagePlugin

class GalleryPlugin : ImagePlugin() {
    override fun obtainDrawable(context: Context?): Drawable {
        return context!!.resources!!.getDrawable(R.drawable.photo)
    }

    override fun obtainTitle(context: Context?): String {
        return "图片"
    }
}
