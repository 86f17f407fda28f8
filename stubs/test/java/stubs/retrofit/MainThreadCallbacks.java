// Stand-in for Retrofit's Android platform, which Retrofit picks only on a VM named "Dalvik":
// under Robolectric it would answer on OkHttp's threads; on a phone, and with this shadow, the
// answers of enqueued calls arrive on the main looper (src/test/resources/robolectric.properties).
package stubs.retrofit;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class MainThreadCallbacks {
    @Implementation
    protected Executor defaultCallbackExecutor() {
        Handler main = new Handler(Looper.getMainLooper());
        return main::post;
    }
}
