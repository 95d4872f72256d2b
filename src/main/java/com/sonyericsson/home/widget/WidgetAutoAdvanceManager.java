package com.sonyericsson.home.widget;

import android.appwidget.AppWidgetProviderInfo;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Advanceable;

import java.util.HashMap;

/**
 * This manages the automatic advancing if an AppWidget wants it. See
 * {@link AppWidgetProviderInfo#autoAdvanceViewId}.
 */
public class WidgetAutoAdvanceManager {

    /**
     * Pause between advance rounds, in milliseconds. Each round re-arms this full delay after
     * posting its advances.
     */
    private static final int ADVANCE_DELAY = 20000;
    /**
     * Gap between successive widgets within one round, so they do not all advance in the same
     * frame.
     */
    private static final int ADVANCE_STAGGER_DELAY = 250;
    private static final int ADVANCE_MSG = 1;
    private boolean mIsRunning = false;
    private boolean mIsEnabled = false;
    /**
     * -1 means no remaining delay is saved. Otherwise it holds the milliseconds left in the
     * interrupted cycle, to be used on the next start.
     */
    private long mAdvanceDelayLeft = -1;
    private long mTimeAdvanceMsgSent;
    private final AutoAdvanceHandler mAutoAdvanceHandler = new AutoAdvanceHandler();
    private final HashMap<View, AppWidgetProviderInfo> mWidgetsToAdvance =
            new HashMap<View, AppWidgetProviderInfo>();

    /**
     * This will auto advance views given them if {@link WidgetAutoAdvanceManager} is enabled.
     */
    private class AutoAdvanceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case ADVANCE_MSG:
                int delayFactor = 0;
                // HashMap iteration order is unspecified, so which widget advances first in a
                // round is arbitrary.
                for (View hostView : mWidgetsToAdvance.keySet()) {
                    final View advanceView = hostView
                            .findViewById(mWidgetsToAdvance.get(hostView).autoAdvanceViewId);
                    // Example: the fourth view in the loop gets 3 * 250 = 750 ms. The factor also
                    // counts views that are not Advanceable, so the gaps can be uneven.
                    final int delay = delayFactor * ADVANCE_STAGGER_DELAY;
                    if (advanceView instanceof Advanceable) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((Advanceable)advanceView).advance();
                            }
                        }, delay);
                    }
                    delayFactor++;
                }
                // Re-arming from inside the handler keeps the cycle running until updateRunning
                // removes the pending message.
                sendAdvanceMessage(ADVANCE_DELAY);
                break;
            default:
                super.handleMessage(msg);
            }
        }
    }

    /**
     * @param isEnabled True if the manager should run.
     */
    public void enable(boolean isEnabled) {
        mIsEnabled = isEnabled;
        updateRunning();
    }

    /**
     * Called when the object should clean up.
     */
    public void onDestroy() {
        // Clearing first means the isEmpty check in updateRunning saves no leftover delay, so a
        // later start waits the full ADVANCE_DELAY.
        mWidgetsToAdvance.clear();
        enable(false);
    }

    /**
     * This will check if the widget needs advancing and if it does make sure it is run.
     *
     * @param hostView The {@link View} that should be advanced.
     * @param widgetInfo The {@link AppWidgetProviderInfo} of the {@link View}.
     */
    public void addWidgetIfNeeded(View hostView, AppWidgetProviderInfo widgetInfo) {
        // -1 means the provider names no auto-advance view. Only views that resolve to an
        // Advanceable are tracked.
        if (widgetInfo.autoAdvanceViewId != -1) {
            View advanceView = hostView.findViewById(widgetInfo.autoAdvanceViewId);
            if (advanceView instanceof Advanceable) {
                // Keyed by host view, so adding the same view again replaces its info instead of
                // adding a duplicate.
                mWidgetsToAdvance.put(hostView, widgetInfo);
                ((Advanceable)advanceView).fyiWillBeAdvancedByHostKThx();
                updateRunning();
            }
        }
    }

    /**
     * Remove a widget from auto advancing.
     *
     * @param hostView The {@link View} to remove.
     */
    public void removeWidget(View hostView) {
        // updateRunning runs only when a tracked view is actually removed. Removing the last one
        // stops the cycle and saves no leftover delay.
        if (mWidgetsToAdvance.containsKey(hostView)) {
            mWidgetsToAdvance.remove(hostView);
            updateRunning();
        }
    }

    /**
     * Acts only when the running state changes. Repeated enable(true) calls therefore do not
     * restart or shorten the current cycle.
     */
    private void updateRunning() {
        boolean shouldRun = mIsEnabled && !mWidgetsToAdvance.isEmpty();
        if (shouldRun != mIsRunning) {
            mIsRunning = shouldRun;
            if (shouldRun) {
                long delay = ADVANCE_DELAY;
                if (mAdvanceDelayLeft != -1) {
                    delay = mAdvanceDelayLeft;
                    mAdvanceDelayLeft = -1;
                }
                sendAdvanceMessage(delay);
            } else {
                // Save info on how much time left until next advance message
                if (!mWidgetsToAdvance.isEmpty()) {
                    // Example: stopped 15000 ms after the last send leaves 5000 ms; stopped after
                    // 25000 ms leaves 0, firing at once on resume.
                    mAdvanceDelayLeft = Math.max(0, ADVANCE_DELAY
                            - (System.currentTimeMillis() - mTimeAdvanceMsgSent));
                }

                mAutoAdvanceHandler.removeMessages(ADVANCE_MSG);
                // Runnables posted with postDelayed carry what 0, so this also drops staggered
                // advances from the current round that have not run yet.
                mAutoAdvanceHandler.removeMessages(0);
            }
        }
    }

    /**
     * @param delay in milliseconds, how much from now in when the
     * next advance should fire.
     */
    private void sendAdvanceMessage(long delay) {
        // Removing first keeps at most one ADVANCE_MSG pending, so rounds never overlap.
        mAutoAdvanceHandler.removeMessages(ADVANCE_MSG);
        Message msg = mAutoAdvanceHandler.obtainMessage(ADVANCE_MSG);
        mAutoAdvanceHandler.sendMessageDelayed(msg, delay);
        // Recorded so that a later stop can compute how much of the delay was left.
        mTimeAdvanceMsgSent = System.currentTimeMillis();
    }

}
