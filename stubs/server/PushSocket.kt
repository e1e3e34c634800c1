/*
 * Stand-in backend: the websocket (Netty 4.1) that pushes order events to the passenger app.
 * Any path is accepted (ws://127.0.0.1:<port>/ or with a path); frames are JSON text.
 *
 * The app identifies itself, after the handshake, with
 *   {"type":"login","data":{"token":"<MMKV token>"}}     -> {"type":"login","data":{"code":0|700}}
 * (or with ?token=<token> in the websocket URL). Pushes go to every socket logged in as the
 * order's user, and to the sockets that never logged in (the app sends no login of its own).
 * Also understood: {"type":"ping"} -> {"type":"pong"}, and the app's nearby-driver
 * subscription {"code":201,"data":"<driverId>,<driverId>,..."} -> driverOrientations.
 *
 * Pushed messages, {"type": T, "data": D}:
 *   T = onDriverResponse | onGoStartAddress | onArriveStartAddress | passengerInCar | startTrip |
 *       finishTrip                           -> TripListener.T(orderId)
 *       D = {"orderId": "1001", "moduleId": "2", "state": 3}
 *   T = orderCanceled                        -> TripListener.orderCanceled(orderId, code)
 *       D = {"orderId", "moduleId", "state": 21|22, "code": 0 (driver cancelled) | 220 (no driver, system cancelled)}
 *   T = driverLocation                       -> DriverLocationListener.onDriverLocationChange(JSONObject(D))
 *       D = {"orderId", "driverId", "lat", "lon", "bearing", "addUpMeter" (metres driven in the trip)}
 *   T = driverOrientations                   -> DriverOrientationListener.onDriverOrientations(list)
 *       D = [{"id", "lat", "lon", "bearing", "onlineState": "1"}, ...]   (models.NearbyDriver)
 */
package stubs.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.QueryStringDecoder
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class PushSocket(private val backend: Backend, private val wantedPort: Int) {
    private var group: NioEventLoopGroup? = null
    private var server: Channel? = null
    /** Open sockets and the user each is logged in as ("" until it logs in). */
    val clients = ConcurrentHashMap<Channel, String>()
    var port = 0; private set

    fun start() {
        val g = NioEventLoopGroup(1)
        group = g
        server = ServerBootstrap().group(g).channel(NioServerSocketChannel::class.java)
            .childHandler(object : ChannelInitializer<SocketChannel>() {
                override fun initChannel(ch: SocketChannel) {
                    ch.pipeline().addLast(HttpServerCodec(), HttpObjectAggregator(65536), Handler())
                }
            }).bind(InetAddress.getLoopbackAddress(), wantedPort).sync().channel()
        port = (server!!.localAddress() as InetSocketAddress).port
    }

    fun stop() {
        server?.close()?.sync()
        group?.shutdownGracefully(0, 1, java.util.concurrent.TimeUnit.SECONDS)?.sync()
        clients.clear()
    }

    fun push(userId: String, type: String, data: Any?) {
        val text = message(type, data)
        val to = clients.filterValues { it == userId || it.isEmpty() }.keys
        log("push to user $userId (${to.size} sockets): $text")
        to.forEach { it.writeAndFlush(TextWebSocketFrame(text)) }
    }

    private fun message(type: String, data: Any?) = gson.toJson(JsonObject().apply {
        addProperty("type", type)
        add("data", gson.toJsonTree(data))
    })

    private fun login(ch: Channel, token: String?) = synchronized(backend) {
        val u = backend.users.values.find { token != null && it.token == token }
        clients[ch] = u?.id ?: ""
        u != null
    }

    private inner class Handler : SimpleChannelInboundHandler<Any>() {
        var shaker: WebSocketServerHandshaker? = null

        override fun channelRead0(ctx: ChannelHandlerContext, msg: Any) {
            val ch = ctx.channel()
            when (msg) {
                is FullHttpRequest -> {
                    val url = "ws://" + msg.headers().get("Host") + msg.uri()
                    shaker = WebSocketServerHandshakerFactory(url, null, true, 1 shl 20).newHandshaker(msg)
                    if (shaker == null) return WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ch).let { }
                    shaker!!.handshake(ch, msg)
                    login(ch, QueryStringDecoder(msg.uri()).parameters()["token"]?.firstOrNull())
                }
                is CloseWebSocketFrame -> shaker?.close(ch, msg.retain())
                is PingWebSocketFrame -> ch.writeAndFlush(PongWebSocketFrame(msg.content().retain()))
                is TextWebSocketFrame -> receive(ch, msg.text())
            }
        }

        private fun receive(ch: Channel, text: String) {
            log("socket <- $text")
            val json = runCatching { JsonParser().parse(text).asJsonObject }.getOrNull() ?: return
            val data = json["data"]
            when {
                json.has("code") && json["code"].asInt == 201 -> synchronized(backend) {
                    val ids = data?.asString?.split(',')?.filter { it.isNotEmpty() } ?: emptyList()
                    ch.writeAndFlush(TextWebSocketFrame(message("driverOrientations", ids.mapNotNull { backend.drivers[it]?.where() })))
                }
                json["type"]?.asString == "login" -> {
                    val ok = login(ch, data?.asJsonObject?.get("token")?.asString?.removePrefix("Bearer")?.trim())
                    ch.writeAndFlush(TextWebSocketFrame(message("login", obj("code" to if (ok) 0 else 700))))
                }
                json["type"]?.asString == "ping" -> ch.writeAndFlush(TextWebSocketFrame(message("pong", null)))
            }
        }

        override fun channelInactive(ctx: ChannelHandlerContext) {
            clients.remove(ctx.channel())
        }

        @Suppress("OVERRIDE_DEPRECATION")
        override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
            ctx.close()
        }
    }
}
