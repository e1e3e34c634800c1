/*
 * Wraps the blocking district search in a Flowable. A null result and any thrown exception both
 * become the same ApiException with code -1, so downstream handling sees one error shape.
 */
package com.lantenex.jxyc.fragments

import com.amap.api.services.district.DistrictResult
import com.amap.api.services.district.DistrictSearch
import com.lantenex.jxyc.net.ApiException
import io.reactivex.Flowable
import io.reactivex.functions.Function

internal val MoveMapToCityFunction = Function<DistrictSearch,
        Flowable<DistrictResult>> {
    try {
        val data = it.searchDistrict()
        if (data == null) {
            Flowable.error(ApiException(-1, "获取城市信息出错"))
        } else {
            Flowable.just(data)
        }
    } catch (e: Exception) {
        Flowable.error(
                ApiException(-1, "获取城市信息出错")
        )
    }
}
