package com.lantenex.jxyc.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the host (Robolectric) setup, not of the app.
 * RxJava 1 probes android.os.Build through the system class loader, where android-all's classes
 * cannot initialise outside Robolectric's sandbox; under the host it asks the sandbox instead.
 * Registered in robolectric.properties.
 */
@Implements(className = "rx.internal.util.PlatformDependent", isInAndroidSdk = false)
public class ShadowRxPlatformDependent {
    @Implementation
    protected static ClassLoader getSystemClassLoader() {
        return ShadowRxPlatformDependent.class.getClassLoader();
    }
}
