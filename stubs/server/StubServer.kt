/*
 * Stand-in for the app's backend, which can't be had: a plain in-memory server for runs and tests.
 * HTTP (JDK httpserver) answers every path the app calls with the envelope {code, msg, data}; the
 * websocket (Netty, see PushSocket.kt) pushes order events. The driver side is played through
 * POST stub/driver/next {orderId[, cancel]}. SMS codes are random and printed to the log.
 *
 * Start as a program: stubs.server.StubServerKt [httpPort [wsPort]], or the system properties
 * stub.http.port / stub.ws.port (defaults 8080 / 8081; 0 = a free port) and stub.authOpen.
 * In tests: StubServer().start() ... stop(); baseUrl, httpPort, wsPort, smsCode(phone).
 */
package stubs.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/** A refusal: answered as {code, msg, data: null}. */
class Fail(val code: Int, msg: String) : RuntimeException(msg)

fun fail(msg: String, code: Int = 1): Nothing = throw Fail(code, msg)

val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

fun md5(s: String): String =
    MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

/** The parameters of one call: query, JSON map, signed form or form body, merged. */
class Req(val path: String, val p: Map<String, String>, val me: User?) {
    operator fun get(k: String) = p[k]?.takeIf { it.isNotEmpty() && it != "null" }
    fun s(k: String) = get(k) ?: ""
    fun d(k: String) = get(k)?.toDoubleOrNull() ?: 0.0
    fun need(k: String, msg: String) = get(k) ?: fail(msg)
    val user get() = me ?: fail("登录信息已过期，请重新登录", 700)
    val page get() = (get("current")?.toIntOrNull() ?: 1).coerceAtLeast(1)
    val size get() = (get("size")?.toIntOrNull() ?: 20).coerceAtLeast(1)
    fun <T> page(list: List<T>) = ArrayList(list.drop((page - 1) * size).take(size))
}

class Route(val auth: Boolean, val h: (Req) -> Any?)

class StubServer(httpPort: Int = 0, wsPort: Int = 0) : Backend() {
    private var http: HttpServer? = null
    val socket = PushSocket(this, wsPort)
    private val wantedHttpPort = httpPort
    var httpPort = 0; private set
    val wsPort get() = socket.port
    override val baseUrl get() = "http://127.0.0.1:$httpPort/"
    var authOpen = System.getProperty("stub.authOpen") == "true"

    init {
        on("api/querySet", false) { JsonObject().apply { addProperty("authOpen", authOpen) } }
    }

