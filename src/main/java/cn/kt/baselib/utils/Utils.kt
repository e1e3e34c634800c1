/*
 * Plain top-level functions that each forward their arguments unchanged to the extension function
 * of the same name, called on the first argument. Default patterns and results therefore match the
 * extension calls.
 */
package cn.kt.baselib.utils

import android.content.Context
import android.util.Log
import android.view.View
import cn.kt.baselib.net.RequestHelper
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable

// 扩展函数的普通函数写法（与扩展函数同名，放在另一个文件里以免JVM签名相同）
fun visible(view: View) = view.visible()

fun gone(view: View) = view.gone()

fun invisible(view: View) = view.invisible()

fun format(d: Double?, pattern: String = "0.00"): String = d.format(pattern)

fun toTime(time: Long, pattern: String = "yyyy-MM-dd HH:mm"): String = time.toTime(pattern)

fun md5(s: String): String = s.md5()

fun isValidPhone(phone: String?): Boolean = phone.isValidPhone()

fun hidePhone(phone: String?): String = phone.hidePhone()

fun callPhone(context: Context, phone: String?) = context.callPhone(phone)

fun screenWidth(context: Context): Int = context.screenWidth()

fun getVersionName(context: Context): String = context.getVersionName()

fun log(tag: Any, msg: Any?) {
    // The tag is the runtime simple class name of the tag object, so passing a String tags with
    // "String". A null msg logs the text "null", because toString is called on the nullable value.
    Log.d(tag.javaClass.simpleName, msg.toString())
}

fun bind(disposable: Disposable, helper: RequestHelper) = disposable.bind(helper)

fun <T> defaultScheduler(flowable: Flowable<T>): Flowable<T> = flowable.defaultScheduler()
