/*
 * List fragment built on a fixed layout that holds a SwipeRefreshRecyclerLayout and an empty-state
 * TextView. onViewCreated sets the layout's mode, its refresh listener and the subclass adapter.
 * It also registers an observer that re-checks the empty view after changes, insertions and
 * removals. Refresh and load-more callbacks are forwarded to overridable methods, and
 * onRequestFinish also stops the refresh indicator.
 */
package cn.kt.baselib.fragment

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.lantenex.jxyc.R

/**
 * 列表碎片：下拉刷新调[pullDownRefresh]，滑到底部调[loadMore]，请求结束收起刷新
 */
abstract class RecyclerFragment : BaseFragment(), SwipeRefreshRecyclerLayout.OnRefreshListener {

    lateinit var mSwipeRefreshLayout: SwipeRefreshRecyclerLayout
    private var emptyView: TextView? = null

    override fun contentViewId(): Int = R.layout.base_fragment_recycler

    abstract fun setAdapter(): RecyclerView.Adapter<*>

    open fun getMode(): SwipeRefreshRecyclerLayout.Mode = SwipeRefreshRecyclerLayout.Mode.Both

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mSwipeRefreshLayout = view.findViewById(R.id.base_swipe_layout)
        emptyView = view.findViewById(R.id.base_tv_empty)
        mSwipeRefreshLayout.setMode(getMode())
        mSwipeRefreshLayout.setOnRefreshListener(this)
        val adapter = setAdapter()
        mSwipeRefreshLayout.setAdapter(adapter)
        // Only the callbacks that can change the item count are observed, since checkEmpty depends
        // only on the count.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                checkEmpty()
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                checkEmpty()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                checkEmpty()
            }
        })
    }

    /** 列表为空时显示的提示和图片 */
    fun addEmptyView(text: String, img: Int = 0) {
        emptyView?.let {
            it.text = text
            // An img of 0 means no top drawable.
            it.setCompoundDrawablesWithIntrinsicBounds(0, img, 0, 0)
        }
        checkEmpty()
    }

    private fun checkEmpty() {
        val view = emptyView ?: return
        // The empty view stays hidden until addEmptyView has set non-empty text, and it shows only
        // while the adapter reports zero items. A header or footer in the adapter counts as an
        // item.
        if (view.text.isNullOrEmpty() || (mSwipeRefreshLayout.adapter?.itemCount ?: 0) > 0) {
            view.gone()
        } else {
            view.visible()
        }
    }

    override fun onRefresh() {
        pullDownRefresh()
    }

    override fun onLoadMore() {
        loadMore()
    }

    /** 下拉刷新；子类先调super再请求第一页 */
    open fun pullDownRefresh() {
        mSwipeRefreshLayout.loadMoreText = null
        mSwipeRefreshLayout.isRefreshing = true
    }

    /** 加载更多；子类先调super再请求下一页 */
    open fun loadMore() {
    }

    override fun onRequestFinish() {
        super.onRequestFinish()
        // A request can finish before onViewCreated has run or after a failed setup, and the check
        // avoids UninitializedPropertyAccessException.
        if (::mSwipeRefreshLayout.isInitialized) {
            mSwipeRefreshLayout.isRefreshing = false
        }
    }
}
