package com.sonyericsson.util;

import android.graphics.Bitmap;
import android.view.View;

import java.util.HashMap;

/**
 * Utility class for creating snapshots of views.
 */
public class ViewSnapshot {
    public static interface ViewRenderer {
        public Bitmap getSnapshot(View view);
    }

    /**
     * Keyed by exact runtime class. A subclass of a registered class does not match, because the
     * lookup uses view.getClass().
     */
    private static HashMap<Class<?>, ViewRenderer> mSpecialRenderers
            = new HashMap<Class<?>, ViewSnapshot.ViewRenderer>();

    /**
     * Get a snapshot of a {@link View}.
     * 
     * @param view The {@link View} to snapshot.
     * 
     * @return The bitmap that will be returned is not guaranteed to be mutable or immutable.
     */
    public static Bitmap getSnapshot(View view) {
        final ViewRenderer renderer = mSpecialRenderers.get(view.getClass());
        if (renderer != null) {
            return renderer.getSnapshot(view);
        }

        // The drawing cache stays enabled after this call, and the returned bitmap is the view's
        // own cache.
        if (!view.isDrawingCacheEnabled()) {
            view.setDrawingCacheEnabled(true);
        }
        return view.getDrawingCache();
    }

    /**
     * Register a special renderer for this class.
     * 
     * @param clazz The class to override.
     * @param renderer The {@link ViewRenderer} that will create the snapshot.
     */
    public static void registerRenderer(Class<?> clazz, ViewRenderer renderer) {
        // Registering the same class again replaces the earlier renderer.
        mSpecialRenderers.put(clazz, renderer);
    }

    /**
     * Unregister the a special renderer for this class.
     * 
     * @param clazz The class that was previously registered.
     */
    public static void unregisterRenderer(Class<?> clazz) {
        mSpecialRenderers.remove(clazz);
    }

}
