package com.velnenor.home.presenter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.UserHandle;

import com.sonyericsson.home.R;
import com.velnenor.home.HomeDialogFragment;

/**
 * A dialog fragment that is used to ask the user to confirm uninstall apps.
 */
public final class DeleteUnloadableAppDialogFragment extends HomeDialogFragment {

    /**
     * Create a new instance of the fragment.
     *
     * @param actionId The dialog action id.
     * @param applicationName The name of the application to ask uninstall confirmation for.
     * @return The new instance.
     */
    public static DeleteUnloadableAppDialogFragment newInstance(int actionId,
            String applicationName, String applicationPackageName, UserHandle user) {
        DeleteUnloadableAppDialogFragment dialog = new DeleteUnloadableAppDialogFragment();

        // Values go into the fragment arguments, not fields, so they are still there if the
        // fragment is recreated. The keys must match those read back in onCreateDialog.
        Bundle args = new Bundle();
        args.putInt("actionId", actionId);
        args.putString("appLabel", applicationName);
        args.putString("applicationPackageName", applicationPackageName);
        args.putParcelable("user", user);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int actionId = getArguments().getInt("actionId");
        String appLabel = getArguments().getString("appLabel");
        final String applicationPackageName = getArguments().getString("applicationPackageName");
        final UserHandle user = getArguments().getParcelable("user");

        return new AlertDialog.Builder(getActivity())
                .setTitle(appLabel)
                .setMessage(R.string.home_delete_unloadable_app_dialog_content_txt)
                .setPositiveButton(R.string.gui_ok_txt,
                        (dialog, which) -> {
                            dialog.dismiss();
                            // Only the package name and user are passed back, under the same keys
                            // as the arguments. The action id tells the listener which dialog
                            // answered.
                            Bundle args = new Bundle();
                            args.putString("applicationPackageName", applicationPackageName);
                            args.putParcelable("user", user);
                            notifyDialogButtonClicked(actionId, args);
                        })
                .setNegativeButton(R.string.gui_cancel_txt,
                        (dialog, which) -> dialog.dismiss())
                .create();
    }
}
