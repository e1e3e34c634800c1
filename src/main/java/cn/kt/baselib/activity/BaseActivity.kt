/*
 * Base activity that keeps every live instance in one static list, lazily creates a single loading
 * dialog per activity, and collects request disposables so they are cleared on destroy. Subclasses
 * show the dialog before a request, and onRequestFinish hides it. onDestroy sets the destroyed
 * flag first, so any later showDialog or errorToast call does nothing. It then dismisses the
 * dialog, clears the disposables and removes the activity from the list.
 */
package cn.kt.baselib.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.view.LoadingDialog
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

open class BaseActivity : AppCompatActivity(), RequestHelper {

    private val disposables = CompositeDisposable()
    private var loadingDialog: LoadingDialog? = null
    private var destroyed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Added here and removed in onDestroy, so the list holds only activities that have been
        // created and not yet destroyed; closeAll depends on this.
        activities.add(this)
    }

    /**
     * 显示加载框，请求结束时（onRequestFinish）收起
     */
    fun showDialog(msg: String? = null, canCancel: Boolean = true) {
        if (isFinishing || destroyed) return
        val dialog = loadingDialog ?: LoadingDialog(this).also { loadingDialog = it }
        dialog.show(msg, canCancel)
    }

    fun dismissDialog() {
        loadingDialog?.dismiss()
    }

    fun isDestroy(): Boolean = destroyed

    /** 关闭所有页面 */
    fun closeAll() {
        // Iterating a copy keeps the loop independent of onDestroy removing entries from the
        // shared list.
        for (activity in ArrayList(activities)) {
            activity.finish()
        }
    }

    override fun onBindHelper(disposable: Disposable) {
        disposables.add(disposable)
    }

    override fun onRequestFinish() {
        dismissDialog()
    }

    override fun errorToast(msg: String?) {
        if (!msg.isNullOrEmpty() && !destroyed) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        destroyed = true
        dismissDialog()
        // clear disposes every registered disposable, and the container stays usable afterwards.
        disposables.clear()
        activities.remove(this)
        super.onDestroy()
    }

    companion object {
        private val activities = ArrayList<BaseActivity>()
    }
}
