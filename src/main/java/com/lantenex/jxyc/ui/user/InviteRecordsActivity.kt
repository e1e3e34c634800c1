/*
 * Shows invite records as swipeable tabbed pages. The invite_type string array sets both the
 * number of pages and their tab titles, and each page is an InviteRecordsFragment built from its
 * position. onCreate sets the layout first, then attaches the adapter, then binds the tab layout
 * to the pager.
 */
package com.lantenex.jxyc.ui.user

import android.os.Bundle
import android.support.v4.app.FragmentPagerAdapter

import cn.kt.baselib.activity.TitleActivity

import com.lantenex.jxyc.R
import com.lantenex.jxyc.ui.user.fragments.InviteRecordsFragment

import kotlinx.android.synthetic.main.activity_invite_records.*

class InviteRecordsActivity : TitleActivity() {
    // Adding or removing an entry in invite_type adds or removes a tab, because getCount and
    // getPageTitle both read this array.
    val mTitles by lazy {
        resources.getStringArray(R.array.invite_type)
    }

    private val mAdapter by lazy {
        object : FragmentPagerAdapter(supportFragmentManager) {
            /**
             * The page index is passed straight through, so position 0 pairs with the first title
             * in the array.
             */
            override fun getItem(position: Int) = InviteRecordsFragment.instance(position)

            override fun getCount() = mTitles.size

            override fun getPageTitle(position: Int) = mTitles[position]

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_records)
        setTitle(getString(R.string.str_invite_records))

        mViewPager.adapter = mAdapter
        // Keeps up to two pages on each side of the current page alive. For example, with three
        // titles, all pages stay loaded once created.
        mViewPager.offscreenPageLimit = 2
        mTabLayout.setViewPager(mViewPager)
    }


}
