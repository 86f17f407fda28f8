package com.beldanix.app.swtch.activity.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows an image fit into the view with a crop frame over it and the outside darkened. In scale
 * mode the frame is a square as wide as the image's shorter side, moved by dragging. In free mode
 * the frame starts as the whole image and is dragged by its edges or moved as a whole.
 * getCropUri() writes the framed area as a JPEG file.
 */
public class CropView extends View {
    private static final String TAG = CropView.class.getSimpleName();

    private static final int MODE_SCALE = 0;
    private static final int MODE_FREE = 1;

    /**
     * Longest side, in pixels, that setImage() decodes to.
     */
    private static final int MAX_IMAGE_SIZE = 2048;

    /**
     * Which frame edges a drag moves. MOVE shifts the whole frame.
     */
    private static final int EDGE_LEFT = 1;
    private static final int EDGE_TOP = 2;
    private static final int EDGE_RIGHT = 4;
    private static final int EDGE_BOTTOM = 8;
    private static final int MOVE = 16;

    private int mode = MODE_SCALE;
    private Bitmap bitmap = null;

    /**
     * Where the bitmap is drawn, in view coordinates.
     */
    private final RectF imageRect = new RectF();

    /**
     * The crop frame, in view coordinates. Empty until the view has a size and a bitmap.
     */
    private final RectF frameRect = new RectF();

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint();

    /**
     * How near a touch must be to a frame edge to drag it, and the smallest free-mode frame side.
     */
    private final float edgeSlop;
    private final float minFrameSize;

