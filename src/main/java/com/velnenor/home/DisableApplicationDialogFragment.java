package com.velnenor.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.home.R;

/**
 * Factory class for dialogs that ask whether to disable an application.
 */
public final class DisableApplicationDialogFragment extends AppInfoDialogFragment {

    /**
     * Creates a new dialog that is configured to disable an application.
     *
     * @param actionId  the action ID for the dialog.
     * @param appLabel  the readable app label.
     * @param applicationPackageName the package name of the application.
     * @param appName the class name of the application to disable.
     * @return a new instance of {@link DisableApplicationDialogFragment} repackaged in
     *         a dialog fragment
     */
    public static DisableApplicationDialogFragment newInstance(final int actionId,
                                                               final String appLabel,
                                                               final String applicationPackageName,
                                                               final String appName) {
        DisableApplicationDialogFragment dialog = new DisableApplicationDialogFragment();
        // The shared helper builds the arguments, so the keys match what onCreateDialog reads
        // back.
        final Bundle args = getDialogArgumentsBundle(actionId, appLabel,
                applicationPackageName, appName);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final int actionId = getArguments().getInt("actionId");
        final String appLabel = getArguments().getString("appLabel");
        final String applicationPackageName = getArguments()
                .getString("applicationPackageName");
        final String appName = getArguments().getString("appName");
        // Null when the package can no longer be found. In that case the title shows the label
        // without an icon.
        final Drawable iconDrawable = getIconDrawable(getActivity(), applicationPackageName);
        View title = createAppInfoTitle(getActivity(), appLabel, iconDrawable,
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the app details screen is opened, so it is gone
                // when the user comes back to Home.
                dismiss();
                HomeApplication.getPackageHandler(getActivity())
                        .startAppDetailsActivity(applicationPackageName);
            }
        });
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(getResources().getString(R.string.home_disable_dialog_content_txt))
                .setPositiveButton(R.string.gui_disable_txt,
                        (d, which) -> {
                            d.dismiss();
                            // The listener receives the package and class name, not the label.
                            // This is the only path that notifies; cancel only dismisses.
                            notifyDialogButtonClicked(actionId,
                                    getResponseBundle(applicationPackageName, appName));
                        })
                .setNegativeButton(R.string.gui_cancel_txt, (d, which) -> d.dismiss())
                .setCustomTitle(title)
                .create();
        return dialog;
    }
}
