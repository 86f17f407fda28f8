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
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows an image with a crop frame over it and the outside darkened. In scale mode the frame is a
 * fixed centred square and the image is dragged and pinched under it. In free mode the image is
 * fit into the view and the frame is dragged by its edges or moved as a whole. getCropUri() writes
 * the framed area as a JPEG file.
 */
public class CropView extends View {
    private static final String TAG = CropView.class.getSimpleName();

    private static final int MODE_SCALE = 0;
    private static final int MODE_FREE = 1;

    /**
     * Longest side, in pixels, that setImage() decodes to.
     */
    private static final int MAX_IMAGE_SIZE = 2048;
    private static final int JPEG_QUALITY = 90;

    /**
     * Cache subdirectory for the cropped files.
     */
    private static final String CROP_DIR = "crop";

    /**
     * Part of the view's shorter side taken by the scale-mode square.
     */
    private static final float FRAME_RATIO = 0.8f;

    /**
     * Largest zoom in scale mode, relative to the smallest scale that still covers the frame.
     */
    private static final float MAX_ZOOM = 4f;

    /**
     * Which frame edges a free-mode drag moves. MOVE shifts the whole frame.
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
     * The crop frame, in view coordinates.
     */
    private final RectF frameRect = new RectF();

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ScaleGestureDetector scaleDetector;

    /**
     * Margin around the image in free mode, so the frame edges can be grabbed.
     */
    private float margin;

    /**
     * How near a touch must be to a frame edge to drag it.
     */
    private float edgeSlop;
    private float minFrameSize;

    private float lastX;
    private float lastY;
    private int dragEdges = 0;

