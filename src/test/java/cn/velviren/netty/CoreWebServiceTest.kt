/*
 * Checks end to end that a text frame sent by a loopback websocket server reaches a listener
 * registered on NettyClient. The test starts a Netty server on a free port and points the client
 * at it. It then starts the client and plays Android's part by starting each service the app asked
 * for in turn, first JobService and then CoreWebService. Received texts go into a blocking queue
 * that the test polls. After each test the client's web service is stopped and the event-loop
 * group is shut down.
 */
package cn.velviren.netty

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelInitializer
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CoreWebServiceTest {
    private val group = NioEventLoopGroup(1)

    @After
    fun tearDown() {
        // The client comes from getInstance and outlives this test, so its service is stopped here
        // to keep it from reaching into the next test.
        NettyClient.getInstance().stopWebService()
        group.shutdownGracefully()
    }

    /** A loopback websocket server that sends [text] to each client once its handshake is done. */
    private fun startServer(text: String): Int {
        // Binding to port 0 lets the system pick a free port, which is read back from the bound
        // channel's address, so runs do not clash over a fixed port.
        val channel = ServerBootstrap().group(group).channel(NioServerSocketChannel::class.java)
                .childHandler(object : ChannelInitializer<SocketChannel>() {
                    override fun initChannel(ch: SocketChannel) {
                        // The codec and aggregator turn bytes into whole HTTP requests, so the
                        // protocol handler can upgrade requests on /ws. The last handler only
                        // reacts to the upgrade event.
                        ch.pipeline().addLast(HttpServerCodec(), HttpObjectAggregator(65536),
                                WebSocketServerProtocolHandler("/ws"), object : ChannelInboundHandlerAdapter() {
                            override fun userEventTriggered(ctx: ChannelHandlerContext, evt: Any) {
                                // Sending only after this event means the client has finished the
                                // upgrade and reads the text as a websocket frame.
                                if (evt == WebSocketServerProtocolHandler.ServerHandshakeStateEvent.HANDSHAKE_COMPLETE) {
                                    ctx.writeAndFlush(TextWebSocketFrame(text))
                                }
                            }
                        })
                    }
                }).bind("127.0.0.1", 0).sync().channel()
        return (channel.localAddress() as InetSocketAddress).port
    }

    /** Starts the service that the app asked for, as Android does. */
    private fun startRequestedService(app: Application): Intent {
        // Takes one start request from Robolectric's record and removes it, so the next call
        // returns a different request. The !! below throws if none is pending.
        val intent = shadowOf(app).nextStartedService
        // The class is loaded from the intent's component name, so any requested Service subclass
        // can be built.
        val type = Class.forName(intent.component!!.className).asSubclass(android.app.Service::class.java)
        // Robolectric does not run services by itself, so create and then startCommand (flags 0,
        // start id 1) drive the lifecycle by hand.
        Robolectric.buildService(type, intent).create().startCommand(0, 1)
        return intent
    }

    @Test
    fun textFrameFromServerReachesMessageListener() {
        val port = startServer("订单已接单")
        val app = RuntimeEnvironment.getApplication()
        // the app's task is running, so JobService starts the core service
        val task = ActivityManager.RunningTaskInfo().apply { baseActivity = ComponentName(app.packageName, "Main") }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setTasks(listOf(task))

        val received = LinkedBlockingQueue<String>()
        val client = NettyClient.getInstance()
        // The path must match the server's /ws, or the protocol handler does not upgrade the
        // connection.
        client.init(app, NettyConfig().setWebSocket(true).setUrl("ws://127.0.0.1:$port/ws"))
        client.addOnMessageListener { received.add(it) }
        client.startService()

        // The order matters: the first request is expected to be JobService, and the second,
        // present only after JobService has run, to be CoreWebService.
        assertEquals(JobService::class.java.name, startRequestedService(app).component!!.className)
        assertEquals(CoreWebService::class.java.name, startRequestedService(app).component!!.className)
        // The frame arrives on another thread, so poll waits up to 10 seconds. On timeout it
        // returns null, and the next assertion fails.
        val message = received.poll(10, TimeUnit.SECONDS)
        assertEquals("订单已接单", message)
        // Once the core service has run, serviceMode is expected to read 1.
        assertTrue(AppSettings.serviceMode == 1)
    }
}
