package com.velnenor.home;

import android.content.Intent;
import android.util.SparseArray;

/**
 * A class that handles ActivityResult events. Fragments are allowed to register themselves as a
 * listener to come for callbacks for a particular start activity for result requestCode.
 */
public final class ActivityResultHandler {
    /**
     * Listeners keyed by request code. A SparseArray holds int keys without boxing, and a second
     * put for the same code replaces the earlier listener.
     */
    final SparseArray<ActivityResultListener> mListeners = new SparseArray<>();
    final int mDynamicStartRequestCode = 100;

    /**
     * Listener and callback to be notified about when start activity for result is received.
     */
    public interface ActivityResultListener {
        /**
         * Called when onActivityResult is dispatched.
         *
         * @param requestCode the request code that was used to request the start activity.
         * @param resultCode the result code signaled by the resulting activity.
         * @param data the intent returned upon activity completion.
         */
        void onActivityResult(final int requestCode, final int resultCode, final Intent data);
    }
}
