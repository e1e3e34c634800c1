/*
 * Builds a WebSocket client pipeline for each new connection from settings fixed at construction.
 * configureNewPipeline creates a handshaker from the stored URI, version, subprotocol, extension
 * flag and frame limit. It then adds an HTTP codec, an aggregator and a
 * WebSocketDisconnectHandler, in that order. Last, it lets NettyClient's OnPipelineConfigListener
 * add its own handlers.
 */
package cn.velviren.netty.pipeline;

import cn.velviren.netty.NettyClient;
import cn.velviren.netty.OnPipelineConfigListener;

import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.reactivex.netty.client.ClientMetricsEvent;
import io.reactivex.netty.metrics.MetricEventsSubject;
import io.reactivex.netty.pipeline.PipelineConfigurator;

import java.net.URI;

public class WebSocketPipelineConfigurator<R,W> implements PipelineConfigurator<R,W> {

    private final URI uri;
    private final WebSocketVersion version;
    private final String subprotocol;
    private final boolean allowExtensions;
    private final int maxFramePayloadLength;
    /**
     * Passed to the handler as its handleCloseFrames argument.
     */
    private final boolean propagateErrors;
    /**
     * Every pipeline built by this configurator shares this one metrics subject.
     */
    private final MetricEventsSubject<ClientMetricsEvent<?>> metricsSubject;

    public WebSocketPipelineConfigurator(URI uri, WebSocketVersion version, String subprotocol,
                                         boolean allowExtensions, int maxFramePayloadLength, boolean propagateErrors,
                                         MetricEventsSubject<ClientMetricsEvent<?>> metricsSubject) {
        this.uri = uri;
        this.version = version;
        this.subprotocol = subprotocol;
        this.allowExtensions = allowExtensions;
        this.maxFramePayloadLength = maxFramePayloadLength;
        this.propagateErrors = propagateErrors;
        this.metricsSubject = metricsSubject;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void configureNewPipeline(ChannelPipeline pipeline) {
        // A new handshaker is made on each call because handshake state belongs to one connection;
        // the empty DefaultHttpHeaders adds no custom headers.
        final WebSocketClientHandshaker handshaker =
                WebSocketClientHandshakerFactory.newHandshaker(uri, version, subprotocol, allowExtensions,
                        new DefaultHttpHeaders(), maxFramePayloadLength);
        WebSocketDisconnectHandler webSocketConHandler =
                new WebSocketDisconnectHandler(handshaker, maxFramePayloadLength, propagateErrors, this.metricsSubject);
        // Order matters: the codec turns bytes into HTTP objects, and the aggregator joins them
        // into full messages of up to 8192 bytes before the handshake response reaches the
        // WebSocket handler.
        pipeline.addLast(new HttpClientCodec());
        pipeline.addLast(new HttpObjectAggregator(8192));
        pipeline.addLast(webSocketConHandler);
        // Runs last so the listener's handlers go after the WebSocket handler; with no listener
        // the pipeline is left as built.
        OnPipelineConfigListener listener=NettyClient.getInstance().getOnPipelineConfigListener();
        if (listener!=null){
            listener.onConfigure(pipeline);
        }
    }
}
