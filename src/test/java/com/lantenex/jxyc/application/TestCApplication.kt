package com.lantenex.jxyc.application

import cn.velviren.netty.NettyClient
import com.lantenex.jxyc.TestBackend

/**
 * Robolectric uses this in place of CApplication in tests (Test + application class name): the
 * stand-in server runs before the app reads its address, and Fresco gets the native library
 * directory that the host leaves empty. The socket client is a singleton that outlives each test's
 * application, so it forgets the listeners of the previous test's application and screens.
 */
class TestCApplication : CApplication() {
    override fun onCreate() {
        applicationInfo.nativeLibraryDir = cacheDir.path
        TestBackend.server
        NettyClient.getInstance().apply {
            removeOnMessageListener(last)
            connectListener?.clear()
        }
        last = this
        super.onCreate()
    }

    companion object {
        private var last: CApplication? = null
    }
}
