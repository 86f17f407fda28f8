/*
 * Fetches images for Picasso over OkHttp. The Context and File constructors pick a cache
 * directory, size it from the disk, and build an OkHttpClient with a disk Cache. The client
 * constructor keeps that client's cache so shutdown can close it, while the Call.Factory
 * constructor leaves cache null. load turns Picasso's network-policy bits into an OkHttp
 * CacheControl and runs the call synchronously. It throws for a status of 300 or more, and
 * otherwise hands back the body stream.
 */
package app.net.okhttp;

import android.content.Context;
import android.net.Uri;
import android.os.StatFs;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class OkHttpDownloader implements Downloader {
    /**
     * Upper and lower bounds, in bytes, that calculateDiskCacheSize clamps its estimate to before
     * it is passed to Cache.
     */
    private static final int MAX_CACHE_SIZE = 52428800;
    private static final String CACHE_DIR_NAME = "picasso-cache";
    private static final int MIN_CACHE_SIZE = 5242880;

    public OkHttpDownloader(final Context context) {
        this(createDefaultCacheDir(context));
    }

    public OkHttpDownloader(final OkHttpClient client) {
        this.callFactory = client;
        this.cache = client.cache();
    }

    public OkHttpDownloader(final Call.Factory callFactory) {
        this.callFactory = callFactory;
        this.cache = null;
    }

    public OkHttpDownloader(final File cacheDir) {
        this(cacheDir, calculateDiskCacheSize(cacheDir));
    }

    public OkHttpDownloader(final Context context, final long maxSize) {
        this(createDefaultCacheDir(context), maxSize);
    }

    public OkHttpDownloader(final File cacheDir, final long maxSize) {
        this(createClient(cacheDir, maxSize));
    }

    @Override
    public Response load(final Uri uri, final int networkPolicy) throws IOException {
        // A policy of 0 leaves cacheControl null, so the request uses OkHttp's default HTTP
        // caching. For example, a policy whose flags skip disk reads but allow writes yields
        // no-cache only.
        CacheControl cacheControl = null;
        if (networkPolicy != 0) {
            if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
                cacheControl = CacheControl.FORCE_CACHE;
            } else {
                CacheControl.Builder builder = new CacheControl.Builder();
                if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                    builder.noCache();
                }
                if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
                    builder.noStore();
                }
                cacheControl = builder.build();
            }
        }
        final Request.Builder requestBuilder = new Request.Builder().url(uri.toString());
        if (cacheControl != null) {
            requestBuilder.cacheControl(cacheControl);
        }
        final okhttp3.Response response = this.callFactory.newCall(requestBuilder.build()).execute();
        final int code = response.code();
        // The body is closed before throwing so the connection is released. ResponseException
        // carries the status code and the policy that was used.
        if (code >= 300) {
            response.body().close();
            throw new ResponseException(code + " " + response.message(), networkPolicy, code);
        }
        // The caller owns the returned stream and must close it. The cached flag is true when
        // OkHttp answered from its disk cache, and contentLength is -1 when the length is unknown.
        return new Response(response.body().byteStream(),
                response.cacheResponse() != null,
                response.body().contentLength());
    }

    @Override
    public void shutdown() {
        if (this.cache != null) {
            try {
                this.cache.close();
            } catch (IOException ex) {}
        }
    }

    private static long calculateDiskCacheSize(final File file) {
        long size = MIN_CACHE_SIZE;
        try {
            final StatFs statFs = new StatFs(file.getAbsolutePath());
            // The cast to long keeps the product from overflowing int on filesystems over 2 GiB.
            // For example, 8 GiB total gives 171798691, clamped to 52428800, and 100 MiB gives
            // 2097152, raised to 5242880. A path that StatFs rejects keeps the starting value of
            // 5242880.
            size = statFs.getBlockCount() * (long)statFs.getBlockSize() / 50L;
        } catch (IllegalArgumentException ex) {}
        return Math.max(Math.min(size, MAX_CACHE_SIZE), MIN_CACHE_SIZE);
    }

    private static OkHttpClient createClient(final File directory, final long maxSize) {
        return new OkHttpClient.Builder().cache(new Cache(directory, maxSize)).build();
    }

    public static Cache createDefaultCache(final Context context) {
        final File defaultCacheDir = createDefaultCacheDir(context);
        return new Cache(defaultCacheDir, calculateDiskCacheSize(defaultCacheDir));
    }

    private static File createDefaultCacheDir(final Context context) {
        final File file = new File(context.getApplicationContext().getCacheDir(), CACHE_DIR_NAME);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    private final Call.Factory callFactory;
    private final Cache cache;
}
