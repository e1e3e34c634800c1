/*
 * Extension helpers used across the app: the response overloads subscribe a ResponseBody Flowable
 * with a RespSubscriber and pass results to callbacks, and toRequestBody builds a JSON body,
 * either plain or Base64-wrapped and signed. The rest cover process checks, contact lookup, day
 * labels, app-op checks, login cleanup, bitmap caching, WebView setup and list joining.
 * toRequestBody and clearLoginInfo share the default MMKV store: the randomKey read for signing is
 * one of the keys clearLoginInfo removes.
 */
package com.lantenex.jxyc.utils

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Process
import android.provider.ContactsContract
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.log
import cn.kt.baselib.utils.md5
import cn.kt.baselib.utils.parserTime
import cn.kt.baselib.utils.toTime

import com.lantenex.jxyc.application.CApplication
import com.lantenex.jxyc.net.RespSubscriber
import com.tencent.mmkv.MMKV

import io.reactivex.Flowable

import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import java.util.UUID

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONObject

/**
 * onSuccess passes the description, or an empty string when it is null, then the data; with no
 * error callback, failures go only through RespSubscriber's own onError, and showToast returns
 * errorToast.
 */
inline fun <reified T> Flowable<ResponseBody>.response(helper: RequestHelper, errorToast: Boolean = true,
                                                       crossinline success: (String, T) -> Unit) =
        this.defaultScheduler().subscribe(object : RespSubscriber<T>(helper) {
            override fun onSuccess(data: T, des: String?) {
                success.invoke(des ?: "", data)
            }

            override fun showToast(): Boolean {
                return errorToast
            }

            override fun onError(code: Int, des: String) {
                super.onError(code, des)
            }
        })

/**
 * Like the overload above, but onError runs RespSubscriber's handling first and then forwards the
 * code and description to error.
 */
inline fun <reified T> Flowable<ResponseBody>.response(helper: RequestHelper, errorToast: Boolean = true,
                                                       crossinline success: (String, T) -> Unit,
                                                       crossinline error: (Int, String) -> Unit) =
        this.defaultScheduler().subscribe(object : RespSubscriber<T>(helper) {
            override fun onSuccess(data: T, des: String?) {
                success.invoke(des ?: "", data)
            }

            override fun onError(code: Int, des: String) {
                super.onError(code, des)
                error.invoke(code, des)
            }

            override fun showToast(): Boolean {
                return errorToast
            }
        })



/**
 * Application扩展函数
 * 如果是本应用的Application
 */
inline fun Application.isCApp(next: (CApplication) -> Unit) {
    if (this is CApplication) {
        next.invoke(this)
    }
}

/**
 * Application扩展函数
 * 如果是主进程执行
 */
inline fun Application.isMainProcess(next: () -> Unit) {
    // Runs next only when the process whose pid matches this one is named exactly like the
    // package; if runningAppProcesses is null or nothing matches, processName stays empty and next
    // is skipped.
    val pid = Process.myPid()
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    var processName = ""
    manager.runningAppProcesses?.forEach {
        if (it.pid == pid) {
            processName = it.processName
        }
    }
    if (TextUtils.equals(processName, packageName)) {
        next.invoke()
    }
}


/**
 * Without authOpen the map is sent as plain JSON, with a null map sent as an empty one. Otherwise,
 * for {"a":"1"}, the JSON text is Base64-encoded without line breaks into value, and the body
 * becomes {"object":value,"sign":md5(value + randomKey)}.
 */
fun Map<String, String?>?.toRequestBody(): RequestBody {
    if (!CApplication.authOpen) {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                JSONObject(this ?: HashMap<String, String?>()).toString())
    }
    val map = this ?: HashMap()
    val obj = LinkedHashMap<String, String>()
    map.log("--http->$map")
    // 参数JSON经Base64编码后放入object，再拼接randomKey取md5作为签名
    val value = Base64.encodeToString(JSONObject(map).toString().toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    obj["object"] = value
    // If decodeString yields null, the string template inserts the text null, so a signature is
    // still produced.
    obj["sign"] = "$value${MMKV.defaultMMKV().decodeString("randomKey")}".md5()
    return RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
            JSONObject(obj).toString())
}

