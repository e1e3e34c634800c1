/*
 * Builds a Retrofit client on Api.BASE_URL that parses responses with Gson, returns RxJava2 types,
 * and sends every request through an OkHttp client carrying TokenInterceptor; callers get service
 * implementations from create.
 */
package com.lantenex.jxyc.net

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class RRetrofit private constructor() {
    companion object {
        /**
         * Each call constructs a new RRetrofit, and with it a new Retrofit and OkHttp client.
         */
        fun instance() = RRetrofit()
    }

    private val retrofit: Retrofit =
        Retrofit.Builder().baseUrl(Api.BASE_URL).addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).client(
                OkHttpClient.Builder().addInterceptor(HttpLoggingInterceptor().apply {
                    // Full body logging only when the RRetrofit tag is loggable at DEBUG.
                    level = if (Log.isLoggable("RRetrofit", Log.DEBUG)) HttpLoggingInterceptor.Level.BODY
                    else HttpLoggingInterceptor.Level.NONE
                }).addNetworkInterceptor(TokenInterceptor).build()
            ).build()

    fun <T> create(clazz: Class<T>): T {
        return retrofit.create(clazz)
    }
}
