package com.sonyericsson.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.FloatMath;
import android.util.LruCache;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A tool to load bitmaps asynchronously.
 * The bitmaps will be loaded using a background thread and they can be cached for quick retrieval.
 * The caller will then be notified through a {@link CachedAsyncBitmapLoader.OnBitmapLoadListener}.
 *
 * @param <T> The key to use when getting the bitmap.
 */
public abstract class CachedAsyncBitmapLoader<T> {
    /**
     * Callback for loading of bitmaps.
     *
     * @param <E> The type of the bitmap key.
     */
    public interface OnBitmapLoadListener<E> {
        /**
         * Called when a bitmap is loaded.
         * @param key The key of the bitmap.
         * @param fetchedBitmap The bitmap, or null if something went wrong.
         * @param async True if loaded asynchronously, else it was a cache hit.
         */
        void onBitmapLoaded(E key, Bitmap fetchedBitmap, boolean async);

        /**
         * The bitmap is loading, a good time to display a progress indicator or something.
         */
        void onBitmapLoading();
    }

    /**
     * A single worker thread, so loads run one at a time in submission order.
     */
    private static final int MAX_THREAD_SIZE = 1;
    /**
     * The budget is in bytes, because sizeOf returns byte counts. For example, a 512x512 ARGB_8888
     * bitmap takes 1 MiB, so four fit before the least recently used entries are evicted.
     */
    private static final int MAX_CACHE_SIZE = 1024 * 1024 * 4; // 4Mb
    private final ExecutorService mThreadPool = Executors.newFixedThreadPool(MAX_THREAD_SIZE);
    /**
     * Pending tasks by key. Only one task exists per key while it runs. AsyncTask needs
     * executeOnExecutor on the main thread, and the callbacks that edit this map run there too.
     */
    private final HashMap<T, LoadBitmapTask> mTasks = new HashMap<T, LoadBitmapTask>();
    private final LruCache<T, Bitmap> mCache = new LruCache<T, Bitmap>(MAX_CACHE_SIZE) {
        @Override
        protected int sizeOf(T t, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    /**
     * Call when closing, cancels all pending tasks and clears the cache.
     */
    public void close() {
        // Cancelling interrupts a running load. onCancelled runs later and removes the key from
        // the already cleared map.
        for (LoadBitmapTask loadBitmapTask : mTasks.values()) {
            loadBitmapTask.cancel(true);
        }
        mTasks.clear();
        mCache.evictAll();
        // After shutdown, load ignores every request, including keys that were cached.
        mThreadPool.shutdown();
    }

    /**
     * Gets the bitmap from cache.
     *
     * @param key key for bitmap
     * @return bitmap or null if it wasn't loaded
     */
    public Bitmap get(T key) {
        return mCache.get(key);
    }

    /**
     * Starts loading a bitmap with the supplied key. The listener will get the bitmap through the
     * {@link com.sonyericsson.util.CachedAsyncBitmapLoader.OnBitmapLoadListener#onBitmapLoaded}
     * callback.
     *
     * @param key key for bitmap
     * @param listener callback that will be called where the bitmap can be used
     */
    public void load(T key, OnBitmapLoadListener<T> listener) {
        if (!mThreadPool.isShutdown()) {
            Bitmap cachedBitmap = mCache.get(key);
            if (cachedBitmap != null) {
                // Cache hits still get onBitmapLoading first, so listeners see the same sequence
                // as an async load.
                listener.onBitmapLoading();
                listener.onBitmapLoaded(key, cachedBitmap, false);
            } else if (mTasks.keySet().contains(key)) {
                listener.onBitmapLoading();
                LoadBitmapTask loadBitmapTask = mTasks.get(key);
                // A task holds one listener. A second request replaces the first, and the earlier
                // listener never receives onBitmapLoaded.
                loadBitmapTask.setListener(listener);
            } else {
                LoadBitmapTask loadBitmapTask = new LoadBitmapTask(
                        key, listener);
                // The task is stored before it starts, so a repeated load for the key joins it.
                mTasks.put(key, loadBitmapTask);
                loadBitmapTask.executeOnExecutor(mThreadPool);
            }
        }
    }

    /**
     * Calculates a sample size for decoding a bitmap close to the requested dimensions.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Only the shorter side decides the sample size. Example: a 4000x3000 image with 1000x1000
        // requested gives ceil(3000 / 1000) = 3.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            if (width > height) {
                inSampleSize = (int) FloatMath.ceil((float) height / (float) reqHeight);
            } else {
                inSampleSize = (int) FloatMath.ceil((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * Decode and sample down a bitmap from a file to the requested width and height.
     *
     * @param filename The full path of the file to decode
     * @param reqWidth The requested width of the resulting bitmap
     * @param reqHeight The requested height of the resulting bitmap
     * @return A bitmap sampled down from the original with the same aspect ratio
     */
    public static Bitmap decodeSampledBitmapFromFile(String filename,
            int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass only fills outWidth and outHeight; it allocates no pixels.
        BitmapFactory.decodeFile(filename, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // This must be reset, or the second decode would again return only the bounds.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);
    }

    /**
     * Loads a bitmap. This method is called from a background thread.
     * @param key The key for the bitmap.
     * @return The bitmap or null.
     */
    protected abstract Bitmap loadBitmapExpensive(T key);

    /**
     * Utility method to create a simple scaled image from a drawable.
     * Make sure the image is at least the size needed to fit the target view.
     * @param drawable A drawable to squeeze into a bitmap.
     * @param width The width of the resulting bitmap.
     * @param height The height of the resulting bitmap.
     * @return A simple scaled image; the requested size is used if the drawable has no intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        final int w = drawable.getIntrinsicWidth();
        final int h = drawable.getIntrinsicHeight();
        final int realWidth;
        final int realHeight;
        // -1 means no intrinsic size, so the requested size is used as is. Otherwise the image is
        // scaled to fit and keeps its aspect ratio. Example: 48x24 into 100x100 uses min(2.08,
        // 4.17), which gives 100x50.
        if (-1 != w && -1 != h) {
            float scaleX = (float) width / (float) w;
            float scaleY = (float) height / (float) h;
            float scale = Math.min(scaleX, scaleY);
            realWidth = Math.round((float) w * scale);
            realHeight = Math.round((float) h * scale);
        } else {
            realWidth = width;
            realHeight = height;
        }

        Bitmap bitmap = Bitmap.createBitmap(realWidth, realHeight, Bitmap.Config.ARGB_8888);
        // An opaque drawable fills every pixel, so the bitmap is marked as having no alpha.
        if (drawable.getOpacity() == PixelFormat.OPAQUE) {
            bitmap.setHasAlpha(false);
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, realWidth, realHeight);
        drawable.setFilterBitmap(true);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Task that loads the bitmap for a key.
     */
    class LoadBitmapTask extends AsyncTask<String, Integer, Bitmap> {
        private final T mKey;
        private OnBitmapLoadListener<T> mListener;

        LoadBitmapTask(T key, OnBitmapLoadListener<T> listener) {
            mKey = key;
            mListener = listener;
        }

        /**
         * Sets a listener.
         *
         * @param listener .. a listener
         */
        public void setListener(OnBitmapLoadListener<T> listener) {
            mListener = listener;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // A task cancelled before starting skips the load. Its result goes to onCancelled, not
            // onPostExecute.
            return isCancelled() ? null : loadBitmapExpensive(mKey);
        }

        @Override
        protected void onPreExecute() {
            // This uses the listener given at creation, since no other request can have joined
            // yet.
            mListener.onBitmapLoading();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                // Null results are not cached, so a later load of the key retries. The listener
                // still receives null.
                mCache.put(mKey, bitmap);
            }
            // The key is removed before the callback, so a listener that loads the same key again
            // hits the cache instead of this finished task.
            mTasks.remove(mKey);
            mListener.onBitmapLoaded(mKey, bitmap, true);
        }

        @Override
        protected void onCancelled(Bitmap bitmap) {
            // The listener of a cancelled task is never notified.
            mTasks.remove(mKey);
        }
    }
}