/**
 * Reads only the first row and returns [display name, number], each empty when its column value is
 * null; returns null when the context, uri or cursor is null or there are no rows.
 */
fun Context?.getPhoneContacts(uri: Uri?): Array<String?>? {
    if (this == null) return null
    if (uri == null) return null
    val phoneInfo = arrayOfNulls<String>(2)
    for (i in phoneInfo.indices){
        phoneInfo[i] = ""
    }
    //得到ContentResolver对象
    val cursor = contentResolver.query(uri, null, null, null, null)
    // 取得电话本中开始一项的光标，若为空则返回空值
    if (cursor == null) return null
    // The finally block closes the cursor on every path after the query, including the early
    // return for an empty cursor.
    try {
        if (!cursor.moveToFirst()) return null
        // 取得联系人姓名
        val nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
        phoneInfo[0] = cursor.getString(nameFieldColumnIndex) ?: ""
        // 取得电话号码
        val numberFieldColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        phoneInfo[1] = cursor.getString(numberFieldColumnIndex) ?: ""
    } finally {
        cursor.close()
    }
    return phoneInfo
}


/**
 * Compares the parsed day with today, tomorrow and the day after: a match gives 今天, 明天 or 后天 plus
 * MM月dd日 HH:mm, anything else gives yyyy-MM-dd HH:mm.
 */
fun String?.parseCNTime(): String {
    // 解析出时间戳
    val time = this.parserTime("yyyy-MM-dd HH:mm")
    var result = ""
    Calendar.getInstance().apply {
        val todayTime = this.timeInMillis
        val day = this.get(Calendar.DATE)
        // Calendar is lenient, so day + 1 on the 31st of a 31-day month rolls to the 1st; the next
        // set reuses the saved day, so it lands two days ahead, not three.
        this.set(Calendar.DATE, day + 1)
        val tomorrowTime = this.timeInMillis
        this.set(Calendar.DATE, day + 2)
        val afterTomorrowTime = this.timeInMillis
        val targetTime = time.toTime("yyyy-MM-dd")
        result = when (targetTime) {
            todayTime.toTime("yyyy-MM-dd") -> {
                "今天 ${time.toTime("MM月dd日 HH:mm")}"
            }
            tomorrowTime.toTime("yyyy-MM-dd") -> {
                "明天 ${time.toTime("MM月dd日 HH:mm")}"
            }
            afterTomorrowTime.toTime("yyyy-MM-dd") -> {
                "后天 ${time.toTime("MM月dd日 HH:mm")}"
            }
            else -> {
                time.toTime("yyyy-MM-dd HH:mm")
            }
        }
    }
    return result
}


fun Context.checkPermissionByOps(permission:String): Boolean{
    val localObject = getSystemService(Context.APP_OPS_SERVICE)
    var mAppOpsManager: AppOpsManager?=null
    if (localObject is AppOpsManager) {
        //必须要先获取到系统服务
        mAppOpsManager = localObject
    }
    // Below API 23 the literal 0 equals MODE_ALLOWED, so the result is true; from API 23, if no
    // AppOpsManager was obtained the check gives null, which never equals MODE_ALLOWED.
    return AppOpsManager.MODE_ALLOWED == if (Build.VERSION.SDK_INT >= 23) { mAppOpsManager?.checkOp(AppOpsManager.permissionToOp(permission), Process.myUid(),packageName) } else {
        0
    }
}

 /**
  * Declared on Any so that any object can call it; removing randomKey changes the sign computed by
  * toRequestBody until a new key is stored.
  */
 fun Any.clearLoginInfo(){
    MMKV.defaultMMKV().removeValueForKey("userId")
    MMKV.defaultMMKV().removeValueForKey("easeMobAccount")
    MMKV.defaultMMKV().removeValueForKey("easeMobPWD")
    MMKV.defaultMMKV().removeValueForKey("userHead")
    MMKV.defaultMMKV().removeValueForKey("userNick")
    MMKV.defaultMMKV().removeValueForKey("randomKey")
    MMKV.defaultMMKV().removeValueForKey("token")
    MMKV.defaultMMKV().removeValueForKey("userPhone")
    MMKV.defaultMMKV().removeValueForKey("userPhoneArea")
    MMKV.defaultMMKV().removeValueForKey("bankName")
    MMKV.defaultMMKV().removeValueForKey("bankCard")
    MMKV.defaultMMKV().removeValueForKey("bankCardUserName")
    MMKV.defaultMMKV().removeValueForKey("userRemark")
    MMKV.defaultMMKV().removeValueForKey("realName")
    MMKV.defaultMMKV().removeValueForKey("idCard")
    MMKV.defaultMMKV().removeValueForKey("wx_openId")
    MMKV.defaultMMKV().removeValueForKey("openSecretPhone")
}


