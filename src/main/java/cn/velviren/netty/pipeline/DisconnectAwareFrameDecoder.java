/*
 * Splits inbound bytes into length-prefixed frames using Netty's LengthFieldBasedFrameDecoder, and
 * reports DISCONNECTED to NettyClient's connect listeners when the channel goes inactive. The
 * constructors only forward to the matching superclass constructors. Listeners are not notified
 * while the client's isStop flag is set.
 */
package cn.velviren.netty.pipeline;

import android.util.Log;

import cn.velviren.netty.NettyClient;
import cn.velviren.netty.OnConnectListener;
import cn.velviren.netty.State;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class DisconnectAwareFrameDecoder extends LengthFieldBasedFrameDecoder {

    public DisconnectAwareFrameDecoder(int maxFrameLength, int lengthFieldOffset, int lengthFieldLength) {
        super(maxFrameLength, lengthFieldOffset, lengthFieldLength);
    }

    public DisconnectAwareFrameDecoder(int maxFrameLength, int lengthFieldOffset, int lengthFieldLength, int lengthAdjustment, int initialBytesToStrip) {
        super(maxFrameLength, lengthFieldOffset, lengthFieldLength, lengthAdjustment, initialBytesToStrip);
    }

    public DisconnectAwareFrameDecoder(int maxFrameLength, int lengthFieldOffset, int lengthFieldLength, int lengthAdjustment, int initialBytesToStrip, boolean failFast) {
        super(maxFrameLength, lengthFieldOffset, lengthFieldLength, lengthAdjustment, initialBytesToStrip, failFast);
    }

    public DisconnectAwareFrameDecoder(ByteOrder byteOrder, int maxFrameLength, int lengthFieldOffset, int lengthFieldLength, int lengthAdjustment, int initialBytesToStrip, boolean failFast) {
        super(byteOrder, maxFrameLength, lengthFieldOffset, lengthFieldLength, lengthAdjustment, initialBytesToStrip, failFast);
    }


    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // The superclass call comes first so bytes still buffered are decoded and the inactive
        // event continues down the pipeline.
        super.channelInactive(ctx);
        if (NettyClient.getInstance().isDebug)
             Log.e("netty", "-----channelInactive-->");
        // The context is closed even when the client is stopped; only the listener notification
        // depends on isStop.
        ctx.close();
        // A set isStop means the disconnect is expected, so listeners are not told about it.
        if (NettyClient.getInstance().isStop) {
            return;
        }
        notifyDisconnected();
    }

    private void notifyDisconnected() {
        ArrayList<OnConnectListener> list = NettyClient.getInstance().getConnectListener();
        if (list != null) {
            // Iterating a copy lets a listener change the client's list during its callback; null
            // entries are skipped.
            List<OnConnectListener> clone = new ArrayList<>(list);
            for (OnConnectListener listener : clone) {
                if (listener != null)
                    listener.onConnectStateChanged(State.DISCONNECTED);
            }

        }
    }
}
