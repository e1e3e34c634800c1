/*
 * Keeps a soft reference to a request helper, registers itself with that helper on construction,
 * and tells the helper the request finished when an item or an error arrives. Completion does
 * nothing, and each helper access is guarded by check().
 */
package com.lantenex.jxyc.net;

import cn.kt.baselib.net.RequestHelper;

import io.reactivex.subscribers.DisposableSubscriber;

import java.lang.ref.SoftReference;

public class HttpSubscriber<T> extends DisposableSubscriber<T> {

    /**
     * A soft reference can be cleared by the garbage collector, so get() may return null at any
     * later call.
     */
    protected SoftReference<RequestHelper> reference;

    public HttpSubscriber(RequestHelper helper) {
        reference = new SoftReference<>(helper);
        // Registration is skipped when the helper is null.
        if (check()) {
            reference.get().onBindHelper(this);
        }
    }

    protected boolean check() {
        return reference != null && reference.get() != null;
    }

    @Override
    public void onError(Throwable t) {
        t.printStackTrace();
        if (check()) {
            reference.get().onRequestFinish();
        }
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onNext(T t) {
        if (check()) {
            reference.get().onRequestFinish();
        }
    }

}
