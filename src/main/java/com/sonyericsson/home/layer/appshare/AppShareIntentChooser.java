package com.sonyericsson.home.layer.appshare;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.home.R;
import com.sonyericsson.util.LogUtil;

/**
 * Creates an intent chooser for the share intent for a specific application.
 * Opens it up in a dialog.
 */
public class AppShareIntentChooser {

    /**
     * The log tag for this class.
     */
    private static final String LOG_TAG = "AppShareIntentChooser";

    /**
     * The context to use.
     */
    private final Context mContext;

    /**
     * The market URL to the application to share.
     */
    private final String mMarketUrl;

    /**
     * The type of the intent to create.
     */
    private final String mType;

    /**
     * Constructor.
     * @param context A context to use.
     * @param marketUrl The url to the application to share.
     * @param type The type of intent to create.
     */
    public AppShareIntentChooser(final Context context, final String marketUrl, final String type) {
        mContext = context;
        mMarketUrl = marketUrl;
        mType = type;
    }

    /**
     * Display the share dialog.
     */
    public void show() {
        // An ACTION_SEND intent whose only payload is the market URL as EXTRA_TEXT, typed with
        // mType.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType(mType);
        intent.putExtra(Intent.EXTRA_TEXT, mMarketUrl);
        // The chooser makes the system list every matching app each time, instead of using a
        // remembered default.
        Intent chooser = Intent.createChooser(intent,
                mContext.getResources().getString(R.string.home_app_share_chooser_title_txt));
        try {
            // Only ActivityNotFoundException is caught. When no app can handle the share, it is
            // logged and nothing is shown.
            mContext.startActivity(chooser);
        } catch (ActivityNotFoundException activityNotFoundException) {
            LogUtil.reportError(LOG_TAG, "No activity found to handle app sharing"); //$NON-NLS-1$
        }
    }
}
