/*
 * Runs the POI search this function was built with and wraps the result in a Flowable. A null
 * result becomes a plain Throwable error, and any exception is passed through unchanged as the
 * error.
 */
package com.lantenex.jxyc.fragments

import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import io.reactivex.Flowable
import io.reactivex.functions.Function

internal class PoiSearchFunction(private val poiSearch: PoiSearch)
    : Function<PoiSearch.Query, Flowable<PoiResult>> {
    override fun apply(t: PoiSearch.Query): Flowable<PoiResult> {
        return try {
            val result =
                    poiSearch.searchPOI()
            if (result != null) Flowable.just(result)
            else Flowable.error(Throwable("未知位置"))
        } catch (e: Exception) {
            Flowable.error(e)
        }
    }
}
