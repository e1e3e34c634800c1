package cn.velviren.netty.pipeline;

import android.util.Log;

import cn.velviren.netty.NettyClient;
import cn.velviren.netty.OnConnectListener;
import cn.velviren.netty.State;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.reactivex.netty.client.ClientMetricsEvent;
import io.reactivex.netty.metrics.MetricEventsSubject;
import io.reactivex.netty.protocol.http.websocket.WebSocketClientHandler;

import java.util.ArrayList;
import java.util.List;

public class WebSocketDisconnectHandler  extends WebSocketClientHandler {
    /**
     * Creates a new instance.
     *
     * @param handshaker                     The handshaker to use for the connection. This handshaker
     *                                       will be invoked during the connection method when received.
     * @param maxFramePayloadLength          <tt>maxFramePayloadLength</tt> of the frames that needs to be aggregated.
     * @param handleCloseFrames              Whether to close connection if a {@link CloseWebSocketFrame} is received.
     * @param clientMetricsEventMetricEventsSubject Metrics subject to update http client events.
     */
    public WebSocketDisconnectHandler(WebSocketClientHandshaker handshaker, int maxFramePayloadLength, boolean handleCloseFrames, MetricEventsSubject<ClientMetricsEvent<?>> clientMetricsEventMetricEventsSubject) {
        super(handshaker, maxFramePayloadLength, handleCloseFrames, clientMetricsEventMetricEventsSubject);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        if (NettyClient.getInstance().isDebug)
             Log.e("netty", "-----channelInactive-->");
        ctx.close();
        if (NettyClient.getInstance().isStop) {
            return;
        }
        notifyDisconnected();
    }
    /**
     * 连接出现异常时通知断开
     * @param ctx
     * @param cause
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx,Throwable cause) {
        super.exceptionCaught(ctx,cause);

            if (NettyClient.getInstance().isDebug){
                cause.printStackTrace();
                Log.e("netty", "-----exceptionCaught-->"+cause.getMessage());
            }
        if (NettyClient.getInstance().isStop) {
            return;
        }
        notifyDisconnected();
    }

    private void notifyDisconnected() {
        ArrayList<OnConnectListener> list = NettyClient.getInstance().getConnectListener();
        if (list != null) {
            List<OnConnectListener> clone = new ArrayList<>(list);
            for (OnConnectListener listener : clone) {
                if (listener != null)
                    listener.onConnectStateChanged(State.DISCONNECTED);
            }

        }
    }
}
