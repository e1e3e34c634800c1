/*
 * Shares a web link through the Umeng share API. It first checks that the target app is installed.
 * If not, it shows a toast, reports an error to the listener and stops. Otherwise it sends the
 * title, description and URL as a web page.
 */
package com.share.utils

import android.app.Activity
import android.widget.Toast
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMWeb

/**
 * 分享链接到微信、朋友圈、QQ、QQ空间
 */
object ShareUtils {

    fun share(activity: Activity?, platform: SHARE_MEDIA, title: String, des: String, url: String, listener: UMShareListener) {
        if (activity == null) return
        if (!UMShareAPI.get(activity).isInstall(activity, platform)) {
            // QQ and QZone name QQ in the toast; every other platform names WeChat.
            val app = if (platform == SHARE_MEDIA.QQ || platform == SHARE_MEDIA.QZONE) "QQ" else "微信"
            Toast.makeText(activity, "请先安装$app", Toast.LENGTH_SHORT).show()
            listener.onError(platform, Throwable("$platform not installed"))
            return
        }
        val web = UMWeb(url)
        web.setTitle(title)
        web.setDescription(des)
        ShareAction(activity).setPlatform(platform).withMedia(web).setCallback(listener).share()
    }
}
