/*
 * Asks whether to discard an unfinished wallpaper crop. newInstance stores this dialog's action
 * code and the caller's closingAction in the arguments, and onCreateDialog reads them back to
 * build a dialog that cannot be cancelled. Only the discard button notifies anyone, passing a
 * Bundle with closingAction under the action code; the cancel button just dismisses.
 */
package com.velnenor.home.desktop.cui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.sonyericsson.home.R;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.HomeDialogFragment;

/**
 * Dialog to ask the user whether to keep cropping the wallpaper or not.
 */
public final class DiscardCroppedWallpaperDialogFragment extends HomeDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int actionId = getArguments().getInt("actionId");
        final int closingAction = getArguments().getInt("closingAction");
        // The positive button is labelled cancel and has a null listener, so choosing it closes
        // the dialog without reporting anything.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.home_wallpaper_cropping_on_back_or_home_title)
                .setMessage(R.string.home_wallpaper_cropping_on_back_or_home_body)
                .setCancelable(false)
                .setPositiveButton(R.string.gui_cancel_txt, null)
                .setNegativeButton(R.string.gui_discard_txt,
                        (d, s) -> {
                            // The Bundle carries only closingAction; a discard is signalled simply
                            // by the notification happening at all.
                            Bundle arguments = new Bundle();
                            arguments.putInt("closingAction", closingAction);
                            notifyDialogButtonClicked(actionId, arguments);
                        }).create();
        // With setCancelable(false) also blocking the back key, the user must pick one of the two
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Get a new instance of DiscardCroppedWallpaperDialogFragment.
     *
     * @param closingAction code of action asking dialog to be displayed.
     * @return new instance of dialog fragment.
     */
    public static DiscardCroppedWallpaperDialogFragment newInstance(int closingAction) {
        DiscardCroppedWallpaperDialogFragment fragment =
                new DiscardCroppedWallpaperDialogFragment();
        Bundle args = new Bundle();
        args.putInt("actionId", DialogFactory.Action.DISCARD_CROPPED_WALLPAPER.mDialogActionCode);
        args.putInt("closingAction", closingAction);
        fragment.setArguments(args);
        return fragment;
    }
}
