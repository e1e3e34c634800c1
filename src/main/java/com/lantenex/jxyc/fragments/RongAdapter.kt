/*
 * Message list adapter whose bindView catches any exception from the base binding and logs it,
 * logging a location message's poi and base64 fields first.
 */
package com.lantenex.jxyc.fragments

import android.content.Context
import android.util.Log
import android.view.View
import io.rong.imkit.model.UIMessage
import io.rong.imkit.widget.adapter.MessageListAdapter
import io.rong.message.LocationMessage

class RongAdapter(ctx: Context) : MessageListAdapter(ctx) {

    override fun bindView(v: View, position: Int, data: UIMessage?) {
        try {
            super.bindView(v, position, data)
        } catch (e: Exception) {
            val message = data?.content as? LocationMessage
            if (message != null) {
                Log.d("RongIM", "地点消息发现")
                message.run {
                    Log.d("RongIM", "$poi $base64")
                }
            }
            Log.d("RongIM", "bindView报错!!")
        }
    }
}
