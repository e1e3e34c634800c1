/*
 * Shows the user's coupons as swipeable pages under a tab strip, one page per entry of the
 * coupons_type string array. Each page comes from CouponsFragment.instance with its position, and
 * the tab layout reads its labels from the adapter's page titles, so the array alone sets how many
 * tabs and pages appear.
 */
package com.lantenex.jxyc.ui.user

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager

import cn.kt.baselib.activity.TitleActivity

import com.flyco.tablayout.SlidingTabLayout

import com.lantenex.jxyc.R
import com.lantenex.jxyc.ui.user.fragments.CouponsFragment

class MyCouponsActivity:TitleActivity() {

    val titles by lazy { resources.getStringArray(R.array.coupons_type) }
    private val pageAdapter by lazy {
        object:FragmentPagerAdapter(supportFragmentManager){
            override fun getItem(p0: Int): Fragment {
                return CouponsFragment.instance(p0)
            }

            override fun getCount(): Int {
                return titles.size
            }

            override fun getPageTitle(position: Int): CharSequence {
                return titles[position]
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_coupons)
        setTitle(getString(R.string.str_home_my_coupons))
        findViewById<ViewPager>(R.id.mViewPager).apply {
            // Keeping as many offscreen pages as there are titles leaves every coupon page alive
            // once it has been created.
            offscreenPageLimit = titles.size
        }
        findViewById<ViewPager>(R.id.mViewPager).adapter=pageAdapter
        findViewById<SlidingTabLayout>(R.id.mTabLayout).setViewPager(findViewById<ViewPager>(R.id.mViewPager))

    }
}
