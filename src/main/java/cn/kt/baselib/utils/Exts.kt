/*
 * Small stateless helpers used across the library. They cover view visibility shortcuts, number
 * and time formatting and parsing, masking of personal numbers for display, phone helpers, and
 * lenient Gson lookups that return defaults instead of throwing for missing values. Each date
 * helper creates its own SimpleDateFormat with Locale.CHINA and the default time zone on every
 * call, so no formatter is shared between threads.
 */
package cn.kt.baselib.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.app.Fragment
import android.util.Log
import android.view.View
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

/**
 * INVISIBLE keeps the view's layout space, while gone releases it.
 */
fun View.invisible() {
    visibility = View.INVISIBLE
}

/** 数字格式化，默认保留两位小数，空值按0 */
fun Double?.format(pattern: String = "0.00"): String = DecimalFormat(pattern).format(this ?: 0.0)

/** 毫秒转时间字符串 */
fun Long.toTime(pattern: String = "yyyy-MM-dd HH:mm"): String =
        SimpleDateFormat(pattern, Locale.CHINA).format(Date(this))

/** 时间字符串转毫秒，空值或格式不符为0 */
fun String?.parserTime(pattern: String = "yyyy-MM-dd HH:mm:ss"): Long {
    if (this.isNullOrEmpty()) return 0L
    return try {
        // Only ParseException is mapped to 0; an invalid pattern still throws.
        SimpleDateFormat(pattern, Locale.CHINA).parse(this)?.time ?: 0L
    } catch (e: ParseException) {
        0L
    }
}

/**
 * Unlike parserTime, this throws ParseException on text that does not match.
 */
fun parserDate(date: String, pattern: String): Date = SimpleDateFormat(pattern, Locale.CHINA).parse(date)!!

/** 消息时间：刚刚、x分钟前、今天的时分、昨天、今年的月日、往年的年月日 */
fun String?.showTime(): String {
    val time = parserTime()
    // Unparseable input is returned unchanged, so callers show the raw string.
    if (time == 0L) return this ?: ""
    val now = Calendar.getInstance()
    val diff = now.timeInMillis - time
    // A future time gives a negative diff, which skips both relative branches. A time 150000 ms
    // ago misses the first range and gives 150000 / 60000 = 2 minutes.
    if (diff in 0 until 60 * 1000L) return "刚刚"
    if (diff in 0 until 60 * 60 * 1000L) return "${diff / 60000}分钟前"
    val c = Calendar.getInstance().apply { timeInMillis = time }
    val sameYear = c.get(Calendar.YEAR) == now.get(Calendar.YEAR)
    // Day-of-year differences mean something only within one year, so each branch also checks
    // sameYear. A time on 31 December viewed on 1 January falls through to the full date.
    val dayDiff = now.get(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR)
    return when {
        sameYear && dayDiff == 0 -> time.toTime("HH:mm")
        sameYear && dayDiff == 1 -> "昨天 " + time.toTime("HH:mm")
        sameYear -> time.toTime("MM-dd HH:mm")
        else -> time.toTime("yyyy-MM-dd")
    }
}

fun String.md5(): String {
    val bytes = MessageDigest.getInstance("MD5").digest(toByteArray())
    // Masking with 0xff turns signed bytes into 0-255, so each byte prints as exactly two
    // lowercase hex digits, giving 32 characters.
    return bytes.joinToString("") { String.format("%02x", it.toInt() and 0xff) }
}

/** 大陆手机号 */
fun String?.isValidPhone(): Boolean = this != null && Regex("^1[3-9]\\d{9}$").matches(this)

/** 138****5678 */
fun String?.hidePhone(): String {
    // Strings shorter than 7 characters are returned as they are; "13812345678" becomes "138" +
    // "****" + "5678".
    if (this == null || length < 7) return this ?: ""
    return substring(0, 3) + "****" + substring(length - 4)
}

/** 只显示姓 */
fun hideName(name: String?): String {
    if (name.isNullOrEmpty()) return ""
    // One asterisk per remaining character, so a three-character name keeps its first character
    // followed by two asterisks.
    return name.substring(0, 1) + "*".repeat(name.length - 1)
}

/** 只显示前3位和后4位 */
fun hideIdCard(idCard: String?): String {
    if (idCard == null || idCard.length < 8) return idCard ?: ""
    // Keeps 3 leading and 4 trailing characters; an 18-character number gets 11 asterisks in
    // between. Strings shorter than 8 characters are returned unchanged.
    return idCard.substring(0, 3) + "*".repeat(idCard.length - 7) + idCard.substring(idCard.length - 4)
}

/** 只显示后4位 */
fun hideBankCard(card: String?): String {
    if (card == null || card.length < 4) return card ?: ""
    // The mask is fixed whatever the real length, followed by the last four characters.
    return "**** **** **** " + card.substring(card.length - 4)
}

/** 通讯录号码去掉空格、横线和国家码 */
fun formatPhoneNum(phone: String?): String {
    // Every non-digit is removed, including '+': "+86 138-1234-5678" becomes "8613812345678",
    // which has 13 digits and starts with 86, so it is cut to "13812345678".
    var num = phone?.replace(Regex("[^0-9]"), "") ?: ""
    if (num.length == 13 && num.startsWith("86")) {
        num = num.substring(2)
    }
    return num
}

fun Context.callPhone(phone: String?) {
    // ACTION_DIAL only opens the dialer with the number filled in and places no call; NEW_TASK
    // lets this start from a non-activity context.
    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    startActivity(intent)
}

fun Fragment.callPhone(phone: String?) {
    requireContext().callPhone(phone)
}

fun Context.screenWidth(): Int = resources.displayMetrics.widthPixels

fun Fragment.screenWidth(): Int = requireContext().screenWidth()

/**
 * A null versionName becomes an empty string.
 */
fun Context.getVersionName(): String = packageManager.getPackageInfo(packageName, 0).versionName ?: ""

fun Any.log(msg: Any?) {
    // The tag is the simple name of the receiver's runtime class.
    Log.d(javaClass.simpleName, msg.toString())
}

fun JsonObject.optString(key: String, default: String = ""): String {
    val e = get(key)
    // Only a missing key or JSON null falls back to the default; numbers and booleans come back in
    // their text form.
    return if (e == null || e.isJsonNull) default else e.asString
}

fun JsonObject.optDouble(key: String, default: Double = 0.0): Double {
    val e = get(key)
    // Numeric strings are parsed, so "12.5" gives 12.5. Text such as "abc" throws
    // NumberFormatException, which is a RuntimeException, so it yields the default.
    return if (e == null || e.isJsonNull) default else try {
        e.asDouble
    } catch (ex: RuntimeException) {
        default
    }
}

fun JsonObject.optBoolean(key: String, default: Boolean = false): Boolean {
    val e = get(key)
    // A string primitive is parsed with Boolean.parseBoolean, so "TRUE" gives true and any other
    // text gives false. Objects and arrays throw and fall back to the default.
    return if (e == null || e.isJsonNull) default else try {
        e.asBoolean
    } catch (ex: RuntimeException) {
        default
    }
}

/** 不是数组时为空数组 */
fun JsonObject.optJsonArray(key: String): JsonArray {
    val e = get(key)
    // The fallback is a new, unattached array, so adding to it does not change the object.
    return if (e != null && e.isJsonArray) e.asJsonArray else JsonArray()
}
