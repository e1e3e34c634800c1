/*
 * Shows a full-screen, swipeable guide of three bundled images, each in a GuideImageFragment. It
 * records in MMKV that the guide has been seen by writing "isFirst" as false as soon as it opens.
 */
package com.lantenex.jxyc.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentStatePagerAdapter
import android.view.WindowManager

import cn.kt.baselib.activity.BaseActivity

import com.lantenex.jxyc.R
import com.lantenex.jxyc.fragments.GuideImageFragment

import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_guide.*

class GuideActivity : BaseActivity() {

    val imagesRes: Array<Int> = arrayOf(R.mipmap.page1, R.mipmap.page2, R.mipmap.page3)
    private val pageAdapter by lazy {
        object : FragmentStatePagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return GuideImageFragment.instance(position, "res:///" + imagesRes[position])
            }

            override fun getCount(): Int {
                return imagesRes.size
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Written on create, so leaving the guide before the last page still marks it as seen.
        MMKV.defaultMMKV().encode("isFirst", false)
        mViewPager.adapter = pageAdapter
        // With three pages and a limit of 3, every page stays loaded once it has been created.
        mViewPager.offscreenPageLimit = 3
    }
}
