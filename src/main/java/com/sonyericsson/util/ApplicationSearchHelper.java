/*
 * Finds the global-search source whose suggestion authority begins with "applications", and starts
 * a given component as a new main-entry task. The two static methods share no state other than the
 * log tag, and neither depends on the other having been called.
 */
package com.sonyericsson.util;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.List;

/**
 * Helper for application search.
 */
public class ApplicationSearchHelper {
    private static final String TAG = "ApplicationSearchHelper";

    /**
     * @return The searchable info whose suggest authority starts with "applications", or null.
     */
    public static SearchableInfo getApplicationSearchableInfo(Context context) {
        SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
        // The list may be null, so the loop is guarded; when several sources match, the first in
        // list order is returned.
        List<SearchableInfo> globalSearchables = searchManager.getSearchablesInGlobalSearch();
        if (globalSearchables != null) {
            for (SearchableInfo info : globalSearchables) {
                String authority = info.getSuggestAuthority();
                // The emptiness check also skips a null authority, which would otherwise make
                // startsWith throw.
                if (!TextUtils.isEmpty(authority) && authority.startsWith("applications")) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Launches an activity by component name.
     * @param context The context.
     * @param componentName The component to launch.
     */
    public static void launchSuggestion(Context context, ComponentName componentName) {
        // A null component is ignored without any log entry.
        if (componentName != null) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // NEW_TASK lets this start from a context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.setComponent(componentName);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // A component that no longer resolves is logged with the caller's stack trace
                // instead of crashing the caller.
                LogUtil.reportError(TAG, e.getMessage());
            }
        }
    }
}
