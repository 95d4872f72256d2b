/*
 * Builds a confirmation dialog for deleting a desktop page. newInstance stores the action id and
 * page position in the fragment arguments, and onCreateDialog reads them back. Only the delete
 * button reports back, through notifyDialogButtonClicked with the action id and the page position;
 * cancel just dismisses.
 */
package com.velnenor.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.sonyericsson.home.R;

/**
 * Factory class for dialogs for deleting pages on the desktop.
 */
public final class DeletePageDialogFragment extends HomeDialogFragment {

    /**
     * Values in the arguments bundle are restored with the fragment when the system recreates it,
     * so onCreateDialog can always read them.
     */
    public static DeletePageDialogFragment newInstance(int actionId, int pagePosition) {
        DeletePageDialogFragment dialog = new DeletePageDialogFragment();
        final Bundle args = new Bundle();
        args.putInt("actionId", actionId);
        args.putInt("pagePosition", pagePosition);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int actionId = getArguments().getInt("actionId");
        final int pagePosition = getArguments().getInt("pagePosition");
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.home_desktop_delete_pane_content_txt)
                .setPositiveButton(R.string.gui_delete_txt,
                        (d, which) -> {
                            d.dismiss();
                            Bundle resultBundle = new Bundle();
                            resultBundle.putInt("pagePosition", pagePosition);
                            notifyDialogButtonClicked(actionId, resultBundle);
                        })
                .setNegativeButton(R.string.gui_cancel_txt,
                        (d, which) -> d.dismiss())
                .create();

        return dialog;
    }
}
