package com.velnenor.home.ui.widget;

import android.appwidget.AppWidgetProviderInfo;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Advanceable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * A manager that is able to manage a previously added widgets progress
 * and make autoadvance and other changes to that process.
 */
public final class WidgetAutoAdvanceManager {

    /**
     * The delay in milliseconds between two advances.
     */
    private static final long ADVANCE_DELAY = 20000L;

    /**
     * The delay in milliseconds between advancing two consecutive widgets.
     */
    private static final long ADVANCE_STAIRCASE_DELAY = 250L;

    /**
     * The auto advance handler.
     */
    private final AutoAdvanceHandler mAutoAdvanceHandler;

    /**
     * Flag indicating whether the advance handler is currently
     * running.
     */
    private boolean mIsRunning = false;

    /**
     * Flag indicating whether auto advancing is enabled.
     */
    public boolean mIsEnabled = false;

    /**
     * When the advance handler was stopped but a message was
     * scheduled, this field holds the time left until next
     * advance. This time should be used when the handler is
     * restarted.
     */
    private long mAdvanceDelayLeft = -1L;

    /**
     * The time when the last advance message was sent.
     */
    private long mTimeAdvanceMsgSent;

    /**
     * The data set containing information about the widgets
     * that should be advanced.
     */
    final Map<View, AppWidgetProviderInfo> mWidgetsToAdvance;

    /**
     * Create the WidgetAutoAdvanceManager.
     */
    public WidgetAutoAdvanceManager() {
        // HashMap gives no insertion order, so the staircase order of widgets in each advance can
        // differ from the order they were added.
        mWidgetsToAdvance = new HashMap<>();
        mAutoAdvanceHandler = new AutoAdvanceHandler(this);        
    }

    /**
     * Remove all advanceable widgets.
     */
    public final void removeAllWidgets() {
        mWidgetsToAdvance.clear();
        // Passing null drops every pending message and also the per-widget advance runnables
        // already posted with postDelayed, not only the two message types.
        mAutoAdvanceHandler.removeCallbacksAndMessages(null);
        mIsRunning = false;
        // -1 means no saved remaining time, so the next start waits the full ADVANCE_DELAY.
        mAdvanceDelayLeft = -1L;
        mTimeAdvanceMsgSent = 0L;
    }

    /**
     * Update the running state of the autoadvance handler.
     */
    public final void updateRunning() {
        boolean shouldRun = mIsEnabled && !mWidgetsToAdvance.isEmpty();
        // Acts only on a change of state, so calling this again while running does not restart the
        // 20 second countdown.
        if (shouldRun != mIsRunning) {
            mIsRunning = shouldRun;
            if (mIsRunning) {
                long delay = ADVANCE_DELAY;
                // A remaining delay saved by an earlier stop is used once and then cleared.
                if (mAdvanceDelayLeft != -1) {
                    delay = mAdvanceDelayLeft;
                    mAdvanceDelayLeft = -1L;
                }
                sendAdvanceMessage(delay);
            } else {
                // Remaining time is saved only when widgets are still registered, so a start after
                // the set became empty uses the full delay.
                if (!mWidgetsToAdvance.isEmpty()) {
                    // Example: stopped 15000 ms after the last send gives 20000 - 15000 = 5000 ms
                    // left on restart; an overdue advance is clamped to 0 and fires at once.
                    long timeLeft = ADVANCE_DELAY - (System.currentTimeMillis() - mTimeAdvanceMsgSent);
                    mAdvanceDelayLeft = Math.max(0L, timeLeft);
                }
                mAutoAdvanceHandler.removeMessages(AutoAdvanceHandler.MSG_ADVANCE_WIDGETS);
                mAutoAdvanceHandler.removeMessages(AutoAdvanceHandler.MSG_ADD_WIDGET);
            }
        }
    }

    final void sendAdvanceMessage(final long delay) {
        // Removing first keeps at most one advance message queued, so repeated calls never stack
        // ticks.
        mAutoAdvanceHandler.removeMessages(AutoAdvanceHandler.MSG_ADVANCE_WIDGETS);
        Message msg = mAutoAdvanceHandler.obtainMessage(AutoAdvanceHandler.MSG_ADVANCE_WIDGETS);
        mAutoAdvanceHandler.sendMessageDelayed(msg, delay);
        // Send time is what updateRunning() measures against when it stops and saves the remaining
        // delay.
        mTimeAdvanceMsgSent = System.currentTimeMillis();
    }

    /**
     * A handler for advancing widgets.
     */
    private static final class AutoAdvanceHandler extends Handler {

        /**
         * A weak reference, so queued messages do not keep the manager reachable.
         */
        private final WeakReference<WidgetAutoAdvanceManager> mManager;

        /**
         * A message for adding a widget.
         */
        public static final int MSG_ADD_WIDGET = 0;

        /**
         * A message that makes the registered widgets advance.
         */
        public static final int MSG_ADVANCE_WIDGETS = 1;

        /**
         * Create the AutoAdvanceHandler.
         * @param manager The manager that manages the states of the
         * widget that should be advanced.
         */
        AutoAdvanceHandler(WidgetAutoAdvanceManager manager) {
            mManager = new WeakReference<>(manager);
        }

        @Override
        public final void handleMessage(final Message msg) {
            WidgetAutoAdvanceManager manager = mManager.get();
            if (manager == null) {
                return;
            }
            switch (msg.what) {
                case MSG_ADVANCE_WIDGETS:
                    int i = 0;
                    for (View host : manager.mWidgetsToAdvance.keySet()) {
                        View view = host.findViewById(manager.mWidgetsToAdvance.get(host).autoAdvanceViewId);
                        // Widgets are staggered by 250 ms each: the first advances at once, the
                        // third after 500 ms. Hosts without an Advanceable view still use up a
                        // step.
                        long delay = ADVANCE_STAIRCASE_DELAY * i;
                        if (view instanceof Advanceable) {
                            postDelayed(((Advanceable) view)::advance, delay);
                        }
                        i++;
                    }
                    // Rescheduling from the handler makes the ticks repeat every ADVANCE_DELAY for
                    // as long as the manager is running.
                    manager.sendAdvanceMessage(ADVANCE_DELAY);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

}
