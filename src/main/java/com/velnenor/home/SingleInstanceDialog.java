package com.velnenor.home;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.home.R;

/**
 * Provides creation of a dialog window. Only one dialog window in the calling FragmentManager
 * is allowed at a time. If a new dialog is requested, any old dialog will be removed.
 */
public final class SingleInstanceDialog {

    /**
     * Interface to listen for dialog actions.
     */
    public interface DialogCallback {

        /**
         * The Dialog or DialogFragment was canceled.
         */
        void onCancel();

        /**
         * A button in the Dialog or DialogFragment was clicked.
         * @param which Which button that was clicked.
         * 1 for the positive button, 2 for the negative button.
         */
        void onButtonClick(int which);
    }

    /**
     * The single dialog is found by this tag. Every dialog shown here must use it.
     */
    private static final String TAG = "SingleInstanceDialog";

    /**
     * Creates and shows a simple dialog window using FragmentManager and DialogFragment.
     * The recommended way for creating a dialog window.
     * @param fm - the FragmentManager to use for the dialog.
     * @param view - optional view to put in the dialog.
     * @param callback - the callback object to handle user actions.
     */
    public static void createAndShow(FragmentManager fm, View view, DialogCallback callback) {
        // Uses the default title and positive button text, with no message.
        createAndShow(fm, R.string.home_app_tray_shortcut_dropzone,
                R.string.home_shortcut_widget_dialog_add_txt, null, view, callback);
    }

    /**
     * Creates and shows a simple dialog window using FragmentManager and DialogFragment.
     * The recommended way for creating a dialog window.
     * @param fm - the FragmentManager to use for the dialog.
     * @param titleId - resource id to use as title.
     * @param positiveButtonTextId - resource id to use as positive button text.
     * @param message - message CharSequence
     * @param view - optional view to put in the dialog.
     * @param callback - the callback object to handle user actions.
     */
    public static void createAndShow(FragmentManager fm, int titleId,
            int positiveButtonTextId, CharSequence message, View view, DialogCallback callback) {

        // Flushes pending transactions so that a dialog from an earlier call that is still queued
        // is found below. Otherwise two dialogs could coexist.
        fm.executePendingTransactions();

        // clean initial state
        Fragment dialogFragment = fm.findFragmentByTag(TAG);
        if (dialogFragment != null) {
            // The removal commit is queued before show() commits, so the old dialog goes first.
            fm.beginTransaction().remove(dialogFragment).commit();
        }

        // Set the attributes of the Dialog before it is shown to the user.
        DialogCreator.Dialog dialog = new DialogCreator.Dialog();
        // These keys must match the ones read in onCreateDialog(). Arguments survive fragment
        // recreation; the callback and view fields below do not.
        Bundle arguments =  new Bundle();
        arguments.putInt("titleId", titleId);
        arguments.putCharSequence("message", message);
        arguments.putInt("positiveButtonTextId", positiveButtonTextId);
        arguments.putInt("negativeButtonTextId", R.string.gui_cancel_txt);
        dialog.setArguments(arguments);
        // Plain fields are not restored if the system recreates the fragment, so a recreated
        // dialog has no callback or custom view.
        dialog.mCallback = callback;
        dialog.mContentView = view;
        dialog.show(fm, TAG);
    }

    /**
     * Internal class. Prevents creation/referencing by/from outside.
     */
    static final class DialogCreator {

        /**
         * Dialog body. The callback fires at most once, because each path clears it after use.
         */
        public static final class Dialog extends DialogFragment {

            DialogCallback mCallback;
            AlertDialog mAlertDialog;
            View mContentView;

            @Override
            public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
                mAlertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getArguments().getInt("titleId"))
                        .setMessage(getArguments().getCharSequence("message"))
                        .setPositiveButton(getArguments().getInt("positiveButtonTextId"),
                                (dialogInterface, i) -> {
                            if (mAlertDialog != null) {
                                mAlertDialog.dismiss();
                            }
                            // Clearing the callback keeps a later cancel or dismiss from notifying
                            // a second time.
                            if (mCallback != null) {
                                mCallback.onButtonClick(1);
                                mCallback = null;
                            }
                        })
                        .setNegativeButton(getArguments().getInt("negativeButtonTextId"),
                                (dialogInterface, i) -> {
                            if (mAlertDialog != null) {
                                mAlertDialog.dismiss();
                            }
                            if (mCallback != null) {
                                mCallback.onButtonClick(2);
                                mCallback = null;
                            }
                        }).create();
                // The custom view is attached after create() but before the dialog is shown.
                if (mContentView != null) {
                    mAlertDialog.setView(mContentView);
                }
                return mAlertDialog;
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                if (mCallback != null) {
                    mCallback.onCancel();
                    mCallback = null;
                }
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Releases the content view and callback so the dismissed dialog holds no
                // reference to them.
                if (mAlertDialog != null) {
                    mAlertDialog.setView(null);
                    mAlertDialog = null;
                }
                mCallback = null;
                mContentView = null;
                super.onDismiss(dialog);
            }
        }
    }
}
