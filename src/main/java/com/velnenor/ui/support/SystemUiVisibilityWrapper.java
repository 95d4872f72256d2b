package com.velnenor.ui.support;

import android.view.View;

/**
 * Collects system UI visibility flags for a view, including the platform's flag for fully
 * transparent system bars, which only some platforms declare on View.
 */
public final class SystemUiVisibilityWrapper {

    /** The platform's full transparency flag, or 0 where View doesn't declare it. */
    public static final int SYSTEM_UI_FLAG_FULL_TRANSPARENCY =
            readViewFlag("SYSTEM_UI_FLAG_FULL_TRANSPARENCY");

    /** The flags to set. */
    public int mSystemUiVisibility;

    /** The flags that changed since they were last applied to the view. */
    public int mChangedMask;

    public final View mView;

    private SystemUiVisibilityWrapper(View view) {
        mView = view;
        mSystemUiVisibility = view.getSystemUiVisibility();
    }

    public static SystemUiVisibilityWrapper newInstance(View view) {
        return new SystemUiVisibilityWrapper(view);
    }

    /**
     * @return true if the platform can draw the system bars fully transparent.
     */
    public static boolean supportsTranslucentBackgroundOpacity() {
        return SYSTEM_UI_FLAG_FULL_TRANSPARENCY != 0;
    }

    private static int readViewFlag(String name) {
        try {
            return View.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
    }
}