/**
 * 将Bitmap对象保存为本地缓存文件
 */
fun Bitmap.saveAsFile(app: Application): File? {
    //获取本应用缓存目录
    val cacheDir = app.externalCacheDir
    // Returns null when there is no external cache dir; otherwise it writes a JPEG at quality 100
    // under a random UUID name, so repeated saves do not overwrite each other.
    if (cacheDir == null) {
        Log.d("ExtBitmap", "缓存文件夹不存在，储存失败...")
        return null
    }
    Log.d("ExtBitmap", "开始储存Bitmap到文件...")
    if (cacheDir.exists()) {
        try {
            val file = File(cacheDir, "cache_bitmap_${UUID.randomUUID()}.jpg")
            val stream = FileOutputStream(file)
            // The finally block closes the stream even if compress or flush throws; that exception
            // reaches the outer catch and null is returned.
            try {
                this.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                stream.flush()
            } finally {
                stream.close()
            }
            Log.d("ExtBitmap", "储存成功！...${file.absolutePath}")
            return file
        } catch (e: Exception) {
            Log.d("ExtBitmap", "储存失败...")
        }
    } else {
        Log.d("ExtBitmap", "缓存文件夹不存在，储存失败...")
    }
    Log.d("ExtBitmap", "缓存文件夹不存在，储存失败...")
    return null
}

/**
 * WebView扩展，WebView配置
 */
 fun WebView.zmSetup(ctx: Context){
        //支持javascript
        val webSettings = this.settings
        // JavaScript and DOM storage are on, HTTP content in HTTPS pages is blocked from Lollipop
        // on, and LOAD_NO_CACHE keeps pages from loading out of the cache.
        webSettings.javaScriptEnabled = true
        // 设置可以支持缩放
        webSettings.setSupportZoom(true)
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        //扩大比例的缩放
        webSettings.setBuiltInZoomControls(true)
        //自适应屏幕
        webSettings.useWideViewPort = true
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webSettings.loadWithOverviewMode = true
        webSettings.displayZoomControls = false
        webSettings.domStorageEnabled = true
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.allowFileAccess = true
        webSettings.setAppCachePath(context.cacheDir.absolutePath)
        webSettings.setAppCacheEnabled(true)

        this.webViewClient = object :WebViewClient(){
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Returning true for tel: and mailto: links, matched case-insensitively, stops the
                // WebView from loading them, and nothing here opens them elsewhere.
                if(url?.startsWith("tel:",true)==true
                   ){
                    return true
                }
                if(url?.startsWith("mailto:",true)==true
                        ){
                    return true
                }
                Log.d("Order", "shouldOverrideUrlLoading $url")
                return super.shouldOverrideUrlLoading(view, url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Log.d("Order", "onPageStarted $url")
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                Log.d("Order", "onReceivedSslError ${this@zmSetup.url}")
                // Cancelling stops any page with a certificate error instead of proceeding.
                handler?.cancel()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
               super.onPageFinished(view, url)
                Log.d("Order", "onPageFinished $url")
                Log.d("Order", "view ${view?.measuredHeight}")

            }
        }
    }

 

/**
 * For example ["a","b","c"] gives "a,b,c" and an empty list gives "". Because an empty result
 * marks the first element, leading empty strings take no gap, so ["","b"] gives "b".
 */
fun List<String>.concat(gap: String =",") :String{
    var result =""
    forEach {
        if (result.isEmpty()){
            result = it
        }else{
            result += "$gap$it"
        }
    }
    return result
}
