/*
 * Chat screen on the RongIM conversation fragment that sends location and image messages to
 * targetId, always as a private conversation. A location picked elsewhere comes back through
 * onActivityResult with request code 0x86 and is sent as a LocationMessage, while sendImage sends
 * an image path given by a caller. onCreate installs the click listener that opens a map for
 * location messages, and onViewCreated uses the type argument to show either the input bar or the
 * rl_chat_not view.
 */
package com.lantenex.jxyc.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View

import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible

import com.amap.api.maps.model.LatLng
import com.lantenex.jxyc.R
import com.lantenex.jxyc.ui.RongChatActivity
import com.lantenex.jxyc.ui.ViewChatMapActivity

import io.rong.imkit.RongIM
import io.rong.imkit.fragment.ConversationFragment
import io.rong.imkit.widget.adapter.MessageListAdapter
import io.rong.imlib.IRongCallback
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.imlib.model.UserInfo
import io.rong.message.ImageMessage
import io.rong.message.LocationMessage

import org.jetbrains.anko.internals.AnkoInternals

class RongChatFragment : ConversationFragment() {

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    Log.d("RongIM", "插件回调 requestCode = $requestCode")
    // Only an OK result with request code 0x86 is handled, and the intent is expected to carry
    // lat, lng, poi and uri extras; missing coordinates read as 0.0.
    if (resultCode == Activity.RESULT_OK && requestCode == 0x86) {
      Log.d("RongIM", "地图回调获取参数")
      Log.d("RongIM", "地图回调获取参数lat = ${data?.getDoubleExtra("lat", 0.0)}")
      Log.d("RongIM", "地图回调获取参数lon = ${data?.getDoubleExtra("lng", 0.0)}")
      Log.d("RongIM", "地图回调获取参数poi = ${data?.getStringExtra("poi")}")
      Log.d("RongIM", "地图回调获取参数uri = ${data?.getStringExtra("uri")}")
      // If data is null, lat and lng are null, so the !! below throws inside the try and the
      // failure is logged with nothing sent.
      val lat = data?.getDoubleExtra("lat", 0.0)
      val lng = data?.getDoubleExtra("lng", 0.0)
      val poi = data?.getStringExtra("poi")
      val uri = data?.getStringExtra("uri")
      try {
        // The uri extra is treated as a bare local path and given a file scheme before it becomes
        // the image of the location message.
        val imgUrl = Uri.parse("file://$uri")
        Log.d("RongIM", "解析地址发现$imgUrl")
        val locationContent = LocationMessage.obtain(lat!!, lng!!, poi, imgUrl)
        val message = Message.obtain(targetId, Conversation.ConversationType.PRIVATE, locationContent)
        RongIM.getInstance()
            .sendLocationMessage(
                message,
                null,
                null,
                object : IRongCallback.ISendMessageCallback {
                  override fun onSuccess(message: Message?) {
                    Log.d("RongIM", "地点发送成功！！")
                  }

                  override fun onAttached(message: Message?) {
                  }

                  override fun onError(
                    message: Message?,
                    errorCode: RongIMClient.ErrorCode?
                  ) {
                    Log.d("RongIM", "地点发送失败！！")
                  }
                })
      } catch (e: Exception) {
        Log.e("RongIM", "location message not sent", e)
      }
    }
  }

  /**
   * Replaces the default message list adapter with RongAdapter; context must be non-null or the !!
   * throws.
   */
  override fun onResolveAdapter(context: Context?): MessageListAdapter {
    return RongAdapter(context!!)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Only clicks on location messages are handled; every other callback returns false, leaving
    // the event unconsumed.
    RongIM.setConversationClickListener(object : RongIM.ConversationClickListener {
      override fun onMessageLinkClick(
        context: Context?,
        link: String?,
        message: Message?
      ): Boolean {
        return false
      }

      override fun onUserPortraitClick(
        context: Context?,
        conversationType: Conversation.ConversationType?,
        userInfo: UserInfo?,
        targetId: String?
      ): Boolean {
        return false
      }

      override fun onMessageClick(
        context: Context?,
        view: View?,
        message: Message?
      ): Boolean {
        if (message != null && message.content is LocationMessage) {
          val locationContent = message.content as LocationMessage
          val latLng = LatLng(locationContent.lat, locationContent.lng)
          Log.d("RongIM", "点击位置")
          Log.d("RongIM", "上下文为 = $context")
          // The map opens only when the context is a RongChatActivity, yet true is still returned
          // for any location message, so the click counts as consumed either way.
          if (context is RongChatActivity) {
            // Passes latLng, built from the message coordinates, and address, taken from its poi,
            // as extras.
            AnkoInternals.internalStartActivity(
                context,
                ViewChatMapActivity::class.java,
                arrayOf("latLng" to latLng, "address" to locationContent.poi)
            )
          }
          return true
        }
        return false
      }

      override fun onUserPortraitLongClick(
        context: Context?,
        conversationType: Conversation.ConversationType?,
        userInfo: UserInfo?,
        targetId: String?
      ): Boolean {
        return false
      }

      override fun onMessageLongClick(
        context: Context?,
        view: View?,
        message: Message?
      ): Boolean {
        return false
      }
    })
  }

  fun sendImage(imgUrl: String?) {
    // A null path is ignored and nothing is sent.
    if (null == imgUrl) {
      return
    }
    // The same parsed URI is passed as both arguments, and unlike the location image no file
    // scheme is added, so the string is used as given.
    val content = ImageMessage.obtain(Uri.parse(imgUrl), Uri.parse(imgUrl))
    Log.d("RongIM", "要发送的图片地址 = $imgUrl")
    val message = Message.obtain(targetId, Conversation.ConversationType.PRIVATE, content)
    RongIM.getInstance()
        .sendImageMessage(
            message,
            null,
            null,
            object : RongIMClient.SendImageMessageCallback() {
              override fun onAttached(message: Message?) {
              }

              override fun onSuccess(message: Message?) {
                Log.d("RongIM", "图片发送成功！！")
              }

              override fun onProgress(
                message: Message?,
                progress: Int
              ) {
              }

              override fun onError(
                message: Message?,
                errorCode: RongIMClient.ErrorCode?
              ) {
                Log.d("RongIM", "图片发送失败！！ Code = $errorCode")
              }
            })
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // type is null when the fragment has no arguments and -1 when the key is absent; both fall to
    // the else branch.
    val type = arguments?.getInt("type", -1)
    Log.d("RongIM", "聊天Fragment获取type = $type")
    val rlEmpty = view.findViewById<View>(R.id.rl_chat_not)
    val v = view.findViewById<View>(R.id.input_bar)
    // type 1 hides the input bar and shows rl_chat_not in its place; any other value shows the
    // input bar and hides that view.
    when (type) {
      1 -> {
        v.gone()
        rlEmpty.visible()
      }
      else -> {
        v.visible()
        rlEmpty.gone()
      }
    }
  }
}
