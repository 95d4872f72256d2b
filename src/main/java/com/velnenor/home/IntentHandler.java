package com.velnenor.home;

import android.content.Intent;
import android.content.IntentSender;

/**
 * Starts activities on behalf of the views and presenters, and routes their results back by
 * request code. HomeFragment implements it.
 */
public interface IntentHandler {

    /**
     * Starts an activity; a failed start shows a toast.
     */
    void launchActivity(Intent intentToStart);

    /**
     * Starts an activity for a result; a failed start shows errorMsg unless it is empty.
     */
    void launchActivityForResult(Intent intentToStart, int requestCode, String errorMsg);

    /**
     * Starts an intent sender for a result.
     */
    void startIntentSenderForResult(IntentSender sender, int requestCode);

    /**
     * Starts the configure activity of an app widget for a result; a failed start shows errorMsg
     * unless it is empty.
     */
    void launchAppWidgetConfigureActivityForResult(int appWidgetId, int requestCode, String errorMsg);

    /**
     * Adds the listener for the result of a request code, replacing any earlier one.
     */
    void addActivityResultListener(int requestCode, ActivityResultHandler.ActivityResultListener listener);

    /**
     * @return true if a started activity has not returned its result yet.
     */
    boolean isRequestPending();

    /**
     * @return a request code that no other request uses.
     */
    int generateUniqueRequestCode();
}
