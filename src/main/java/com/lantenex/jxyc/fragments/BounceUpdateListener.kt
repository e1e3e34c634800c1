package com.lantenex.jxyc.fragments

import android.animation.ValueAnimator
import android.widget.ImageView

import com.lantenex.jxyc.R

import org.jetbrains.anko.imageResource

internal class BounceUpdateListener(val owner: BounceAnimationFactory): ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        val animatedValue = animator.animatedValue as Int
        // Maps the 0..100 animated value onto a frame; with 10 frames, 55 gives index 5, and 100
        // gives 10, skipped below.
        val index = animatedValue * owner.fragment.zpins.size / 100
        if (index >= 0 && index < owner.fragment.zpins.size) {
            owner.fragment.view!!.findViewById<ImageView>(R.id.animate_img).imageResource = owner.fragment.zpins[index]
        }
    }
}
