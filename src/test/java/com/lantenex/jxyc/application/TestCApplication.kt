package com.lantenex.jxyc.application

import com.lantenex.jxyc.TestBackend

/**
 * Robolectric uses this in place of CApplication in tests (Test + application class name): the
 * stand-in server runs before the app reads its address, and Fresco gets the native library
 * directory that the host leaves empty.
 */
class TestCApplication : CApplication() {
    override fun onCreate() {
        applicationInfo.nativeLibraryDir = cacheDir.path
        TestBackend.server
        super.onCreate()
    }
}
