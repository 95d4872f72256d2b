package com.velnenor.home;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.sonyericsson.home.R;
import com.velnenor.home.settings.SystemSettingsRequestedState;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.HomeUtils;

/**
 * Activity that handles settings-related requests before continuing as {@link HomeActivity}.
 *
 * Shows the not-default dialog when Home is not the default launcher.
 */
public class HomePickerActivity extends HomeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If we're settings related and we're not default launcher, display the default dialog
        int settingState = SystemSettingsRequestedState.getRequestedStateFromIntent(getIntent());
        // Any requested state other than 0 and 1 needs the not-default check.
        boolean needsDialog = settingState != 0
                && settingState != 1;
        // Multi-window is checked first for settings requests.
        if (settingState != 0 && CompatUtils.isInMultiWindowMode(this)) {
            Toast.makeText(getApplicationContext(), R.string.home_setting_not_available_in_multi_window_txt, Toast.LENGTH_LONG).show();
            finish();
        } else if (needsDialog) {
            if (!HomeUtils.isXperiaHomeDefaultLauncher(this)) {
                Intent dialogIntent = new Intent(this, HomeNotDefaultDialogActivity.class);
                // FLAG_ACTIVITY_NEW_TASK starts the dialog activity in a new task.
                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(dialogIntent);
                finish();
            } else if (!isTaskRoot()) {
                // If this is not at the root of the task, restart the activity to make sure we're
                // in the task root
                ComponentName component = getIntent().getComponent();
                finish();
                startActivity(new Intent()
                        .setComponent(component)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        // super.onCreate() is always called, even after finish(), because Activity throws if a
        // subclass's onCreate skips it.
        super.onCreate(savedInstanceState);
    }

}
