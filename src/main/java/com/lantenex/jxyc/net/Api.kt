/*
 * Wraps a Retrofit service behind a lazy singleton, so callers post or get a path and receive the
 * raw body. Server addresses live in mutable companion fields, which CApplication may overwrite at
 * startup. The share and rule URLs are getters, so they follow any such change. uploadFile adds
 * parsing on top, and routeSearch runs an AMap route calculation.
 */
package com.lantenex.jxyc.net

import android.content.Context
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RouteSearch
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lantenex.jxyc.models.Resp
import com.lantenex.jxyc.utils.toRequestBody
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.QueryMap
import retrofit2.http.Url
import java.io.File

/**
 * 网络请求入口：Api.get().post(path, body) / get(path, params)，返回原始 ResponseBody，由 RespSubscriber 解析。
 * 地址默认指向本机，端口取系统属性 jxyc.port / jxyc.socket.port；CApplication 启动时用 "config" 设置覆盖。
 */
class Api private constructor() {

    private interface Service {
        @POST
        fun post(@Url path: String, @Body body: RequestBody): Flowable<ResponseBody>

        @GET
        fun get(@Url path: String, @QueryMap params: Map<String, String>): Flowable<ResponseBody>

        @Multipart
        @POST
        fun upload(@Url path: String, @Part file: MultipartBody.Part): Flowable<ResponseBody>
    }

    private val service = RRetrofit.instance().create(Service::class.java)

    fun post(path: String, body: RequestBody) = service.post(path, body)

    fun post(path: String, params: Map<String, String?>) = post(path, params.toRequestBody())

    /**
     * Null values are dropped, and LinkedHashMap keeps the given order. For example, {"page" to
     * "1", "city" to null} sends only page=1.
     */
    fun get(path: String, params: Map<String, String?> = mapOf()): Flowable<ResponseBody> {
        val query = LinkedHashMap<String, String>()
        params.forEach { (k, v) -> if (v != null) query[k] = v }
        return service.get(path, query)
    }

    companion object {
        /** 接口地址（服务器根路径，以 / 结尾） */
        var BASE_URL = "http://127.0.0.1:${System.getProperty("jxyc.port", "8080")}/"
        val BASE_IP get() = BASE_URL
        var SOCKET_SERVER = "127.0.0.1"
        /**
         * toInt throws NumberFormatException on first companion access if the property is not
         * numeric.
         */
        var SOCKET_PORT = System.getProperty("jxyc.socket.port", "8081").toInt()

        /** 快车分享行程 */
        val SHARE_ORDER_URL get() = BASE_URL + "api/ec/shareOrder"
        /** 邀请好友分享链接，后接 userId */
        val SHARE_URL get() = BASE_URL + "api/h5/invite?userId="
        /** 计费规则，后接城市 id */
        val FEE_RULE get() = BASE_URL + "api/h5/feeRule?cityId="

        /**
         * Created on the first get() call and then reused.
         */
        private val instance by lazy { Api() }

        fun get() = instance

        /**
         * 上传文件，发出文件地址
         */
        fun uploadFile(ctx: Context, file: File): Flowable<String> {
            val part = MultipartBody.Part.createFormData("file", file.name,
                    RequestBody.create(MediaType.parse("application/octet-stream"), file))
            return get().service.upload("common/upload", part).map {
                // use closes the body once parsing ends.
                val resp: Resp<String> = it.use { body -> Gson().fromJson<Resp<String>>(body.charStream(), object : TypeToken<Resp<String>>() {}.type) }
                // A non-zero code or empty data becomes an ApiException, which is delivered
                // through the Flowable's error path.
                if (resp.code != 0 || resp.data.isNullOrEmpty()) throw ApiException(resp.code, resp.msg)
                resp.data
            }
        }

        /**
         * 驾车路线规划，在 io 线程计算，主线程回调
         */
        fun routeSearch(ctx: Context, from: LatLonPoint, to: LatLonPoint): Flowable<DriveRouteResult> =
                Flowable.fromCallable {
                    val query = RouteSearch.DriveRouteQuery(RouteSearch.FromAndTo(from, to), 0, null, null, "")
                    // calculateDriveRoute blocks, hence the io scheduler; a null result becomes an
                    // ApiException with code -1.
                    RouteSearch(ctx).calculateDriveRoute(query) ?: throw ApiException(-1, "路径规划出错")
                }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
}
