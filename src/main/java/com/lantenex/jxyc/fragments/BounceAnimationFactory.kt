package com.lantenex.jxyc.fragments

import android.animation.ValueAnimator
import android.view.animation.AccelerateDecelerateInterpolator

class BounceAnimationFactory(val fragment: MainFragment): () -> ValueAnimator {
    override fun invoke(): ValueAnimator {
        // Runs 0 up to 100 and back to 0, so frames play forward then in reverse within 1.2 s.
        val animator = ValueAnimator.ofInt(0, 100, 0)
        animator.addUpdateListener(BounceUpdateListener(this))
        animator.addListener(BounceAnimatorListener(this))
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.duration = 1200L
        return animator
    }
}
