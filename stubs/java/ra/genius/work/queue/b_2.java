// Stand-in for the work-queue library's named queue (not served by a registry; the code names it
// only by these short names): a(name, size) makes a queue of that many workers, a(op) enqueues an
// operation, a() drops the operations still waiting.
package ra.genius.work.queue;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class b_2 {
    private final ThreadPoolExecutor executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private b_2(String name, int size) {
        executor = new ThreadPoolExecutor(size, size, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                runnable -> new Thread(runnable, name));
        executor.allowCoreThreadTimeOut(true);
    }

    public static b_2 a(String name, int size) {
        return new b_2(name, size);
    }

    public void a() {
        executor.getQueue().clear();
    }

    public <T> void a(final a_2<T> operation) {
        executor.execute(() -> {
            final T result = operation.execute();
            mainHandler.post(() -> operation.callback(result));
        });
    }
}
