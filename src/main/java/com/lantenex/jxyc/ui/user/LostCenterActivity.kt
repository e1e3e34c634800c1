/*
 * Lost-and-found screen that shows LostInfo items in a two-column grid below a header view. The
 * adapter is bound to mInfos, so getData fills that list and then tells the adapter to redraw.
 */
package com.lantenex.jxyc.ui.user

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.LostInfo
import com.lantenex.jxyc.ui.user.adapters.LostInfoAdapter
import kotlinx.android.synthetic.main.activity_lost_center.*

class LostCenterActivity : TitleActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {

    private val mInfos = ArrayList<LostInfo>()
    private val mAdapter by lazy {
        LostInfoAdapter(mInfos)
    }

    private val headView by lazy {
        // The header is inflated against the recycler as parent but not attached to it, so it gets
        // that parent's layout params and the adapter can then add it as a header.
        layoutInflater.inflate(R.layout.header_lost_center, mSwipeRefreshLayout.mRecyclerView, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lost_center)
        setTitle("失物招领")

        mSwipeRefreshLayout.setLayoutManager(GridLayoutManager(this, 2))
        mSwipeRefreshLayout.setOnRefreshListener(this)
        // The header is given to the adapter before the adapter is attached to the list.
        mAdapter.setHeaderView(headView)
        mSwipeRefreshLayout.setAdapter(mAdapter)

        getData()
    }

    // Fills the list with placeholder entries
    private fun getData() {
        // The range 0..10 includes both ends, so this adds 11 entries.
        for (item in 0..10) {
            mInfos.add(LostInfo())
        }
        mAdapter.notifyDataSetChanged()
    }

    // Stops the refresh indicator when a request has finished.
    override fun onRequestFinish() {
        super.onRequestFinish()
        mSwipeRefreshLayout.setRefreshing(false)
    }

    override fun onRefresh() {

    }

    override fun onLoadMore() {

    }
}
