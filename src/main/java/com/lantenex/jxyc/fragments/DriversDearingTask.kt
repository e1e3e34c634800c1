/*
 * On each timer run, sends the held JSON as text through the NettyClient singleton.
 */
package com.lantenex.jxyc.fragments

import cn.velviren.netty.NettyClient
import org.json.JSONObject
import java.util.TimerTask

class DriversDearingTask(private val json: JSONObject) : TimerTask() {
    override fun run() {
        NettyClient.getInstance().sendMessage(json.toString())
    }
}
