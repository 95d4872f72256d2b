package com.sonyericsson.home.layer.folder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.EditText;

import com.sonyericsson.home.R;

/**
 * A dialog used for entering the name of a folder.
 */
public class FolderDialog extends AlertDialog implements TextWatcher,
DialogInterface.OnClickListener {

    public static final String RESULT_FOLDER_NAME = "result_folder_name";
    public static final String RESULT_FOLDER_ICON = "result_folder_icon";

    private EditText mEditText;
    private FolderDialogListener mDialogListener;
    private String mFolderName;
    private String mDefaultFolderName;

    /**
     * Constructor
     * @param context The current context.
     */
    public FolderDialog(Context context) {
        super(context);
        // Zero sets no icon.
        setIcon(0);
        setButton(DialogInterface.BUTTON_POSITIVE, R.string.gui_done_txt, this);
        setButton(DialogInterface.BUTTON_NEGATIVE, R.string.gui_cancel_txt, this);

        mEditText = new EditText(context);
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType
                .TYPE_TEXT_FLAG_CAP_SENTENCES);
        mEditText.addTextChangedListener(this);

        int viewSpacing =
                context.getResources().getDimensionPixelSize(R.dimen.folder_dialog_view_spacing);
        // Spacing on left, top and right only; the bottom edge gets none.
        setView(mEditText, viewSpacing, viewSpacing, viewSpacing, 0);

        // The first entry of the default-name array is what show() puts in the field when given a
        // null name.
        mDefaultFolderName = context.getResources().getStringArray(R.array
                .home_folder_name_default_txt)[0];

        // Raise the soft keyboard as soon as the dialog appears, so the name can be typed at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void setButton(int which, int resId, DialogInterface.OnClickListener listener) {
        String text = getContext().getResources().getString(resId);
        setButton(which, text, listener);
    }

    /**
     * Shows the dialog with the specified title.
     * @param titleResource The title resource.
     * @param name The current name. If null, the default name will be used.
     */
    public void show(int titleResource, String name) {
        setTitle(titleResource);

        if (name != null) {
            mEditText.setText(name);
        } else {
            mEditText.setText(mDefaultFolderName);
        }

        // setText has already reported this text through onTextChanged; setting it here as well
        // keeps getFolderName() equal to the shown text even when no listener is set.
        mFolderName = mEditText.getText().toString();
        // With the whole name selected, the first key typed replaces it rather than appending to
        // it.
        mEditText.selectAll();

        show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                if (mDialogListener != null) {
                    mDialogListener.onDialogNegative();
                }
                dialog.dismiss();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                Bundle resultBundle = new Bundle();
                resultBundle.putString(RESULT_FOLDER_NAME, mEditText.getText().toString());
                if (mDialogListener != null) {
                    mDialogListener.onDialogPositive(resultBundle);
                }
                dialog.dismiss();
                break;
        }
    }

    @Override
    public void cancel() {
        // Back key or touching outside lands here. The Cancel button dismisses rather than
        // cancels, so each close reports onDialogNegative only once. It is reported before
        // super.cancel() dismisses the dialog, whose onStop reports onClose.
        if (mDialogListener != null) {
            mDialogListener.onDialogNegative();
        }

        super.cancel();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mFolderName = s.toString();
        if (mDialogListener != null) {
            mDialogListener.onNameChanged(mFolderName);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public String getFolderName() {
        return mFolderName;
    }

    public void setDialogListener(FolderDialogListener dialogListener) {
        mDialogListener = dialogListener;
    }

    @Override
    protected void onStop() {
        // onStop follows every kind of close (Done, Cancel, back), so onClose is always the last
        // callback for a shown dialog.
        super.onStop();

        if (mDialogListener != null) {
            mDialogListener.onClose(this);
        }
    }

    /**
     * Interface for listening to events on the folder dialog.
     */
    public interface FolderDialogListener {
        /**
         * This method will be called when the done button is clicked.
         * @param result Bundle including result items.
         */
        void onDialogPositive(Bundle result);

        /**
         * This method will be called when the dialog is cancelled.
         */
        void onDialogNegative();

        /**
         * This method will be called when the folder name has been changed.
         * @param name The new name.
         */
        void onNameChanged(String name);

        /**
         * This method will be called when the dialog is closed.
         * @param dialog The dialog.
         */
        void onClose(Dialog dialog);
    }
}
