/*
 * Asks whether to apply the wallpaper when the CUI is being exited, and reports the answer back.
 * newInstance stores this dialog's action code and the caller's closingAction in the fragment
 * arguments. onCreateDialog reads both back and builds an alert whose two buttons each go through
 * the private notifyDialogButtonClicked. That helper packs closingAction and the yes/no choice
 * into a Bundle and hands it, keyed by the action code, to the inherited notifier.
 */
package com.velnenor.home.desktop.cui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.sonyericsson.home.R;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.HomeDialogFragment;

/**
 * Dialog to ask the user whether the applicable activity should apply the wallpaper or not.
 */
public final class ApplyWallpaperWhenExitingCUIDialogFragment extends HomeDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int actionId = getArguments().getInt("actionId");
        // closingAction is only carried through; it is copied unchanged into the result Bundle
        // whichever button is pressed.
        final int closingAction = getArguments().getInt("closingAction");
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.home_wallpaper_apply_on_back_or_home_title)
                .setMessage(R.string.home_wallpaper_apply_on_back_or_home_body)
                .setCancelable(false)
                .setPositiveButton(R.string.home_cui_grid_size_apply_button_txt,
                        (d, s) -> notifyDialogButtonClicked(actionId, closingAction, true))
                .setNegativeButton(R.string.gui_no_txt,
                        (d, s) -> notifyDialogButtonClicked(actionId, closingAction, false))
                .create();
        // Together with setCancelable(false), which blocks the back key, this leaves the two
        // buttons as the user's only way out.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * The positive button passes true and the negative passes false, so "apply" records the choice
     * while "closingAction" echoes the caller's code.
     */
    private void notifyDialogButtonClicked(int actionId, int closingAction, boolean isApplied) {
        Bundle arguments = new Bundle();
        arguments.putInt("closingAction", closingAction);
        arguments.putBoolean("apply", isApplied);
        notifyDialogButtonClicked(actionId, arguments);
    }

    /**
     * Get a new instance of ApplyWallpaperWhenExitingCUIDialogFragment.
     *
     * @param closingAction code of action asking dialog to be displayed.
     * @return new instance of dialog fragment.
     */
    public static ApplyWallpaperWhenExitingCUIDialogFragment newInstance(int closingAction) {
        ApplyWallpaperWhenExitingCUIDialogFragment fragment =
                new ApplyWallpaperWhenExitingCUIDialogFragment();
        Bundle args = new Bundle();
        // This code is read back as actionId in onCreateDialog and becomes the first argument when
        // a button is reported.
        args.putInt("actionId", DialogFactory.Action.APPLY_WALLPAPER_ON_EXIT_DIALOG.mDialogActionCode);
        args.putInt("closingAction", closingAction);
        fragment.setArguments(args);
        return fragment;
    }
}
