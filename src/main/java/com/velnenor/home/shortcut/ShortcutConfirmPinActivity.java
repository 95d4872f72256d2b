/*
 * Handles the system's confirm-pin-shortcut intent by first checking the intent, the compat helper
 * and the pin request. A shortcut from a package on a fixed list is accepted at once. Any other
 * shortcut gets a dialog showing its badged icon and short label, and the request is accepted only
 * through the button with index 1. After a successful accept, createShortcut passes the shortcut's
 * id, package and user to AddShortcutJobService through a scheduled job. Each branch calls
 * finish(), either directly or from a dialog callback.
 */
package com.velnenor.home.shortcut;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.LauncherApps.PinItemRequest;
import android.content.pm.ShortcutInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.JobIdManager;
import com.velnenor.home.SingleInstanceDialog;
import com.velnenor.home.compat.LauncherAppsCompat;
import com.velnenor.home.settings.UserSettings;

/**
 * An activity to confirm an accept or reject from the app requesting a shortcut from the launcher.
 */
public class ShortcutConfirmPinActivity extends Activity {

    // The below apps are package names as defined in their manifest, not the actual app names
    private static final String[] SHORTCUT_PUBLISHING_APP_WHITELIST = {
        "com.velnenor.enterprise.service",
        "com.velnenor.deviceconfigtool",
        "com.velnenor.home",
        "com.sonyericsson.home"
    };

    /**
     * Finishes at once for a missing or wrong-action intent, a missing compat helper, or an
     * invalid request. Only REQUEST_TYPE_SHORTCUT is handled; other request types, such as app
     * widget requests, finish without being accepted.
     */
    @TargetApi(Build.VERSION_CODES.O)
    @SuppressLint("InflateParams") // The layout is inflated without a parent as dialog content
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LauncherAppsCompat launcherAppsCompat =
                LauncherAppsCompat.getInstance(getApplicationContext());
        Intent intent = getIntent();
        if (intent == null || launcherAppsCompat == null || !LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT
                .equals(intent.getAction())) {
            finish();
            return;
        }

        final PinItemRequest pinItemRequest = launcherAppsCompat.getPinItemRequest(intent);
        if (pinItemRequest == null || !pinItemRequest.isValid()) {
            finish();
            return;
        }

        switch (pinItemRequest.getRequestType()) {
            case PinItemRequest.REQUEST_TYPE_SHORTCUT:
                final ShortcutInfo shortcutInfo = pinItemRequest.getShortcutInfo();
                if (shortcutInfo == null) {
                    finish();
                    return;
                }

                // Exact package-name match through TextUtils.equals; a null package matches no
                // entry.
                boolean allowedToSkipConfirmation = false;
                String packageName = shortcutInfo.getPackage();
                for (String publishingAppName : SHORTCUT_PUBLISHING_APP_WHITELIST) {
                    if (TextUtils.equals(packageName, publishingAppName)) {
                        allowedToSkipConfirmation = true;
                        break;
                    }
                }

                // The shortcut is created only if accept() succeeds; the activity finishes either
                // way without showing any UI.
                if (allowedToSkipConfirmation) {
                    if (pinItemRequest.accept()) {
                        createShortcut(getApplicationContext(), shortcutInfo);
                    }
                    finish();
                    return;
                }

                // Set up the dialog to get a hold on the fragment manager
                FragmentManager fragmentManager = getFragmentManager();

                // Prepare the dialog UI to pop up with the correct shortcut info
                View dialogContent =
                        getLayoutInflater().inflate(R.layout.item_pinning_dialog, null);
                // The screen density picks the icon resolution, and the icon view is then forced
                // to a square of icon_image_size.
                int densityDpi = getResources().getDisplayMetrics().densityDpi;

                ImageView iconView = dialogContent.findViewById(R.id.icon_view);
                Drawable badgedIcon =
                        launcherAppsCompat.getShortcutBadgedIconDrawable(shortcutInfo, densityDpi);
                ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
                int newSize = getResources().getDimensionPixelSize(R.dimen.icon_image_size);
                layoutParams.width = newSize;
                layoutParams.height = newSize;
                iconView.setLayoutParams(layoutParams);
                iconView.setImageDrawable(badgedIcon);

                TextView labelView = dialogContent.findViewById(R.id.label_view);
                labelView.setText(shortcutInfo.getShortLabel());

                SingleInstanceDialog.createAndShow(
                        fragmentManager,
                        dialogContent,
                        new SingleInstanceDialog.DialogCallback() {
                            @Override
                            public void onButtonClick(int which) {
                                // Only button index 1 accepts; any other button, or cancelling the
                                // dialog, just finishes and leaves the request unaccepted.
                                if (which == 1) {
                                    if (pinItemRequest.accept()) {
                                        createShortcut(getApplicationContext(), shortcutInfo);
                                    }
                                }
                                finish();
                            }

                            @Override
                            public void onCancel() {
                                finish();
                            }
                        });
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Schedules a job that creates the shortcut.
     *
     * @param context Context.
     * @param info The information for the new shortcut.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void createShortcut(Context context, ShortcutInfo info) {
        // The "duplicate" flag is true when app duplicates are not to be removed from the desktop.
        Bundle extras = new Bundle();
        UserSettings settings = ((HomeApplication) context).mUserSettings;
        extras.putBoolean("duplicate",
                !UserSettings.shouldRemoveAppDuplicatesFromDesktop());

        extras.putString(
                "ShortcutReceiver.SHORTCUT_ID",
                info.getId());
        extras.putString(Intent.EXTRA_PACKAGE_NAME, info.getPackage());
        extras.putParcelable(Intent.EXTRA_USER, info.getUserHandle());

        // Use JobScheduler to execute this immediately
        ComponentName componentName = new ComponentName(context, AddShortcutJobService.class);
        // The job id comes from JobIdManager, and the extras are transient, so they are not
        // persisted with the job; a zero minimum latency lets it run as soon as the scheduler
        // allows.
        JobScheduler scheduler =
                (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job =
                new JobInfo.Builder(JobIdManager.getNewJobId(1),
                        componentName)
                    .setMinimumLatency(0)
                    .setTransientExtras(extras)
                    .build();
        scheduler.schedule(job);
    }
}
