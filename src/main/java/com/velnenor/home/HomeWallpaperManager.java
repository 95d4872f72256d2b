package com.velnenor.home;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Size;
import android.view.WindowManager;

import com.velnenor.home.bitmap.BlurredWallpaperDrawable;
import com.velnenor.home.desktop.WallpaperWorker;
import com.velnenor.home.util.ThreadUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Loads the system wallpaper, keeps a blurred and downscaled copy of it for the backgrounds of
 * Home (app tray, folders, blurred activities), and tells its listeners when that copy or the
 * wallpaper offsets change.
 */
public class HomeWallpaperManager {

    private static final String TAG = "HomeWallpaperManager";

    /** Blur radius, in pixels of the downscaled bitmap. */
    private static final int BLUR_RADIUS = 3;

    private static final Executor sWallpaperExecutor =
            ThreadUtils.createTimeOutSingleThreadExecutor("home-wallpaper");

    /**
     * Told when the blurred wallpaper is loaded and when the wallpaper offsets change.
     */
    public interface WallpaperListener {
        /**
         * @param bitmap the blurred wallpaper, or null when there is none (a live wallpaper).
         * @param scale the factor by which the bitmap is smaller than the screen.
         */
        void onBlurredWallpaperBitmapLoaded(Bitmap bitmap, float scale);

        /** Called when the wallpaper offsets change. */
        void onWallpaperOffsetChange(float offsetX, float offsetY);
    }

    public final Context mContext;
    public final WallpaperManager mWallpaperManager;
    public final WallpaperWorker mWallpaperWorker;
    /** The factor by which the blurred wallpaper is smaller than the screen. */
    public float mScaling;
    /** The last horizontal wallpaper offset. */
    public float mXOffset = 0.5f;
    /** The current live wallpaper, or null when a static one is set. */
    public WallpaperInfo mLiveWallpaperInfo;
    public final List<WallpaperListener> mListeners = new CopyOnWriteArrayList<>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Bitmap mBlurredWallpaper;

    public HomeWallpaperManager(Context context) {
        mContext = context;
        mWallpaperManager = WallpaperManager.getInstance(context);
        mWallpaperWorker = WallpaperWorker.getInstance(context);
        mScaling = 3.0f * context.getResources().getDisplayMetrics().density;
        updateLiveWallpaperInfo();
    }

    /**
     * @return the executor that wallpaper loading, cropping and setting run on, one at a time.
     */
    public static Executor getWallpaperExecutor() {
        return sWallpaperExecutor;
    }

    /**
     * @return the size to suggest for the wallpaper: the screen height, and twice the short screen
     *         side in width so that the wallpaper scrolls with the desktop pages.
     */
    public static Size calculateWallpaperDimensions(Context context) {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealSize(size);
        int maxDim = Math.max(size.x, size.y);
        int minDim = Math.min(size.x, size.y);
        return new Size(Math.max(maxDim, 2 * minDim), maxDim);
    }

