/*
 * Shows an alert dialog with a single text field for entering a folder name, prefilled and fully
 * selected from the "message" argument. Confirming with the Done button or the keyboard's done
 * action dismisses the dialog, then passes the typed text under "message", together with the
 * stored action ID, to notifyDialogButtonClicked. Cancel only dismisses. The typed text survives
 * recreation through the saved instance state, which onCreateDialog prefers over the argument.
 */
package com.velnenor.home.folder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.velnenor.home.HomeDialogFragment;

/**
 * The FolderNameDialogFragment holds the dialog for entering a folder name. When the name is
 * confirmed the observers are notified.
 */
public final class FolderNameDialogFragment extends HomeDialogFragment implements
        TextView.OnEditorActionListener {

    private EditText mEditText;

    /**
     * Both the action ID and the label go into the fragment arguments so they survive fragment
     * recreation. The title is always the folder-name string.
     */
    public static FolderNameDialogFragment newInstance(int actionId, String itemLabel) {
        FolderNameDialogFragment fragment = new FolderNameDialogFragment();
        Bundle data = new Bundle();
        data.putInt("actionId", actionId);
        data.putInt("titleId", R.string.home_folder_dialog_folder_name_txt);
        data.putString("message", itemLabel);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int titleId = getArguments().getInt("titleId");

        String hint;
        // On recreation, the text the user had typed, saved in onSaveInstanceState, replaces the
        // original label.
        if (savedInstanceState != null) {
            hint = savedInstanceState.getString("message");
        } else {
            hint = getArguments().getString("message");
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(titleId)
                .setPositiveButton(R.string.gui_done_txt,
                        (dialogInterface, i) -> {
                            dismiss();
                            notifyNameChange();
                        })
                .setNegativeButton(R.string.gui_cancel_txt,
                        (dialogInterface, i) -> {
                            dismiss();
                        }).create();

        mEditText = new EditText(getActivity());
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mEditText.setText(hint);
        mEditText.selectAll();

        int padding = getActivity().getResources()
                .getDimensionPixelSize(R.dimen.folder_dialog_padding);
        dialog.setView(mEditText, padding, padding, padding, 0);

        mEditText.requestFocus();

        // Asks for the soft keyboard to show as soon as the window appears, since the field
        // already holds focus.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        mEditText.setOnEditorActionListener(this);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Detaches the field from the dialog's view hierarchy and drops the reference. After this,
        // onSaveInstanceState stores nothing, because of its null check.
        ViewGroup parent = ((ViewGroup) mEditText.getParent());
        parent.removeView(mEditText);
        mEditText = null;

        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The EditText is removed on dismiss, so its text is stored in the state explicitly.
        if (mEditText != null) {
            outState.putString("message", mEditText.getText().toString());
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the done action is consumed. Returning false for any other action lets the editor
        // handle it as usual.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            dismiss();
            notifyNameChange();
            return true;
        }
        return false;
    }

    /**
     * Notifies the listeners about the name change.
     */
    private void notifyNameChange() {
        int actionId = getArguments().getInt("actionId");

        Bundle response = new Bundle();
        response.putString("message", mEditText.getText().toString());
        notifyDialogButtonClicked(actionId, response);
    }
}
