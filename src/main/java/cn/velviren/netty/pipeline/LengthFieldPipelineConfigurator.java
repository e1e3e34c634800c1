package cn.velviren.netty.pipeline;

import cn.velviren.netty.NettyClient;
import cn.velviren.netty.OnPipelineConfigListener;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldPrepender;
import io.reactivex.netty.pipeline.PipelineConfigurator;

public class LengthFieldPipelineConfigurator implements PipelineConfigurator<ByteBuf, ByteBuf> {

    /**
     * Customize {@link ChannelPipeline} for each connection created per connection attempt.
     * <p>
     * <p>If an implementation maintains a reference to the pipeline for later modifications on
     * a new channel being connected then the implementation is expected to clear this reference
     * when this method is invoked again to signal a new connection attempt.
     */
    @Override
    public void configureNewPipeline(ChannelPipeline pipeline) {
        //4字节长度前缀
        pipeline.addLast("decoder", new DisconnectAwareFrameDecoder( (int) Integer.MAX_VALUE, 0, 4, 0, 4));
        pipeline.addLast("encoder", new LengthFieldPrepender(4));
         OnPipelineConfigListener listener=NettyClient.getInstance().getOnPipelineConfigListener();
        if (listener!=null){
            listener.onConfigure(pipeline);
        }
    }
}
