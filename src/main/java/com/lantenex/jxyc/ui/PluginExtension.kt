/*
 * Changes the RongIM chat input plugin list. It takes the default list for the conversation type,
 * removes the default FilePlugin and ImagePlugin entries, and appends LocationPlugin,
 * GalleryPlugin and TakePicPlugin, so those three come last. The conversation type is only passed
 * on to the superclass, never checked here.
 */
package com.lantenex.jxyc.ui

import io.rong.imkit.DefaultExtensionModule
import io.rong.imkit.plugin.IPluginModule
import io.rong.imkit.plugin.ImagePlugin
import io.rong.imkit.widget.provider.FilePlugin
import io.rong.imlib.model.Conversation

open class PluginExtension : DefaultExtensionModule() {

    override fun getPluginModules(conversationType: Conversation.ConversationType?): MutableList<IPluginModule> {
        val pluginModules = super.getPluginModules(conversationType)
        // Removing through the iterator keeps the loop from failing while the list changes during
        // traversal.
        val it = pluginModules.iterator()//找到默认的图片，文件插件，隐藏掉
        while (it.hasNext()) {
            val pluginModule = it.next()
            if (pluginModule is FilePlugin)
                it.remove()
            if (pluginModule is ImagePlugin)
                it.remove()
        }
        pluginModules.add(LocationPlugin())//把位置分享添加进去
        pluginModules.add(GalleryPlugin())//从相册获取图片
        pluginModules.add(TakePicPlugin())//拍照获取图片
        return pluginModules
    }

}
