/*
 * Builds a dialog that shows the app's licence text under a title, with a single OK button.
 */
package com.velnenor.home.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.sonyericsson.home.R;

/**
 * Shows the licence notices of the open-source software in the app.
 */
public final class LicenseDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // OK has no listener, so pressing it only closes the dialog, as alert dialog buttons do.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.home_settings_license_title)
                .setMessage(R.string.home_settings_license_txt)
                .setPositiveButton(R.string.gui_ok_txt, null)
                .create();
    }
}
