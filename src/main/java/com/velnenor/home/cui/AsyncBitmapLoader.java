package com.velnenor.home.cui;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.velnenor.home.util.NamingThreadFactory;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Utility class to load item bitmaps asynchronously.
 *
 * @param <T> class representing the object owning the bitmaps to be loaded
 */
public abstract class AsyncBitmapLoader<T> {

    /**
     * A single worker thread, so bitmap loads run one at a time in submission order.
     */
    private final ExecutorService mThreadPool =
        Executors.newSingleThreadExecutor(new NamingThreadFactory(getClass().getSimpleName()));

    /**
     * Tasks are keyed by request, so T's equals and hashCode decide what counts as a duplicate.
     * The map is changed in the AsyncTask callbacks on the UI thread, so load and close belong on
     * that thread too.
     */
    final HashMap<T, LoadBitmapTask> mTasks = new HashMap<T, LoadBitmapTask>();

    /**
     * Listener to be called when bitmaps have been loaded
     *
     * @param <E> class type for the request holding the bitmaps to load
     */
    public interface BitmapLoadListener<E> {

        /**
         * Called when bitmaps for a certain request instance has been loaded
         *
         * @param request bitmap load request instance
         * @param item holder of the loaded bitmaps
         */
        void onBitmapLoaded(E request, BitmapLoaderItem item);
    }

    /**
     * Cancel all running tasks and stop creation of new tasks.
     */
    public final void close() {
        // Cancelled tasks get onCancelled instead of onPostExecute, so no listener fires after
        // close. Their later map removal is harmless after clear.
        for (LoadBitmapTask task : mTasks.values()) {
            task.cancel(true);
        }
        mTasks.clear();

        mThreadPool.shutdown();
    }

    /**
     * Load bitmaps matching a certain request instance. The listener will notified
     * in the ui thread when the bitmap has been loaded.
     *
     * @param request bitmap load request instance
     * @param listener listener to be notified when bitmaps have been loaded
     */
    public final void load(T request, BitmapLoadListener<T> listener) {
        // After close, requests are ignored and the listener is never called.
        if (mThreadPool.isShutdown()) {
            // Do not create more tasks if we have been closed
            return;
        }

        LoadBitmapTask loadBitmapTask = mTasks.get(request);

        // For a duplicate request only the latest listener receives the result. The earlier
        // listener is never called.
        if (loadBitmapTask != null) {
            // If a task has already been created for the bitmap request instance, update the
            // callback with the provided listener, and do nothing.
            loadBitmapTask.mListener = listener;
            return;
        }

        loadBitmapTask = new LoadBitmapTask(request, listener);
        mTasks.put(request, loadBitmapTask);
        loadBitmapTask.executeOnExecutor(mThreadPool);
    }

    /**
     * Method implemented by children to perform the bitmap loading. Called on a background
     * thread instance.
     *
     * @param request bitmap load request instance
     * @return holder of the loaded bitmaps
     */
    protected abstract BitmapLoaderItem loadBitmaps(T request);

    @SuppressLint("StaticFieldLeak")
    private final class LoadBitmapTask extends AsyncTask<Object, Object, BitmapLoaderItem> {

        private final T mKey;
        BitmapLoadListener<T> mListener;

        public LoadBitmapTask(T key, BitmapLoadListener<T> listener) {
            mKey = key;
            mListener = listener;
        }

        /** {@inheritDoc} */
        @Override
        protected void onCancelled(BitmapLoaderItem tBitmapLoaderItem) {
            mTasks.remove(mKey);
        }

        /** {@inheritDoc} */
        @Override
        protected BitmapLoaderItem doInBackground(Object[] params) {
            // This covers a task cancelled after it was queued but before it started. onCancelled
            // then runs instead of onPostExecute, and the null is never delivered.
            if (isCancelled()) {
                return null;
            }
            return loadBitmaps(mKey);
        }

        /** {@inheritDoc} */
        @Override
        protected void onPostExecute(BitmapLoaderItem item) {
            // The task is removed before notifying, so the listener may call load again for the
            // same request and start a new task.
            mTasks.remove(mKey);
            mListener.onBitmapLoaded(mKey, item);
        }
    }
}