    private float lastX;
    private float lastY;
    private int dragEdges = 0;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        edgeSlop = 24 * density;
        minFrameSize = 48 * density;
        dimPaint.setColor(0x99000000);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * density);
    }

    /**
     * Square frame moved over the image.
     */
    public void initModeScale() {
        mode = MODE_SCALE;
        resetLayout();
    }

    /**
     * Frame moved and resized freely.
     */
    public void initModeFree() {
        mode = MODE_FREE;
        resetLayout();
    }

    /**
     * Decodes the file, downsampled so its longest side is at most MAX_IMAGE_SIZE. A file that
     * cannot be decoded leaves the view empty.
     */
    public void setImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_IMAGE_SIZE)
            options.inSampleSize *= 2;
        bitmap = BitmapFactory.decodeFile(path, options);
        resetLayout();
    }

    /**
     * Turns the image 90 degrees clockwise and resets the frame.
     */
    public void rotate() {
        if (bitmap == null)
            return;
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        resetLayout();
    }

    /**
     * Writes the framed area as a JPEG in the cache directory on a worker thread, then calls cb on
     * the main thread with the file's path. Without an image, or when writing fails, the path is
     * still given, but no file exists there.
     */
    public void getCropUri(final ImagePathCallBack cb) {
        final Bitmap source = bitmap;
        final Rect area = source == null ? null : getCropArea();
        File dir = new File(getContext().getCacheDir(), "crop");
        dir.mkdirs();
        final File file = new File(dir, "crop_" + System.currentTimeMillis() + ".jpg");
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (source != null) {
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        Bitmap.createBitmap(source, area.left, area.top, area.width(), area.height())
                                .compress(Bitmap.CompressFormat.JPEG, 90, out);
                    } catch (IOException e) {
                        Log.e(TAG, "crop failed", e);
                        file.delete();
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(file.getAbsolutePath());
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frameRect.isEmpty())
            return;

        canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);

        float w = getWidth();
        float h = getHeight();
        canvas.drawRect(0, 0, w, frameRect.top, dimPaint);
        canvas.drawRect(0, frameRect.bottom, w, h, dimPaint);
        canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom, dimPaint);
        canvas.drawRect(frameRect.right, frameRect.top, w, frameRect.bottom, dimPaint);
        canvas.drawRect(frameRect, framePaint);
    }

    /**
     * Scale mode: a drag moves the frame. Free mode: a touch near an edge or corner drags those
     * edges, elsewhere it moves the frame.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (frameRect.isEmpty())
            return false;
        float x = event.getX();
        float y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragEdges = mode == MODE_FREE ? findEdges(x, y) : MOVE;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            moveFrame(x - lastX, y - lastY);
            invalidate();
        }
        lastX = x;
        lastY = y;
        return true;
    }

    /**
     * Fits the image into the view and places the frame: the centred square of the shorter side
     * (scale mode) or the whole image (free mode). Both stay empty until the view has a size.
     */
    private void resetLayout() {
        int w = getWidth();
        int h = getHeight();
        if (bitmap == null || w == 0 || h == 0) {
            imageRect.setEmpty();
            frameRect.setEmpty();
        } else {
            float scale = Math.min(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
            float iw = bitmap.getWidth() * scale;
            float ih = bitmap.getHeight() * scale;
            imageRect.set((w - iw) / 2f, (h - ih) / 2f, (w + iw) / 2f, (h + ih) / 2f);
            frameRect.set(imageRect);
            if (mode == MODE_SCALE) {
                float side = Math.min(iw, ih);
                frameRect.inset((iw - side) / 2f, (ih - side) / 2f);
            }
        }
        invalidate();
    }

    /**
     * Free mode: the edges within edgeSlop of the touch, or MOVE when none is.
     */
    private int findEdges(float x, float y) {
        int edges = 0;
        if (Math.abs(x - frameRect.left) < edgeSlop)
            edges |= EDGE_LEFT;
        else if (Math.abs(x - frameRect.right) < edgeSlop)
            edges |= EDGE_RIGHT;
        if (Math.abs(y - frameRect.top) < edgeSlop)
            edges |= EDGE_TOP;
        else if (Math.abs(y - frameRect.bottom) < edgeSlop)
            edges |= EDGE_BOTTOM;
        return edges == 0 ? MOVE : edges;
    }

    /**
     * Moves the dragged edges, or the whole frame, keeping it inside the image and no smaller
     * than minFrameSize (or the image, if that is smaller).
     */
    private void moveFrame(float dx, float dy) {
        if (dragEdges == MOVE) {
            frameRect.offset(clamp(dx, imageRect.left - frameRect.left, imageRect.right - frameRect.right),
                    clamp(dy, imageRect.top - frameRect.top, imageRect.bottom - frameRect.bottom));
            return;
        }
        float minW = Math.min(minFrameSize, imageRect.width());
        float minH = Math.min(minFrameSize, imageRect.height());
        if ((dragEdges & EDGE_LEFT) != 0)
            frameRect.left = clamp(frameRect.left + dx, imageRect.left, frameRect.right - minW);
        if ((dragEdges & EDGE_RIGHT) != 0)
            frameRect.right = clamp(frameRect.right + dx, frameRect.left + minW, imageRect.right);
        if ((dragEdges & EDGE_TOP) != 0)
            frameRect.top = clamp(frameRect.top + dy, imageRect.top, frameRect.bottom - minH);
        if ((dragEdges & EDGE_BOTTOM) != 0)
            frameRect.bottom = clamp(frameRect.bottom + dy, frameRect.top + minH, imageRect.bottom);
    }

    /**
     * The frame in bitmap pixels. Before layout it is the centred square (scale mode) or the whole
     * image (free mode).
     */
    private Rect getCropArea() {
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        if (frameRect.isEmpty()) {
            if (mode == MODE_FREE)
                return new Rect(0, 0, bw, bh);
            int side = Math.min(bw, bh);
            return new Rect((bw - side) / 2, (bh - side) / 2, (bw + side) / 2, (bh + side) / 2);
        }
        float scale = imageRect.width() / bw;
        Rect area = new Rect(Math.round((frameRect.left - imageRect.left) / scale),
                Math.round((frameRect.top - imageRect.top) / scale),
                Math.round((frameRect.right - imageRect.left) / scale),
                Math.round((frameRect.bottom - imageRect.top) / scale));
        if (mode == MODE_SCALE) {
            // Rounding can make the sides differ by a pixel.
            int side = Math.min(area.width(), area.height());
            area.right = area.left + side;
            area.bottom = area.top + side;
        }
        return area;
    }

    private static float clamp(float value, float lo, float hi) {
        return Math.max(lo, Math.min(value, hi));
    }

    public interface ImagePathCallBack {
        /**
         * Called on the main thread with the path of the cropped JPEG.
         */
        void onResult(String path);
    }
}
