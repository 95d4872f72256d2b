package com.velnenor.home.shortcut;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.os.Bundle;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.storage.StorageManager;

/**
 * Places a shortcut that was pinned from another app on the desktop. The shortcut's id, package
 * and user arrive in the job's transient extras, as ShortcutConfirmPinActivity puts them.
 */
public class AddShortcutJobService extends JobService {

    HomeApplication mHomeApplication;
    JobParameters mJobParameters;

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public boolean onStartJob(JobParameters params) {
        mJobParameters = params;
        final Bundle extras = params.getTransientExtras();
        // Without a shortcut id nothing can be placed, so the job ends at once.
        if (extras == null || extras.getString("ShortcutReceiver.SHORTCUT_ID") == null) {
            return false;
        }

        mHomeApplication = (HomeApplication) getApplication();
        mHomeApplication.customize(new HomeApplication.CustomizationListener() {
            @Override
            public void onCustomizationDone() {
                final DesktopModel desktopModel = mHomeApplication.getDesktopModel();
                // The shortcut is placed once the desktop model has been loaded. A created
                // shortcut ends the job when it is stored; any other outcome ends it here.
                desktopModel.addOnLoadedRunnable(() -> {
                    ShortcutManager shortcutManager = StorageManager.getShortcutManager(
                            mHomeApplication, mHomeApplication.mPackageHandler);
                    ShortcutManager.CreationStatus status = shortcutManager.installShortcut(
                            extras, desktopModel, () -> jobFinished(mJobParameters, false));
                    ShortcutUtils.displayShortcutToast(mHomeApplication, status);
                    if (status != ShortcutManager.CreationStatus.CREATED) {
                        jobFinished(mJobParameters, false);
                    }
                });
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