    /**
     * Reads a wallpaper image.
     *
     * @param which WallpaperManager.FLAG_SYSTEM (1) or FLAG_LOCK (2).
     * @param scale the sample size, 2 gives half width and height.
     * @return the image, or null when that wallpaper has no own image or can't be read.
     */
    public Bitmap loadWallpaper(int which, int scale) {
        ParcelFileDescriptor fd;
        try {
            fd = mWallpaperManager.getWallpaperFile(which);
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not open wallpaper " + which, e);
            return null;
        }
        if (fd == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            Bitmap bitmap =
                    BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
            // The decoder rounds the sample size down to a power of two; scale to the rest.
            int sampled = Integer.highestOneBit(Math.max(1, scale));
            if (bitmap == null || sampled >= scale) {
                return bitmap;
            }
            float factor = (float) sampled / scale;
            return Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * factor)),
                    Math.max(1, Math.round(bitmap.getHeight() * factor)), true);
        } finally {
            try {
                fd.close();
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Could not close wallpaper file", e);
            }
        }
    }

    /**
     * @return the current home screen wallpaper scaled down by scale: its image file, else the
     *         drawable the platform gives (the built-in wallpaper has no file); null if neither.
     */
    public Bitmap loadCurrentSystemWallpaper(int scale) {
        Bitmap wallpaper = loadWallpaper(WallpaperManager.FLAG_SYSTEM, scale);
        if (wallpaper != null) {
            return wallpaper;
        }
        Drawable drawable;
        try {
            drawable = mWallpaperManager.getDrawable();
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not read the wallpaper", e);
            return null;
        }
        if (drawable == null || drawable.getIntrinsicWidth() <= 0
                || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        int width = Math.max(1, drawable.getIntrinsicWidth() / scale);
        int height = Math.max(1, drawable.getIntrinsicHeight() / scale);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * @return the id of the wallpaper (FLAG_SYSTEM or FLAG_LOCK), or -1 if it has none.
     */
    public int getCurrentWallpaperId(int which) {
        return mWallpaperManager.getWallpaperId(which);
    }

    /**
     * Shows a previewed wallpaper, blurred, as the background in place of the system wallpaper.
     *
     * @param preview the previewed wallpaper.
     * @param downScaling the factor by which the preview is smaller than the screen.
     */
    public void setWallpaperPreview(Bitmap preview, float downScaling) {
        if (preview == null) {
            return;
        }
        float factor = downScaling / mScaling;
        int width = Math.max(1, Math.round(preview.getWidth() * factor));
        int height = Math.max(1, Math.round(preview.getHeight() * factor));
        Bitmap scaled = Bitmap.createScaledBitmap(preview, width, height, true);
        notifyBlurredWallpaperLoaded(createBlurredBitmap(scaled), mScaling);
    }

    /**
     * @return a blurred copy of the bitmap, of the same size.
     */
    public Bitmap createBlurredBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] temp = new int[pixels.length];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Two box blur passes in each direction come close to a gaussian blur.
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, temp, width, height, 1, width);
            boxBlur(temp, pixels, height, width, width, 1);
        }
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Blurs lines of pixels: each line has length pixels, step apart, and lines are lineStep
     * apart; count is the number of lines.
     */
    private static void boxBlur(int[] in, int[] out, int length, int count, int step,
            int lineStep) {
        int[] sum = new int[4];
        for (int line = 0; line < count; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                sum[0] = sum[1] = sum[2] = sum[3] = 0;
                int from = Math.max(0, i - BLUR_RADIUS);
                int to = Math.min(length - 1, i + BLUR_RADIUS);
                for (int j = from; j <= to; j++) {
                    int color = in[start + j * step];
                    sum[0] += color >>> 24;
                    sum[1] += (color >> 16) & 0xff;
                    sum[2] += (color >> 8) & 0xff;
                    sum[3] += color & 0xff;
                }
                int n = to - from + 1;
                out[start + i * step] = Color.argb(sum[0] / n, sum[1] / n, sum[2] / n, sum[3] / n);
            }
        }
    }

    /**
     * Keeps the blurred wallpaper and hands it to the listeners.
     */
    public void notifyBlurredWallpaperLoaded(Bitmap bitmap, float scale) {
        mBlurredWallpaper = bitmap;
        for (WallpaperListener listener : mListeners) {
            listener.onBlurredWallpaperBitmapLoaded(bitmap, scale);
        }
    }

    /**
     * Loads the system wallpaper in the background, blurs it and hands it to the listeners on the
     * main thread; with a live wallpaper they get null.
     */
    public void loadSystemWallpaperBlurred() {
        sWallpaperExecutor.execute(() -> {
            updateLiveWallpaperInfo();
            Bitmap bitmap = null;
            if (!isLiveWallpaperCurrentlySet()) {
                Bitmap wallpaper = loadCurrentSystemWallpaper(Math.max(1, Math.round(mScaling)));
                bitmap = wallpaper == null ? null : createBlurredBitmap(wallpaper);
            }
            final Bitmap blurred = bitmap;
            mMainHandler.post(() -> notifyBlurredWallpaperLoaded(blurred, mScaling));
        });
    }

    /**
     * @return true if a live wallpaper is set.
     */
    public boolean isLiveWallpaperCurrentlySet() {
        return mLiveWallpaperInfo != null;
    }

    /**
     * Reads which live wallpaper, if any, is set.
     */
    public void updateLiveWallpaperInfo() {
        mLiveWallpaperInfo = mWallpaperManager.getWallpaperInfo();
    }

    /**
     * @return true if a blurred wallpaper is loaded, so activities can show it as background.
     */
    public boolean isBlurredWallpaperEnabled() {
        return mBlurredWallpaper != null;
    }

    /**
     * Sets the blurred wallpaper, at the current offset, as the window background of the
     * activity; a dim colour when there is none.
     */
    public void applyBlurredWallpaperActivityBackground(Activity activity) {
        Drawable background;
        if (mBlurredWallpaper != null) {
            Point size = new Point();
            activity.getWindowManager().getDefaultDisplay().getRealSize(size);
            background = new BlurredWallpaperDrawable(size, mBlurredWallpaper, mScaling, mXOffset);
        } else {
            background = new ColorDrawable(0x99000000);
        }
        activity.getWindow().setBackgroundDrawable(background);
    }

    public void registerListener(WallpaperListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(WallpaperListener listener) {
        mListeners.remove(listener);
    }
}
