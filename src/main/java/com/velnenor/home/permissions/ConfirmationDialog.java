package com.velnenor.home.permissions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.home.HomeDialogFragment;

/**
 * A dialog with a title, a message and up to two buttons. The clicked button is reported to the
 * listener with the request code, and the button id under the key "button".
 */
public final class ConfirmationDialog extends HomeDialogFragment
        implements DialogInterface.OnClickListener {

    private static final String REQUEST_CODE = "requestCode";
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String POSITIVE_TEXT = "positiveText";
    private static final String NEGATIVE_TEXT = "negativeText";

    /**
     * @param requestCode the code reported with the clicked button
     * @param title the title
     * @param message the message
     * @param positiveText the label of the positive button, or null for none
     * @param negativeText the label of the negative button, or null for none
     * @return a new instance of ConfirmationDialog
     */
    public static ConfirmationDialog newInstance(int requestCode, String title,
            CharSequence message, String positiveText, String negativeText) {
        ConfirmationDialog dialog = new ConfirmationDialog();
        Bundle args = new Bundle();
        args.putInt(REQUEST_CODE, requestCode);
        args.putString(TITLE, title);
        args.putCharSequence(MESSAGE, message);
        args.putString(POSITIVE_TEXT, positiveText);
        args.putString(NEGATIVE_TEXT, negativeText);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(TITLE))
                .setMessage(args.getCharSequence(MESSAGE));
        if (args.getString(POSITIVE_TEXT) != null) {
            builder.setPositiveButton(args.getString(POSITIVE_TEXT), this);
        }
        if (args.getString(NEGATIVE_TEXT) != null) {
            builder.setNegativeButton(args.getString(NEGATIVE_TEXT), this);
        }
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Bundle clickInfo = new Bundle();
        clickInfo.putInt("button", which);
        notifyDialogButtonClicked(getArguments().getInt(REQUEST_CODE), clickInfo);
    }
}
