package com.sonyericsson.util;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

/**
 * Helper for views that needs to send accessibility events manually.
 */
public class AccessibilityHelper implements AccessibilityManager.AccessibilityStateChangeListener {
    /**
     * Listener that gets notified when accessibility state changes.
     */
    public interface StateChangeListener {
        /**
         * Called when accessibility state has changed.
         * @param isEnabled True if accessibility is on.
         */
        void onStateChanged(boolean isEnabled);
    }

    /**
     * The handler uses the looper of the thread that constructs this helper, so delayed events run
     * on that thread.
     */
    private final Handler mHandler = new Handler();
    private View mView;
    private AccessibilityManager mAccessibilityManager;
    private boolean mIsEnabled;
    private StateChangeListener mStateChangeListener;

    /**
     * Constructor.
     * @param view The view where to send accessibility events.
     */
    public AccessibilityHelper(View view) {
        mView = view;
        mAccessibilityManager = (AccessibilityManager) view.getContext().getSystemService(
                Context.ACCESSIBILITY_SERVICE);
        mIsEnabled = mAccessibilityManager.isEnabled();
        // The state is read before registering, so isEnabled holds a value before any callback
        // arrives. The system manager keeps a reference to this helper until onDestroy unregisters
        // it.
        mAccessibilityManager.addAccessibilityStateChangeListener(this);
    }

    /**
     * Call this when OK to clean up/unregister listeners etc
     */
    public void onDestroy() {
        // Call this only once: a second call dereferences the nulled manager and throws
        // NullPointerException.
        mAccessibilityManager.removeAccessibilityStateChangeListener(this);
        // Pending delayed events are dropped before mView is nulled, because a run afterwards
        // would dereference null.
        removeEvents();
        mView = null;
        mAccessibilityManager = null;
        mStateChangeListener = null;
        // With this false, sendEvent and sendEventDelayed do nothing after destruction instead of
        // touching the nulled fields.
        mIsEnabled = false;
    }

    /**
     * Send a complete accessibility event.
     * @param eventId Event id, {@link android.view.accessibility.AccessibilityEvent}.
     * @param eventText The text to speak in the event.
     */
    public void sendEvent(final int eventId, final String eventText) {
        if (isEnabled()) {
            final AccessibilityEvent accessibilityEvent = AccessibilityEvent.obtain(eventId);
            mView.onInitializeAccessibilityEvent(accessibilityEvent);
            accessibilityEvent.getText().add(eventText);
            mAccessibilityManager.sendAccessibilityEvent(accessibilityEvent);
        }
    }

    /**
     * Send a complete accessibility event with delay.
     * @param eventId Event id, {@link android.view.accessibility.AccessibilityEvent}.
     * @param eventText The text to speak in the event.
     * @param msDelay How many milliseconds to delay the event.
     */
    public void sendEventDelayed(final int eventId, final String eventText, final int msDelay) {
        // The state is checked only when posting. An event still fires if accessibility is turned
        // off during the delay.
        if (isEnabled()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final AccessibilityEvent accessibilityEvent = AccessibilityEvent.obtain(eventId);
                    mView.onInitializeAccessibilityEvent(accessibilityEvent);
                    accessibilityEvent.getText().add(eventText);
                    mAccessibilityManager.sendAccessibilityEvent(accessibilityEvent);
                }
            }, msDelay);
        }
    }

    /**
     * Remove all events that haven't been fired from handler.
     */
    public void removeEvents() {
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Check if accessibility is on or off.
     * @return True if on. Otherwise false.
     */
    public boolean isEnabled() {
        return mIsEnabled;
    }

    /**
     * Set a listener to be notified when accessibility is turned on or off.
     * @param stateChangeListener Listener or null to unregister.
     */
    public void setStateChangeListener(StateChangeListener stateChangeListener) {
        mStateChangeListener = stateChangeListener;
    }

    @Override
    public void onAccessibilityStateChanged(boolean enabled) {
        // The field is updated before the listener runs, so a listener calling isEnabled sees the
        // new value.
        mIsEnabled = enabled;
        if (mStateChangeListener != null) {
            mStateChangeListener.onStateChanged(enabled);
        }
    }
}
