/*
 * Callback that receives the channel pipeline to configure handlers.
 */
package cn.velviren.netty;

import io.netty.channel.ChannelPipeline;

/**
 * 动态添加handler到pipeline
 */
public interface OnPipelineConfigListener {

    void onConfigure(ChannelPipeline pipeline);
}
