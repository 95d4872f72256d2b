/*
 * Builds an uninstall confirmation dialog from the arguments bundle that newInstance stores. The
 * custom title shows the app label and the icon of the package; tapping it closes the dialog and
 * opens that package's details page. Uninstall dismisses the dialog and then reports the action
 * id, with a response bundle of package and app name, through notifyDialogButtonClicked. Cancel
 * only dismisses.
 */
package com.velnenor.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.home.R;

/**
 * Asks the user for confirmation to uninstall an application.
 */
public final class UninstallApplicationDialogFragment extends AppInfoDialogFragment {

    /**
     * Returns a new {@link UninstallApplicationDialogFragment}.
     */
    public static UninstallApplicationDialogFragment newInstance(int actionId, String appLabel,
            String packageName, String appName) {
        UninstallApplicationDialogFragment dialog = new UninstallApplicationDialogFragment();
        // The keys read in onCreateDialog, such as applicationPackageName, must match the ones
        // getDialogArgumentsBundle writes.
        dialog.setArguments(getDialogArgumentsBundle(actionId, appLabel, packageName, appName));
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Values come from the arguments rather than from fields, so they are available again when
        // the fragment is recreated.
        final int actionId = getArguments().getInt("actionId");
        String appLabel = getArguments().getString("appLabel");
        final String packageName = getArguments().getString("applicationPackageName");
        final String appName = getArguments().getString("appName");
        Drawable icon = getIconDrawable(getActivity(), packageName);
        View contentView = createAppInfoTitle(getActivity(), appLabel, icon,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        //Start App Details page.
                        HomeApplication.getPackageHandler(getActivity())
                                       .startAppDetailsActivity(packageName);
                    }
                });

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(getResources().getString(R.string.home_uninstall_dialog_content_txt))
                .setPositiveButton(R.string.gui_uninstall_txt, (d, which) -> {
                    d.dismiss();
                    // Only the positive button notifies; Cancel produces no callback.
                    notifyDialogButtonClicked(actionId,
                            getResponseBundle(packageName, appName));
                })
                .setNegativeButton(R.string.gui_cancel_txt, (d, which) -> d.dismiss())
                .setCustomTitle(contentView)
                .create();
        return dialog;
    }
}
