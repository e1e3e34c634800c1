package cn.kt.baselib.net

import io.reactivex.disposables.Disposable

/**
 * 请求的宿主（Activity、Fragment、DialogFragment）：持有请求以便销毁时取消，
 * 请求结束时收起加载框，出错时提示。
 */
interface RequestHelper {

    /** 请求开始时登记，宿主销毁时取消 */
    fun onBindHelper(disposable: Disposable)

    /** 请求结束（成功或失败） */
    fun onRequestFinish()

    /** 错误提示 */
    fun errorToast(msg: String?)
}
