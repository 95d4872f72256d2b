package com.velnenor.home;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.home.R;

/**
 * The <code>DialogFragment</code> used for confirmation dialog to add shortcut or widget to the
 * desktop/folder.
 */
@TargetApi(26)
public final class PinItemConfirmationDialog extends DialogFragment {

    /**
     * Set by the caller after creation. It is cleared after the first result is delivered, so at
     * most one callback method runs per dialog.
     */
    public ConfirmationDialogCallback mCallback;
    /**
     * Read only in onCreateDialog, so it must be assigned before the dialog is created.
     */
    public View mContentView;

    /**
     * Creates a PinItemConfirmationDialog.
     * @return A new PinItemConfirmationDialog bound to the shortcut/widget confirmation texts.
     */
    public static PinItemConfirmationDialog newInstance() {
        // Only the resource ids go into the arguments bundle. mCallback and mContentView are not
        // in it, so a dialog recreated from its arguments has neither until the caller sets them
        // again.
        PinItemConfirmationDialog frag = new PinItemConfirmationDialog();
        Bundle args = new Bundle();
        args.putInt("titleId", R.string.home_app_tray_shortcut_dropzone);
        args.putInt("positiveButtonTextId", R.string.home_shortcut_widget_dialog_add_txt);
        args.putInt("negativeButtonTextId", R.string.gui_cancel_txt);

        frag.setArguments(args);
        return frag;
    }

    /**
     * Callback for confirmation dialog.
     */
    public interface ConfirmationDialogCallback {
        /**
         * To handle Positive button click
         */
        void onPositiveButtonClick();

        /**
         * To handle Negative button click
         */
        void onNegativeButtonClick();

        /**
         * To handle Dialog cancel
         */
        void onCancel();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnClickListener dialogOnClickListener =
                new DialogInterface.OnClickListener() {
                    /**
                     * This method will be invoked when a button in the dialog is clicked.
                     *
                     * @param dialog The dialog that received the click.
                     * @param which The button that was clicked (ex.
                     *            {@link DialogInterface#BUTTON_POSITIVE}) or the position
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PinItemConfirmationDialog.this.onClick(dialog, which);
                    }
                };

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(getArguments().getInt("titleId"))
                .setPositiveButton(getArguments().getInt("positiveButtonTextId"),
                        dialogOnClickListener)
                .setNegativeButton(getArguments().getInt("negativeButtonTextId"),
                        dialogOnClickListener)
                .create();

        // Without a content view the dialog shows only the title and the two buttons.
        if (mContentView != null) {
            dialog.setView(mContentView);
        }

        return dialog;
    }

    /**
     * Button values other than positive and negative call no callback method, but they still clear
     * mCallback.
     */
    private void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        if (mCallback != null) {
            if (which == AlertDialog.BUTTON_POSITIVE) {
                mCallback.onPositiveButtonClick();
            } else if (which == AlertDialog.BUTTON_NEGATIVE) {
                mCallback.onNegativeButtonClick();
            }
            mCallback = null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();

        if (mCallback != null) {
            mCallback.onCancel();
            mCallback = null;
        }
    }

    @Override
    public void onDestroyView() {
        // Drops the references when the view is destroyed. A dialog that is recreated afterwards
        // shows no content view and reports no result unless both fields are set again.
        mCallback = null;
        mContentView = null;
        super.onDestroyView();
    }

    /**
     * Remove the Fragment from FragmentManager, if exists
     * @param fragmentManager FragmentManager of an Activity
     * @param tag Tag of the Fragment to be removed
     */
    public static void removeDialogIfExists(FragmentManager fragmentManager, String tag) {
        // Does nothing if no fragment has the tag. commitNow runs the removal synchronously, so
        // the fragment is gone when this returns.
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            fragmentManager.beginTransaction()
                    .remove(fragment)
                    .commitNow();
        }
    }
}
