package com.beldanix.app.swtch;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

/**
 * Host piece (named in robolectric.properties): Retrofit hands its answers to the main thread only
 * when java.vm.name is "Dalvik", which a JVM cannot claim. Under Robolectric its answers go to the
 * main looper, as on a device, so the screens' callbacks run where their views live.
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class ShadowRetrofitPlatform {
    @Implementation
    protected Executor defaultCallbackExecutor() {
        return new Handler(Looper.getMainLooper())::post;
    }
}
