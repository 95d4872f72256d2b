package com.velnenor.home.folder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.sonyericsson.home.R;
import com.velnenor.home.DialogActionResultHandler;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.HomeDialogFragment;

/**
 * Fragment that creates and shows a folder delete confirmation dialog.
 */
public final class FolderDeleteDialogFragment extends HomeDialogFragment
        implements DialogActionResultHandler.DialogActionListener {
    private DialogListener mFolderDeleteDialogListener;
    /** Notified flag. */
    boolean mIsListenerNotified = false;

    /**
     * Creates an instance of FolderDeleteDialogFragment and registers it in the dialog action
     * manager.
     * @param listener the folder delete dialog button listener.
     * @param dialogHandler the dialog handler where the dialog will be registered.
     * @return a FolderDeleteDialogFragment instance.
     */
    public static FolderDeleteDialogFragment newInstance(DialogListener listener,
            DialogHandler dialogHandler) {
        FolderDeleteDialogFragment fragment = new FolderDeleteDialogFragment();
        fragment.mFolderDeleteDialogListener = listener;
        // Registers the fragment for the DELETE_FOLDER action code, so button results come back
        // through onDialogActionPerformed.
        dialogHandler.addDialogActionListener(
                DialogFactory.Action.DELETE_FOLDER.mDialogActionCode, fragment);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.home_folder_confirm_delete_txt)
                .setPositiveButton(R.string.gui_delete_txt, (dialog, which) -> {
                    // The flag is set before dismissing so onDestroy does not send a second
                    // result.
                    mIsListenerNotified = true;
                    dialog.dismiss();
                    // Delete sends isCancel false; the cancel button below sends true.
                    notifyDialogButtonClicked(false);
                })
                .setNegativeButton(R.string.gui_cancel_txt, (dialog, which) -> {
                    mIsListenerNotified = true;
                    dialog.dismiss();
                    notifyDialogButtonClicked(true);
                })
                .create();
    }

    @Override
    public void onDestroy() {
        // A dialog destroyed without a button press reports cancel, so the listener always gets
        // exactly one result.
        if (!mIsListenerNotified) {
            notifyDialogButtonClicked(true);
            mIsListenerNotified = true;
        }
        super.onDestroy();
    }

    @Override
    public void onDialogActionPerformed(int action, Bundle extras) {
        if (action == DialogFactory.Action.DELETE_FOLDER.mDialogActionCode) {
            // Missing extras or a missing "cancel" key are treated as cancel.
            boolean isCancel = true;
            if (extras != null) {
                isCancel = extras.getBoolean("cancel", isCancel);
            }
            if (mFolderDeleteDialogListener != null) {
                if (isCancel) {
                    mFolderDeleteDialogListener.onCancel();
                } else {
                    mFolderDeleteDialogListener.onOk();
                }
            }
        }
    }

    /**
     * Notify the dialog button listener.
     * @param isCancel true if it is a result of a cancel click, false otherwise.
     */
    private void notifyDialogButtonClicked(boolean isCancel) {
        // The result travels under the "cancel" key, which onDialogActionPerformed reads back.
        Bundle extras = new Bundle();
        extras.putBoolean("cancel", isCancel);
        notifyDialogButtonClicked(DialogFactory.Action.DELETE_FOLDER.mDialogActionCode, extras);
    }

    /** Interface for dialog button listeners to implement. */
    public interface DialogListener {
        /** Button was pressed, indicating cancel non delete. */
        void onCancel();

        /** Button was pressed, indicating ok delete. */
        void onOk();
    }
}
