package com.velnenor.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.home.R;

/**
 * Non-uninstallable application info dialog fragment.
 *
 */
public class NonUninstallableAppInfoDialogFragment extends AppInfoDialogFragment {

    /**
     * Creates a dialog with the passed data.
     * Since the application is not uninstallable it will show a dialog with an OK button.
     *
     * @param actionId An ID to distinguish the action.
     * @param appLabel The header to show in the dialog.
     * @param packageName The package name of the application.
     * @param appName The application component name.
     * @param isShortcut If the dialog belongs to a shortcut. If disabled it will belong to a app.
     * @return the non-uninstallable app info dialog fragment.
     */
    public static NonUninstallableAppInfoDialogFragment newInstance(
            int actionId, String appLabel, String packageName, String appName,
            boolean isShortcut) {

        NonUninstallableAppInfoDialogFragment f = new NonUninstallableAppInfoDialogFragment();
        Bundle args = getDialogArgumentsBundle(actionId, appLabel, packageName, appName);
        // The flag is stored next to the common dialog arguments; onCreateDialog reads it back
        // under the same "isShortcut" key to pick the message text.
        args.putBoolean("isShortcut", isShortcut);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int actionId = getArguments().getInt("actionId");
        final String appLabel = getArguments().getString("appLabel");
        // The key here must match the one getDialogArgumentsBundle stores the package name under,
        // which differs from the parameter name.
        final String packageName = getArguments().getString("applicationPackageName");
        final String appName = getArguments().getString("appName");
        // Stays null without a package name, so setCustomTitle gets null and the dialog falls back
        // to the plain title from setTitle.
        View appInfoTitle = null;
        int infoTextResourceId;
        if (getArguments().getBoolean("isShortcut")) {
            infoTextResourceId = R.string.home_app_info_dialog_shortcut_txt;
        } else {
            infoTextResourceId = R.string.home_app_info_dialog_content_txt;
        }
        // Initiate the dialog
        if (packageName != null) {
            // Get icon.
            Drawable icon = getIconDrawable(getActivity(),packageName);
            // Create title.
            appInfoTitle = createAppInfoTitle(getActivity(), appLabel, icon,
                    new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The dialog is closed before the app info screen for this package is opened.
                    dismiss();
                    HomeApplication.getPackageHandler(getActivity()).startAppDetailsActivity(packageName);
                }
            });
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(appLabel).setMessage(infoTextResourceId)
                .setPositiveButton(R.string.gui_ok_txt, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // OK is the only button, so this always reports back with actionId and the
                        // package and app names.
                        notifyDialogButtonClicked(actionId, getResponseBundle(packageName, appName));
                    }
                }).setCustomTitle(appInfoTitle).create();
    }

}
