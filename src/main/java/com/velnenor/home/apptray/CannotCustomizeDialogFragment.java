package com.velnenor.home.apptray;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.sonyericsson.home.R;
import com.velnenor.home.HomeDialogFragment;

/**
 * CannotCustomizeDialogFragment tells the user that the app tray can be arranged by hand only
 * when it is sorted in own order.
 */
public final class CannotCustomizeDialogFragment extends HomeDialogFragment {

    /**
     * @return a new instance of CannotCustomizeDialogFragment
     */
    public static CannotCustomizeDialogFragment newInstance() {
        return new CannotCustomizeDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.home_app_tray_cannot_customize_txt)
                .setPositiveButton(R.string.gui_ok_txt, (dialogInterface, index) -> dialogInterface.dismiss())
                .create();
    }
}
