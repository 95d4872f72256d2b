package com.velnenor.home.permissions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.sonyericsson.home.R;

/**
 * Explains which personal data search uses, opened from the link on the welcome screen.
 */
public final class PersonalDataDialog extends DialogFragment {

    /**
     * @return a new instance of PersonalDataDialog
     */
    public static PersonalDataDialog newInstance() {
        return new PersonalDataDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.home_search_personal_data_title)
                .setMessage(R.string.home_search_personal_data_txt)
                .setPositiveButton(R.string.gui_ok_txt, null)
                .create();
    }
}
