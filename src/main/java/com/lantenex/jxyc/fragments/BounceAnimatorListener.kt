package com.lantenex.jxyc.fragments

import android.animation.Animator
import android.widget.ImageView

import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.visible

import com.lantenex.jxyc.R

import org.jetbrains.anko.imageResource

internal class BounceAnimatorListener(val owner: BounceAnimationFactory): Animator.AnimatorListener {
    override fun onAnimationEnd(animation: Animator) {
        // When the bounce ends, the animated image rests on ic_pin and the static pin_img
        // reappears.
        owner.fragment.view!!.findViewById<ImageView>(R.id.animate_img).imageResource = R.mipmap.ic_pin

        owner.fragment.view!!.findViewById<ImageView>(R.id.pin_img).visible()
    }

    override fun onAnimationStart(animation: Animator) {
        // pin_img stays hidden while the frames play.
        owner.fragment.view!!.findViewById<ImageView>(R.id.pin_img).invisible()
    }

    override fun onAnimationRepeat(animation: Animator) {

    }

    override fun onAnimationCancel(animation: Animator) {

    }
}
