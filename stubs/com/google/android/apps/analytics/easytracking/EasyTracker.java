// Stand-in for Google Analytics' EasyTracker (com.google.android.apps.analytics.easytracking),
// which Maven Central does not serve. There is no analytics server: the session, custom variables and
// events are kept in memory, and dispatch drops the events it has nowhere to send.
package com.google.android.apps.analytics.easytracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application's one analytics tracker.
 */
public class EasyTracker {

    private static EasyTracker sTracker;

    private Context mContext;
    private boolean mSessionActive;
    private final Map<Integer, String> mCustomVars = new HashMap<>();
    private final List<String> mPendingEvents = new ArrayList<>();

    private EasyTracker() {
    }

    public static synchronized EasyTracker getTracker() {
        if (sTracker == null) {
            sTracker = new EasyTracker();
        }
        return sTracker;
    }

    public synchronized void setContext(Context context) {
        mContext = context.getApplicationContext();
    }

    public synchronized void trackEvent(String category, String action, String label, int value) {
        mPendingEvents.add(category + "/" + action + "/" + label + "/" + value);
    }

    /**
     * @param index the variable's slot
     * @param scope the variable's scope (visitor, session or page)
     */
    public synchronized void setCustomVar(int index, String name, String value, int scope) {
        mCustomVars.put(index, name + "=" + value);
    }

    public synchronized void startNewSession() {
        mSessionActive = true;
    }

    public synchronized void stopSession() {
        mSessionActive = false;
    }

    /** Hands the pending events on; with no server to take them, they are dropped. */
    public synchronized void dispatch() {
        mPendingEvents.clear();
    }
}
