// Stand-in for RxPermissions 2 (not served by any registry): asks Android for runtime
// permissions and reports the answers as an Observable; permissions already granted report true
// at once, the others are asked through a headless support fragment.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.util.SparseArray
import io.reactivex.Observable
import io.reactivex.subjects.ReplaySubject

class Permission(@JvmField val name: String, @JvmField val granted: Boolean)

class RxPermissions(private val activity: FragmentActivity) {

    /** true once every permission asked is granted. */
    fun request(vararg permissions: String): Observable<Boolean> =
        requestEach(*permissions).toList().map { list -> list.all { it.granted } }.toObservable()

    /** One Permission per name asked. */
    fun requestEach(vararg permissions: String): Observable<Permission> {
        val subject = ReplaySubject.create<Permission>()
        val missing = ArrayList<String>()
        for (name in permissions) {
            if (ContextCompat.checkSelfPermission(activity, name) == PackageManager.PERMISSION_GRANTED) {
                subject.onNext(Permission(name, true))
            } else {
                missing.add(name)
            }
        }
        if (missing.isEmpty()) {
            subject.onComplete()
        } else {
            val fm = activity.supportFragmentManager
            val fragment = fm.findFragmentByTag(TAG) as? RxPermissionsFragment
                ?: RxPermissionsFragment().also { fm.beginTransaction().add(it, TAG).commitAllowingStateLoss() }
            // after the pending transaction has attached the fragment
            Handler(Looper.getMainLooper()).post { fragment.ask(missing.toTypedArray(), subject) }
        }
        return subject
    }

    companion object {
        private const val TAG = "RxPermissions"
    }
}

class RxPermissionsFragment : Fragment() {
    private val pending = SparseArray<Pair<Array<String>, ReplaySubject<Permission>>>()
    private var nextCode = 1

    fun ask(permissions: Array<String>, subject: ReplaySubject<Permission>) {
        if (!isAdded) {
            permissions.forEach { subject.onNext(Permission(it, false)) }
            subject.onComplete()
            return
        }
        val code = nextCode++ and 0xff
        pending.put(code, permissions to subject)
        requestPermissions(permissions, code)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val (asked, subject) = pending.get(requestCode) ?: return
        pending.remove(requestCode)
        // an interrupted request answers with empty arrays: not granted
        for (name in asked) {
            val i = permissions.indexOf(name)
            subject.onNext(Permission(name, i >= 0 && grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED))
        }
        subject.onComplete()
    }
}
