/*
 * Scheduler shortcuts for RxJava 2 streams, plus a helper that hands a Disposable to a
 * RequestHelper host. The hosts in this library clear such disposables when they are destroyed.
 */
package cn.kt.baselib.utils

import cn.kt.baselib.net.RequestHelper
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/** 在io线程执行，结果回到主线程 */
fun <T> Flowable<T>.defaultScheduler(): Flowable<T> =
        subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

/** 界面事件（订阅须在主线程），结果回到主线程 */
fun <T> Observable<T>.defaultScheduler(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

/** 在io线程执行 */
fun <T> Flowable<T>.ioScheduler(): Flowable<T> = subscribeOn(Schedulers.io())

/** 结果回到主线程 */
fun <T> Flowable<T>.mainScheduler(): Flowable<T> = observeOn(AndroidSchedulers.mainThread())

/**
 * The Observable version has no subscribeOn, so upstream work runs on whichever thread subscribes.
 */
fun <T> Observable<T>.mainScheduler(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

/** 交给宿主管理，宿主销毁时取消 */
fun Disposable.bind(helper: RequestHelper) {
    // Call this right after subscribing, so the request is registered before the host can be
    // destroyed.
    helper.onBindHelper(this)
}
