/*
 * Fragment base that inflates contentViewId and reports visibility for lazy loading. The first
 * time the view is ready while userVisibleHint is true, it calls onFirstVisibleToUser; later
 * visibility events call onVisibleToUser. Visibility arrives either in onActivityCreated, when the
 * hint is already true, or in setUserVisibleHint, when the hint turns true after the view is
 * ready. onResume adds a call when returning from pause, and onDestroyView resets the flags so a
 * recreated view starts again with onFirstVisibleToUser. Like the other hosts, it collects request
 * disposables, owns a lazy loading dialog and toasts errors.
 */
package cn.kt.baselib.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.view.LoadingDialog
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * 布局由[contentViewId]给出；视图建好且对用户可见（userVisibleHint）时先调[onFirstVisibleToUser]，
 * 之后每次重新可见（或可见时从暂停中恢复）调[onVisibleToUser]
 */
abstract class BaseFragment : Fragment(), RequestHelper {

    private val disposables = CompositeDisposable()
    private var loadingDialog: LoadingDialog? = null
    /**
     * Blocks dispatch from setUserVisibleHint, which can arrive before the view exists.
     */
    private var viewReady = false
    private var firstVisible = true
    private var paused = false

    abstract fun contentViewId(): Int

    open fun onFirstVisibleToUser() {
    }

    open fun onVisibleToUser() {
    }

    /** 子类声明是否要沉浸式状态栏；嵌在别的碎片里的返回false。状态栏本身由宿主页面决定，这里只作声明 */
    open fun useImmersionBar(): Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(contentViewId(), container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewReady = true
        if (userVisibleHint) {
            dispatchVisible()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // A hint of false dispatches nothing, while each hint of true after the view is ready
        // dispatches again.
        if (isVisibleToUser && viewReady) {
            dispatchVisible()
        }
    }

    override fun onResume() {
        super.onResume()
        // After the first dispatch has cleared firstVisible, a pause followed by resume while
        // still visible calls onVisibleToUser. The very first resume is skipped because paused is
        // still false then.
        if (paused && viewReady && userVisibleHint && !firstVisible) {
            onVisibleToUser()
        }
        paused = false
    }

    override fun onPause() {
        paused = true
        super.onPause()
    }

    private fun dispatchVisible() {
        if (firstVisible) {
            firstVisible = false
            onFirstVisibleToUser()
        } else {
            onVisibleToUser()
        }
    }

    /** support 28 的 Fragment 没有 requireView */
    fun requireView(): View = view
            ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")

    fun showDialog(msg: String? = null, canCancel: Boolean = true) {
        val context = context ?: return
        val dialog = loadingDialog ?: LoadingDialog(context).also { loadingDialog = it }
        dialog.show(msg, canCancel)
    }

    fun dismissDialog() {
        loadingDialog?.dismiss()
    }

    override fun onBindHelper(disposable: Disposable) {
        disposables.add(disposable)
    }

    override fun onRequestFinish() {
        dismissDialog()
    }

    override fun errorToast(msg: String?) {
        val context = context
        if (!msg.isNullOrEmpty() && context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroyView() {
        viewReady = false
        // Resetting these lets the next view of this fragment get onFirstVisibleToUser again.
        firstVisible = true
        paused = false
        dismissDialog()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Disposes every registered request; the view-level cleanup has already run in
        // onDestroyView.
        disposables.clear()
        loadingDialog = null
        super.onDestroy()
    }
}
