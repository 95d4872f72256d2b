/*
 * Handles the system's request to confirm pinning an app widget. onCreate checks the intent
 * action, the pin request and its provider info, and finishes the activity as soon as any check
 * fails. Otherwise it shows a single-instance dialog with the widget's preview image and label. If
 * the callback reports button 1 and the request is accepted, it schedules AddWidgetJobService with
 * the provider info in transient extras, so the widget is placed on the desktop after this
 * activity has gone. The activity finishes after any button press or on cancel.
 */
package com.velnenor.home.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.velnenor.home.JobIdManager;
import com.velnenor.home.SingleInstanceDialog;
import com.velnenor.home.compat.LauncherAppsCompat;

public class WidgetConfirmPinActivity extends Activity {

    @Override
    @SuppressLint("WrongConstant")
    @TargetApi(Build.VERSION_CODES.O)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LauncherAppsCompat launcherApps = LauncherAppsCompat.getInstance(getApplicationContext());
        Intent intent = getIntent();
        // A missing intent or compat instance, or any action other than widget pin confirmation,
        // closes the activity without showing anything.
        if (intent == null || launcherApps == null ||
                !LauncherApps.ACTION_CONFIRM_PIN_APPWIDGET.equals(intent.getAction())) {
            finish();
            return;
        }
        final LauncherApps.PinItemRequest pinItemRequest = launcherApps.getPinItemRequest(intent);
        // Only a still-valid request of the app widget type goes on; shortcut pin requests and
        // stale requests stop here.
        if (pinItemRequest == null ||
                !pinItemRequest.isValid() ||
                pinItemRequest.getRequestType() != LauncherApps.PinItemRequest.REQUEST_TYPE_APPWIDGET) {
            finish();
            return;
        }
        final AppWidgetProviderInfo appWidgetProviderInfo = pinItemRequest.getAppWidgetProviderInfo(this);
        if (appWidgetProviderInfo == null) {
            finish();
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        View view = getLayoutInflater().inflate(R.layout.item_pinning_dialog, null);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The screen's density is passed so that the preview drawable is loaded for this display.
        int bitmapDpi = metrics.densityDpi;
        ((ImageView) view.findViewById(R.id.icon_view))
                .setImageDrawable(appWidgetProviderInfo.loadPreviewImage(this, bitmapDpi));
        ((ImageView) view.findViewById(R.id.icon_view))
                .setBackgroundResource(R.color.pin_widget_preview_image_bg_color);
        ((TextView) view.findViewById(R.id.label_view))
                .setText(appWidgetProviderInfo.loadLabel(getPackageManager()));
        SingleInstanceDialog
                .createAndShow(
                        fragmentManager,
                        view,
                        new SingleInstanceDialog.DialogCallback() {
                            @Override
                            public void onButtonClick(int buttonClicked) {
                                if (buttonClicked == 1) {
                                    // accept() must succeed before anything is scheduled; if it
                                    // returns false, no job is created but the activity still
                                    // closes.
                                    if (pinItemRequest.accept()) {
                                        // Let a job add the widget to the desktop
                                        final Bundle bundle = new Bundle();
                                        // Transient extras can carry Parcelable values such as
                                        // AppWidgetProviderInfo, which a persistable extras bundle
                                        // cannot hold. They are not kept across reboots.
                                        bundle.putParcelable("widget_provider_info", appWidgetProviderInfo);
                                        final ComponentName jobServiceComponentName =
                                                new ComponentName(WidgetConfirmPinActivity.this, AddWidgetJobService.class);
                                        final JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                                        // A zero minimum latency lets the job run as soon as the
                                        // scheduler allows.
                                        final JobInfo jobInfo = new JobInfo.Builder(JobIdManager.getNewJobId(2), jobServiceComponentName)
                                                .setMinimumLatency(0L)
                                                .setTransientExtras(bundle)
                                                .build();
                                        jobScheduler.schedule(jobInfo);
                                    }
                                }
                                finish();
                            }

                            @Override
                            public void onCancel() {
                                finish();
                            }
                        }
                );
    }
}
