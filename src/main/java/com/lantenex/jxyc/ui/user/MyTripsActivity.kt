/*
 * Lists the user's past trips in three tabbed pages (express car, taxi and special car) and offers
 * an invoice entry in the title bar. The fixed titles array sets the page count and tab labels,
 * while getItem maps each position to its list fragment, so both must change together when a trip
 * type is added.
 */
package com.lantenex.jxyc.ui.user

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager

import cn.kt.baselib.activity.TitleActivity

import com.flyco.tablayout.SlidingTabLayout

import com.lantenex.jxyc.R
import com.lantenex.jxyc.ui.express_car.fragments.ECTripListFragment
import com.lantenex.jxyc.ui.special_car.fragments.SPTripListFragment
import com.lantenex.jxyc.ui.taxi.fragments.TaxiTripListFragment

class MyTripsActivity:TitleActivity() {

    val titles= arrayOf("快车","出租车","专车")

    private val pageAdapter by lazy {
        object: FragmentPagerAdapter(supportFragmentManager){
            override fun getItem(p0: Int): Fragment {
                // Position 0 gives ECTripListFragment and 1 gives TaxiTripListFragment; any other
                // index, here only 2, falls through to SPTripListFragment.
                return when(p0){
                    0->ECTripListFragment()
                    1->TaxiTripListFragment()
                    else->SPTripListFragment()
                }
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
        setContentView(R.layout.activity_my_trips)
        setTitle(getString(R.string.str_home_my_trips))
        //开具发票
        tv_right.text="开具发票"
        tv_right.textSize=14f
        tv_right.setTextColor(Color.parseColor("#FF7D41"))
        tv_right.setOnClickListener {
            //开具发票
            startActivity(Intent(this, InvoiceActivity::class.java))
        }
        findViewById<ViewPager>(R.id.mViewPager).apply {
            offscreenPageLimit = titles.size
        }
        findViewById<ViewPager>(R.id.mViewPager).adapter=pageAdapter
        findViewById<SlidingTabLayout>(R.id.mTabLayout).setViewPager(findViewById<ViewPager>(R.id.mViewPager))
    }
}