    public CropView(Context context) {
        super(context);
        init(context);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        float density = getResources().getDisplayMetrics().density;
        margin = 16 * density;
        edgeSlop = 24 * density;
        minFrameSize = 48 * density;

        dimPaint.setStyle(Paint.Style.FILL);
        dimPaint.setColor(0x99000000);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * density);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomImage(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    /**
     * Fixed square frame; the image is moved and scaled under it.
     */
    public void initModeScale() {
        mode = MODE_SCALE;
        resetLayout();
    }

    /**
     * Fixed image; the frame is moved and resized freely.
     */
    public void initModeFree() {
        mode = MODE_FREE;
        resetLayout();
    }

    /**
     * Decodes the file, downsampled so its longest side is at most MAX_IMAGE_SIZE and turned
     * upright by its EXIF orientation. A file that cannot be decoded leaves the view empty.
     */
    public void setImage(String path) {
        bitmap = decode(path);
        resetLayout();
    }

    /**
     * Turns the image 90 degrees clockwise and resets the frame.
     */
    public void rotate() {
        if (bitmap == null)
            return;
        Bitmap rotated = rotateBitmap(bitmap, 90);
        if (rotated == null)
            return;
        bitmap = rotated;
        resetLayout();
    }

    /**
     * Writes the framed area as a JPEG in the cache directory on a worker thread, then calls cb on
     * the main thread with the file's path. When writing fails the path is still given, but no
     * file exists there.
     */
    public void getCropUri(final ImagePathCallBack cb) {
        final Bitmap source = bitmap;
        final Rect area = getCropArea();
        final File file = newCropFile();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean written = source != null && area != null && writeJpeg(source, area, file);
                if (!written)
                    file.delete();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cb != null)
                            cb.onResult(file.getAbsolutePath());
                    }
                });
            }
        }, "CropViewSave").start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || imageRect.isEmpty())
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
     * Scale mode: one or two fingers drag the image, two fingers pinch it. Free mode: a touch near
     * an edge or corner drags those edges, a touch inside moves the frame.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || imageRect.isEmpty())
            return false;

        if (mode == MODE_SCALE)
            scaleDetector.onTouchEvent(event);

        // The centre of the pointers that stay down, so adding or lifting a finger does not jump.
        int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sumX = 0;
        float sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skip)
                continue;
            sumX += event.getX(i);
            sumY += event.getY(i);
            count++;
        }
        if (count == 0)
            return true;
        float x = sumX / count;
        float y = sumY / count;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                dragEdges = mode == MODE_FREE ? findEdges(x, y) : 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX;
                float dy = y - lastY;
                lastX = x;
                lastY = y;
                if (mode == MODE_SCALE) {
                    imageRect.offset(dx, dy);
                    keepFrameCovered();
                } else {
                    moveFrame(dx, dy);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragEdges = 0;
                break;
        }
        return true;
    }

    /**
     * Places image and frame for the current mode, size and bitmap. Both stay empty until the view
     * has a size.
     */
    private void resetLayout() {
        int w = getWidth();
        int h = getHeight();
        if (bitmap == null || w == 0 || h == 0) {
            imageRect.setEmpty();
            frameRect.setEmpty();
            invalidate();
            return;
        }

        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        if (mode == MODE_SCALE) {
            // The image starts by just covering the square, showing its centred square.
            float side = Math.min(w, h) * FRAME_RATIO;
            frameRect.set((w - side) / 2f, (h - side) / 2f, (w + side) / 2f, (h + side) / 2f);
            placeImage(side / Math.min(bw, bh), w / 2f, h / 2f);
        } else {
            float scale = Math.min((w - 2 * margin) / bw, (h - 2 * margin) / bh);
            if (scale <= 0)
                scale = Math.min(w / bw, h / bh);
            placeImage(scale, w / 2f, h / 2f);
            frameRect.set(imageRect);
        }
        invalidate();
    }

    private void placeImage(float scale, float centerX, float centerY) {
        float iw = bitmap.getWidth() * scale;
        float ih = bitmap.getHeight() * scale;
        imageRect.set(centerX - iw / 2f, centerY - ih / 2f, centerX + iw / 2f, centerY + ih / 2f);
    }

    /**
     * Scales the image about the focus, kept between the cover-the-frame scale and MAX_ZOOM times
     * that.
     */
    private void zoomImage(float factor, float focusX, float focusY) {
        if (bitmap == null || imageRect.isEmpty() || mode != MODE_SCALE)
            return;
        float scale = imageRect.width() / bitmap.getWidth();
        float minScale = Math.max(frameRect.width() / bitmap.getWidth(),
                frameRect.height() / bitmap.getHeight());
        float newScale = clamp(scale * factor, minScale, minScale * MAX_ZOOM);
        float f = newScale / scale;
        imageRect.set(focusX - (focusX - imageRect.left) * f,
                focusY - (focusY - imageRect.top) * f,
                focusX + (imageRect.right - focusX) * f,
                focusY + (imageRect.bottom - focusY) * f);
        keepFrameCovered();
        invalidate();
    }

    /**
     * Scale mode: shifts the image back so it covers the whole frame.
     */
    private void keepFrameCovered() {
        if (imageRect.left > frameRect.left)
            imageRect.offset(frameRect.left - imageRect.left, 0);
        if (imageRect.right < frameRect.right)
            imageRect.offset(frameRect.right - imageRect.right, 0);
        if (imageRect.top > frameRect.top)
            imageRect.offset(0, frameRect.top - imageRect.top);
        if (imageRect.bottom < frameRect.bottom)
            imageRect.offset(0, frameRect.bottom - imageRect.bottom);
    }

    /**
     * Free mode: the edges nearest the touch within edgeSlop, MOVE when inside but near no edge,
     * or 0.
     */
    private int findEdges(float x, float y) {
        int edges = 0;
        boolean nearRows = y > frameRect.top - edgeSlop && y < frameRect.bottom + edgeSlop;
        boolean nearColumns = x > frameRect.left - edgeSlop && x < frameRect.right + edgeSlop;
        if (nearRows) {
            float toLeft = Math.abs(x - frameRect.left);
            float toRight = Math.abs(x - frameRect.right);
            if (toLeft <= toRight && toLeft < edgeSlop)
                edges |= EDGE_LEFT;
            else if (toRight < toLeft && toRight < edgeSlop)
                edges |= EDGE_RIGHT;
        }
        if (nearColumns) {
            float toTop = Math.abs(y - frameRect.top);
            float toBottom = Math.abs(y - frameRect.bottom);
            if (toTop <= toBottom && toTop < edgeSlop)
                edges |= EDGE_TOP;
            else if (toBottom < toTop && toBottom < edgeSlop)
                edges |= EDGE_BOTTOM;
        }
        if (edges == 0 && frameRect.contains(x, y))
            edges = MOVE;
        return edges;
    }

    /**
     * Free mode: moves the dragged edges, or the whole frame, keeping it inside the image and no
     * smaller than minFrameSize (or the image, if that is smaller).
     */
    private void moveFrame(float dx, float dy) {
        if (dragEdges == MOVE) {
            dx = clamp(dx, imageRect.left - frameRect.left, imageRect.right - frameRect.right);
            dy = clamp(dy, imageRect.top - frameRect.top, imageRect.bottom - frameRect.bottom);
            frameRect.offset(dx, dy);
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
     * image (free mode). Returns null without a bitmap or for an empty area.
     */
    private Rect getCropArea() {
        if (bitmap == null)
            return null;
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        Rect area;
        if (getWidth() == 0 || getHeight() == 0 || imageRect.isEmpty() || frameRect.isEmpty()) {
            if (mode == MODE_SCALE) {
                int side = Math.min(bw, bh);
                int left = (bw - side) / 2;
                int top = (bh - side) / 2;
                area = new Rect(left, top, left + side, top + side);
            } else {
                area = new Rect(0, 0, bw, bh);
            }
        } else {
            float scale = imageRect.width() / bw;
            area = new Rect(Math.round((frameRect.left - imageRect.left) / scale),
                    Math.round((frameRect.top - imageRect.top) / scale),
                    Math.round((frameRect.right - imageRect.left) / scale),
                    Math.round((frameRect.bottom - imageRect.top) / scale));
            if (!area.intersect(0, 0, bw, bh))
                return null;
            if (mode == MODE_SCALE) {
                // Rounding can make the sides differ by a pixel.
                int side = Math.min(area.width(), area.height());
                area.right = area.left + side;
                area.bottom = area.top + side;
            }
        }
        if (area.width() <= 0 || area.height() <= 0)
            return null;
        return area;
    }

    private File newCropFile() {
        File dir = new File(getContext().getCacheDir(), CROP_DIR);
        if (!dir.exists())
            dir.mkdirs();
        return new File(dir, "crop_" + System.currentTimeMillis() + ".jpg");
    }

    private static boolean writeJpeg(Bitmap source, Rect area, File file) {
        Bitmap cropped = null;
        try (FileOutputStream out = new FileOutputStream(file)) {
            cropped = Bitmap.createBitmap(source, area.left, area.top, area.width(), area.height());
            return cropped.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            Log.e(TAG, "crop failed", e);
            return false;
        } finally {
            if (cropped != null && cropped != source)
                cropped.recycle();
        }
    }

    private static Bitmap decode(String path) {
        if (path == null)
            return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            Log.w(TAG, "cannot decode " + path);
            return null;
        }

        int sampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > MAX_IMAGE_SIZE)
            sampleSize *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;

        Bitmap decoded;
        try {
            decoded = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "out of memory decoding " + path, e);
            return null;
        }
        if (decoded == null)
            return null;

        int degrees = exifDegrees(path);
        if (degrees != 0) {
            Bitmap rotated = rotateBitmap(decoded, degrees);
            if (rotated != null)
                decoded = rotated;
        }
        return decoded;
    }

    /**
     * Clockwise rotation the EXIF orientation asks for, 0 when there is none or it cannot be read.
     */
    private static int exifDegrees(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /**
     * Returns null when there is no memory for the rotated copy.
     */
    private static Bitmap rotateBitmap(Bitmap source, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        try {
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "out of memory rotating", e);
            return null;
        }
    }

    /**
     * Gives lo when lo is greater than hi.
     */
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
