/*
 * Shows an information dialog titled with an app's label and a fixed resource message, closed by
 * its OK button. newInstance stores the label in the fragment arguments, where onCreateDialog
 * reads it back.
 */
package com.velnenor.home.presenter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.sonyericsson.home.R;
import com.velnenor.home.HomeDialogFragment;

public final class OnExternalStorageDialog extends HomeDialogFragment {

    public static OnExternalStorageDialog newInstance(
            String appLabel) {
        OnExternalStorageDialog dialog = new OnExternalStorageDialog();

        Bundle args = new Bundle();
        args.putString("appLabel", appLabel);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String appLabel = getArguments().getString("appLabel");

        return new AlertDialog.Builder(getActivity())
                .setTitle(appLabel)
                .setMessage(R.string.home_app_on_sd_card_dialog_content_txt)
                .setPositiveButton(R.string.gui_ok_txt,
                        (dialog, which) -> dialog.dismiss())
                .create();
    }
}
