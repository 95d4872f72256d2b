/*
 * Adds a pinned app widget to the desktop as a scheduled job, reading the provider info from the
 * job's transient extras. onStartJob waits for application customization, then for the desktop
 * model to load, computes the widget's default grid span, and asks the widget manager to register
 * a widget id asynchronously, with the callback delivered on the main looper. The inner callback
 * places the widget, shows a toast and ends the job. mJobParameters is kept so that either
 * callback outcome can call jobFinished.
 */
package com.velnenor.home.widget;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.UserHandle;
import android.widget.Toast;

import com.sonyericsson.home.R;
import com.velnenor.grid.GridSpan;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.velnenor.home.ui.widget.WidgetSizeCalculator;

public class AddWidgetJobService extends JobService {

    HomeApplication mHomeApplication;
    /**
     * Stored in onStartJob because the registration callback runs later and needs it to end the
     * job.
     */
    JobParameters mJobParameters;

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public boolean onStartJob(JobParameters params) {
        mJobParameters = params;
        final AppWidgetProviderInfo providerInfo =
                mJobParameters.getTransientExtras().getParcelable("widget_provider_info");
        // Returning false tells the scheduler there is no pending work, so this path needs no
        // jobFinished call.
        if (providerInfo == null) {
            return false;
        }

        mHomeApplication = (HomeApplication) getApplication();
        mHomeApplication.initAppWidgetManager();
        final HomeAppWidgetManager appWidgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
        mHomeApplication.customize(new HomeApplication.CustomizationListener() {
            @Override
            public void onCustomizationDone() {
                final DesktopModel desktopModel = mHomeApplication.getDesktopModel();
                // Register the widget once the desktop model has been loaded
                desktopModel.addOnLoadedRunnable(() -> {
                    final UserHandle profile = providerInfo.getProfile();
                    final WidgetSizeCalculator sizeCalculator = new WidgetSizeCalculator(
                            getBaseContext(), desktopModel.getGridData());
                    // The same default span is used for both registration and placement, so the
                    // widget is sized and placed with the same columns and rows.
                    final GridSpan widgetSize =
                            sizeCalculator.getDefaultWidgetSpan(providerInfo);
                    final int hSpan = widgetSize.columns;
                    final int vSpan = widgetSize.rows;

                    appWidgetManager.registerAppWidgetAsync(providerInfo.provider,
                            profile,
                            new AppWidgetRegisteredCallback(profile, desktopModel, hSpan, vSpan),
                            new Handler(getMainLooper()), hSpan,
                            vSpan);
                });
            }
        });
        // True keeps the job alive after this method returns; it ends only when one of the
        // callbacks below calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        // False asks the scheduler not to reschedule a stopped job, so an interrupted pin is
        // dropped.
        return false;
    }

    private final class AppWidgetRegisteredCallback
            implements HomeAppWidgetManager.AppWidgetRegisteredCallback {
        private final DesktopModel mDesktopModel;
        private final int mHSpan;
        private final int mVSpan;
        private final UserHandle mProfile;

        AppWidgetRegisteredCallback(final UserHandle profile,
                                    final DesktopModel desktopModel,
                                    final int hSpan, final int vSpan) {
            mProfile = profile;
            mDesktopModel = desktopModel;
            mHSpan = hSpan;
            mVSpan = vSpan;
        }

        @Override
        public void onAppWidgetRegistered(final ComponentName componentName, final int widgetId) {
            // A false result selects the desktop-full message below instead of the success
            // message.
            final boolean success = mDesktopModel.addItemAtFirstVacantLocationOrNewPage(
                    new WidgetItem(widgetId, componentName, mProfile),
                    mHSpan,
                    mVSpan);

            final Resources res = getResources();
            final String text;
            if (success) {
                text = res.getString(R.string.home_pin_item_to_desktop_success_message);
            } else {
                text = res.getString(R.string.home_error_desktop_full_txt);
            }
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            // Passing false means the job is not rescheduled, whether or not placement succeeded.
            jobFinished(mJobParameters, false);
        }

        @Override
        public void onAppWidgetRegistrationFailed(final boolean wasCanceled) {
            // A cancelled registration ends the job silently; only other failures show an error
            // toast.
            if (!wasCanceled) {
                Toast.makeText(getApplicationContext(),
                        R.string.home_error_loading_widget,
                        Toast.LENGTH_SHORT).show();
            }
            jobFinished(mJobParameters, false);
        }
    }
}