    fun start(): StubServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), wantedHttpPort), 0)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        server.createContext("/") { ex -> try { serve(ex) } catch (e: Exception) { e.printStackTrace() } finally { ex.close() } }
        server.start()
        http = server
        httpPort = server.address.port
        try { socket.start() } catch (e: Throwable) { stop(); throw e }
        log("HTTP $baseUrl, websocket ws://127.0.0.1:$wsPort/, authOpen=$authOpen")
        return this
    }

    fun stop() {
        http?.stop(0)
        http = null
        socket.stop()
    }

    /** The SMS code last sent to this phone (tests read it here, as a user reads the SMS). */
    fun smsCode(phone: String, areaNo: String = "86"): String? = synchronized(this) { sms["$areaNo-$phone"]?.first }

    override fun push(userId: String, type: String, data: Any?) = socket.push(userId, type, data)

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        val query = form(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        if (path.startsWith("files/")) return send(ex, 200, "image/png", file(path.removePrefix("files/")) ?: return send(ex, 404, "text/plain", byteArrayOf()))
        if (path == "common/upload") {
            val bytes = if (type.contains("multipart")) multipart(body, type) else body
            return send(ex, 200, JSON, envelope(0, "上传成功", gson.toJsonTree(baseUrl + "files/" + upload(bytes))))
        }
        html(path, query)?.let { return send(ex, 200, "text/html; charset=utf-8", it.toByteArray()) }
        val (code, msg, data) = synchronized(this) { call(path, query, body, type, token(ex, query)) }
        send(ex, if (code == 404) 404 else 200, JSON, envelope(code, msg, data))
    }

    private fun call(path: String, query: Map<String, String>, body: ByteArray, type: String, token: String?): Triple<Int, String, JsonElement?> {
        val route = routes[path] ?: return Triple(404, "接口不存在", null).also { log("404 $path") }
        val me = token?.let { t -> users.values.find { it.token == t } }
        return try {
            val p = HashMap(query).apply { putAll(params(body, type, me)) }
            log("$path $p")
            if (route.auth && me == null) fail("登录信息已过期，请重新登录", 700)
            Triple(0, "成功", gson.toJsonTree(route.h(Req(path, p, me))))
        } catch (f: Fail) {
            log("$path -> ${f.code} ${f.message}")
            Triple(f.code, f.message ?: "", null)
        }
    }

    /** JSON map, or the signed form {object: base64(json), sign: md5(object + randomKey)}, or a form body. */
    private fun params(body: ByteArray, type: String, me: User?): Map<String, String> {
        val text = String(body, Charsets.UTF_8).trim()
        if (text.isEmpty()) return emptyMap()
        if (!text.startsWith("{")) return form(text)
        var json = JsonParser().parse(text).asJsonObject
        if (json.has("object") && json.has("sign")) {
            val obj = json["object"].asString
            if (me != null && !md5(obj + me.randomKey).equals(json["sign"].asString, true)) fail("签名错误")
            json = JsonParser().parse(String(Base64.getDecoder().decode(obj), Charsets.UTF_8)).asJsonObject
        }
        return json.entrySet().associate { (k, v) -> k to if (v.isJsonPrimitive) v.asString else if (v.isJsonNull) "" else v.toString() }
    }

    private fun token(ex: HttpExchange, query: Map<String, String>): String? {
        val h = ex.requestHeaders.getFirst("Authorization") ?: ex.requestHeaders.getFirst("token") ?: query["token"]
        return h?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun form(s: String?): Map<String, String> = s?.split('&')?.filter { it.isNotEmpty() }?.associate {
        val i = it.indexOf('=')
        if (i < 0) URLDecoder.decode(it, "UTF-8") to "" else URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
    } ?: emptyMap()

    /** The bytes of the first part of a multipart body. */
    private fun multipart(body: ByteArray, type: String): ByteArray {
        val boundary = ("\r\n--" + type.substringAfter("boundary=").trim('"')).toByteArray(Charsets.ISO_8859_1)
        val text = String(body, Charsets.ISO_8859_1)
        val start = text.indexOf("\r\n\r\n") + 4
        val end = text.indexOf(String(boundary, Charsets.ISO_8859_1), start)
        return body.copyOfRange(start, if (end < 0) body.size else end)
    }

    private fun file(name: String): ByteArray? = files[name] ?: name.removeSuffix(".png").toIntOrNull(16)?.let { png(it) }

    /** A solid placeholder image of the colour named in the file name (e.g. files/3d7fff.png). */
    private fun png(rgb: Int): ByteArray {
        val img = BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 32) img.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun envelope(code: Int, msg: String, data: JsonElement?) = gson.toJson(JsonObject().apply {
        addProperty("code", code)
        addProperty("msg", msg)
        add("data", data)
    }).toByteArray()

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    companion object {
        const val JSON = "application/json; charset=utf-8"
    }
}

fun log(s: String) = println("[stub-server] $s")

fun main(args: Array<String>) {
    val http = args.getOrNull(0)?.toInt() ?: Integer.getInteger("stub.http.port", 8080)
    val ws = args.getOrNull(1)?.toInt() ?: Integer.getInteger("stub.ws.port", 8081)
    StubServer(http, ws).start()
    Thread.currentThread().join()
}
