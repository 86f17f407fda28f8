/*
 * Image view that loads bitmaps either by network URL or by MediaStore image id. It uses a
 * process-wide LRU cache and a lazily created operation queue that all instances share. Each
 * request records its key in _identifier and enqueues an operation: execute builds a WorkResult,
 * and callback applies it to the view. Both steps compare the key against _identifier, so only the
 * latest request made on this view sets the image. Network bitmaps are cached by URL, and bitmaps
 * with a side over 4000 pixels are shrunk through comp before display.
 */
package com.beldanix.app.swtch.widget;

import androidx.collection.LruCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.BitmapCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ra.genius.work.queue.b_2;

public class GImageView extends AppCompatImageView {

    /**
     * The cache limit is counted in bytes, because sizeOf reports each bitmap's allocation size
     * rather than counting entries.
     */
    public static class BitmapCache extends LruCache<String, Bitmap> {
        BitmapCache(int maxSize) {
            super(maxSize);
        }
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return BitmapCompat.getAllocationByteCount(value);
        }
    }

    /**
     * Wraps the HTTP stream while it is decoded. skip keeps going until n bytes have been skipped
     * or the stream ends.
     */
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }
        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                // When the underlying skip makes no progress, one byte is read instead. A result
                // of -1 ends the loop at EOF; any other result counts as one skipped byte.
                // Skipping 10 bytes while in.skip keeps returning 0 therefore reads them one at a
                // time.
                if (bytesSkipped == 0L) {
                    int oneByte = read();
                    if (oneByte < 0) {
                        break;  // we reached EOF
                    } else {
                        bytesSkipped = 1; // we read one byte
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }

    /**
     * The limit is a fifth of the heap limit in bytes: a maxMemory of 256 MB allows about 51 MB of
     * bitmaps.
     */
    public final static BitmapCache CACHE = new BitmapCache(Math.round(Runtime.getRuntime().maxMemory() / 5));

    private final static String QUEUE_NAME = "networkImage";
    private final static int QUEUE_SIZE = 20;
    /**
     * Shared by all instances. It is created on the first call to getOperationQueue, using the
     * name and size above.
     */
    private static b_2 NETWORK_IMAGE_QUEUE = null;

    public static void clearOperation() {
        getOperationQueue().a();
    }

    /**
     * Shrinks a bitmap in stages: it encodes the bitmap to JPEG, decodes it again with a sample
     * size, and passes the result to compressImage for a quality pass.
     */
    public static Bitmap comp(Bitmap image) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // An encoding larger than 1024 KB is re-encoded at quality 50 before its size is measured.
        if (baos.toByteArray().length/1024>1024) {
            baos.reset();//重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        //开始读入图片，此时把options.inJustDecodeBounds 设回true了
        newOpts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight. The flag is
        // then cleared so that the second decode below returns pixels.
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        float hh = 800f;
        float ww = 480f;
        //缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        int be = 1;//be=1表示不缩放
        // The sample size compares the longer side with an 800x480 target. A 2400x1600 image gives
        // 2400/480 = 5, and a 1000x3000 image gives 3000/800, truncated to 3. Sizes within the
        // target keep 1.
        if (w >= h && w > ww) {//如果宽度大的话根据宽度固定大小缩放
            be = (int) ( w / ww);
        } else if (w < h && h > hh) {//如果高度高的话根据高度固定大小缩放
            be = (int) (newOpts.outHeight / hh);
        }
        if (be <= 0) be = 1;
        newOpts.inSampleSize = be;//设置缩放比例
        //重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
        isBm = new ByteArrayInputStream(baos.toByteArray());
        bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
        //压缩好比例大小后再进行质量压缩
        return compressImage(bitmap); // 这里压缩到100kb
    }

    private static Bitmap compressImage(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        int options = 100;
        // Lowers the JPEG quality by 10 per pass until the encoding is at most 100 KB. The first
        // pass inside the loop repeats quality 100.
        while ( baos.toByteArray().length / 1024 > 100) {   //循环判断如果压缩后图片是否大于100kb,大于继续压缩
            baos.reset();//重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
            options -= 10;//每次都减少10
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
        return BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
    }

    /**
     * Builds the queue from QUEUE_NAME and QUEUE_SIZE on the first call and returns the same
     * instance on later calls.
     */
    public static b_2 getOperationQueue() {
        if (NETWORK_IMAGE_QUEUE == null) {
            NETWORK_IMAGE_QUEUE = b_2.a(QUEUE_NAME, QUEUE_SIZE);
        }
        return NETWORK_IMAGE_QUEUE;
    }

    private static Bitmap overSize(Bitmap bitmap) {
        float  width= bitmap.getWidth();
        int  height=bitmap.getHeight();
        // The limit applies to either side. Smaller bitmaps are returned as they are.
        if (height > 4000 || width > 4000) {
            bitmap = comp(bitmap);
        }
        return bitmap;
    }

    public GImageView(Context context) {
        super(context);
    }

    public GImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private Handler _handler = new Handler();
    /**
     * Key of the latest request, either a local image id or a URL. Every operation checks it in
     * both execute and callback, so a request replaced by a later set call returns null or is
     * ignored.
     */
    private Object _identifier;

    private class WorkResult {
        public String identifier;
        public Bitmap bitmap;
    }

    private class LocalImageOperation implements ra.genius.work.queue.a_2<WorkResult> {

        private String imageId;
        private String imageUrl;

        public LocalImageOperation(String imageId, String imageUrl) {
            this.imageId = imageId;
            this.imageUrl = imageUrl;
        }

        @Override
        public void callback(WorkResult value) {
            // A null or replaced result leaves the view unchanged. A missing thumbnail falls back
            // to loading imageUrl directly as a URI.
            if (value == null) {
                return;
            }
            if (_identifier.equals(value.identifier)) {
                if (value.bitmap != null) {
                    setImageBitmap(overSize(value.bitmap));
                } else {
                    setImageURI(Uri.parse(imageUrl));
                }
            }
        }

        @Override
        public WorkResult execute() {

            // Returns null once another request has replaced this one, so no thumbnail is read for
            // it.
            if (!imageId.equals(_identifier))
                return null;

            WorkResult result = new WorkResult();
            result.identifier = imageId;
            // The id must parse as a long, since a non-numeric id makes Long.valueOf throw.
            // MICRO_KIND requests the smallest MediaStore thumbnail.
            result.bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(),
                    Long.valueOf(imageId), MediaStore.Images.Thumbnails.MICRO_KIND, null);

            return result;
        }
    }

    public void setImageFromLocalId(String localImageId, String imagePath) {

        // Set before enqueuing, so the operation's own checks match this request.
        this._identifier = localImageId;

        getOperationQueue().a(new LocalImageOperation(localImageId, imagePath) );
    }

    private class NetworkImageOperation implements ra.genius.work.queue.a_2<WorkResult> {
        private String imageUrl;

        public NetworkImageOperation(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        @Override
        public void callback(WorkResult value) {

            // A null result comes from a request that a newer one replaced, so, as in the local
            // operation, the image is left to the newer one.
            if (value == null) {
                return;
            }
            // Unlike the local operation, a failed download clears the image instead of falling
            // back to another source.
            if (_identifier.equals(value.identifier)) {
                if (value.bitmap != null) {
                    setImageBitmap(overSize(value.bitmap));
                } else {
                    setImageBitmap(null);
                }
            }
        }

        @Override
        public WorkResult execute() {

            // Stops early when setImageURL has since been called with a different URL.
            if (!imageUrl.equals(_identifier))
                return null;

            WorkResult result = new WorkResult();
            result.identifier = imageUrl;
                // A cached bitmap skips the network entirely.
                if (CACHE.get(result.identifier) != null) {
                    result.bitmap = CACHE.get(imageUrl);
                }
                else {
                    try {
                        HttpURLConnection urlC = (HttpURLConnection)(new URL(imageUrl).openConnection());
                        if (urlC != null) {
                            urlC.setConnectTimeout(10000);
                            urlC.setRequestMethod("GET");
                            // Only a 200 response is decoded. Other codes, and any exception
                            // caught below, leave bitmap null, which the callback turns into a
                            // cleared image.
                            if (urlC.getResponseCode() == 200) {
                                InputStream inputStream = null;
                                try {
                                    // 获取URLConnection对象对应的输入流
                                    inputStream = urlC.getInputStream();
                                    // 将InputStream转换为Bitmap
                                    try {
                                        result.bitmap = BitmapFactory.decodeStream(new FlushedInputStream(inputStream));
                                    } catch (OutOfMemoryError e) {
                                        result.bitmap = BitmapFactory.decodeStream(new FlushedInputStream(inputStream));
                                        result.bitmap = comp(result.bitmap);//压缩好比例大小后再进行质量压缩
                                    }
                                    if (result.bitmap != null) {
                                        // Only successful decodes are cached, keyed by URL.
                                        CACHE.put(imageUrl, result.bitmap);
                                    }
                                }
                                finally {
                                    // Runs on both success and failure, so the stream is closed
                                    // and the connection released either way.
                                    if (inputStream != null) inputStream.close();
                                    urlC.disconnect();
                                }
                            }
                        }
                    } catch (Exception e) { }
                }

            return result;
        }
    }

    public void setImageURL(String imageUrl) {

        this._identifier = imageUrl;

        // A cached bitmap is shown at once, without the 4000-pixel check. The operation is
        // enqueued in every case; its execute finds the same bitmap in the cache and sets it again
        // through overSize.
        if (CACHE.get(imageUrl) != null) {
            Bitmap bitmap = CACHE.get(imageUrl);
            try {
                setImageBitmap(bitmap);//bitmap为需要加载的图片
            } catch (OutOfMemoryError e) {
                bitmap = comp(bitmap);//压缩好比例大小后再进行质量压缩
                setImageBitmap(bitmap);
            }
        }

        getOperationQueue().a(new NetworkImageOperation(imageUrl));
    }
}
