/*
 * Shows a one-button notice about the grid size change that the user can close only with OK.
 */
package com.velnenor.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.sonyericsson.home.R;

/**
 * The dialog informing the user that the grid size has been changed after an upgrade.
 */
public final class UpgradeChangeGridSizeDialogFragment extends HomeDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.home_grid_size_change_notification_title)
                .setMessage(R.string.home_grid_size_change_notification_text)
                .setCancelable(false)
                .setPositiveButton(R.string.gui_ok_txt, (dialog, which) -> dialog.dismiss())
                .create();

        // Together with setCancelable(false) on the builder, this keeps back presses and touches
        // outside from dismissing the notice.
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }
}
