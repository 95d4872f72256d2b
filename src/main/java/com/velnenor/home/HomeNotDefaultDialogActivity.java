package com.velnenor.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextThemeWrapper;

import com.sonyericsson.home.R;
import com.velnenor.home.util.HomeUtils;

/**
 * The dialog activity that tells the user to select Home as default launcher.
 *
 * The activity is only displayed if the Home application is not associated as default launcher. Is
 * started from {@link HomePickerActivity#onCreate(android.os.Bundle)}. An option to change settings is
 * given, as well as the choice to continue without making Home the default Launcher.
 */
public class HomeNotDefaultDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check is repeated here because the default launcher may have changed since this
        // activity was started.
        if (!HomeUtils.isXperiaHomeDefaultLauncher(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, R.style.DialogTheme));
            builder.setMessage(R.string.settings_xperia_home_not_default_dialog_content_text);
            // The dialog is not cancelable, so it closes only through its two buttons, and both of
            // them finish this activity.
            builder.setCancelable(false);
            builder.setTitle(R.string.home_application_name_txt);
            builder.setPositiveButton(R.string.settings_xperia_home_continue_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // The positive button opens the system home settings, where the user
                            // can choose the default launcher.
                            Intent intent = new Intent(Settings.ACTION_HOME_SETTINGS);
                            startActivity(intent);
                            // This activity is finished right after launching settings, so it does
                            // not stay behind them.
                            HomeNotDefaultDialogActivity.this.finish();
                        }
                    });
            builder.setNegativeButton(R.string.gui_cancel_txt, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    HomeNotDefaultDialogActivity.this.finish();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            finish();
        }
    }

}
