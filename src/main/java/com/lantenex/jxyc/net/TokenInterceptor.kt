/*
 * Adds a bearer Authorization header to each request, reading the token from default MMKV per
 * call, so a newly stored token applies at once.
 */
package com.lantenex.jxyc.net

import com.tencent.mmkv.MMKV
import okhttp3.Interceptor
import okhttp3.Response

internal object TokenInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val token = MMKV.defaultMMKV().decodeString("token", "")
        return chain.proceed(
            request.newBuilder().addHeader("Authorization", "Bearer $token").build()
        )
    }

}
