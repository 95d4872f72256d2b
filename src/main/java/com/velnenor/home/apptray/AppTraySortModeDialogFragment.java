package com.velnenor.home.apptray;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.sonyericsson.home.R;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.HomeDialogFragment;

/**
 * AppTraySortModeDialogFragment will show a dialog for the user to change the
 * apptray sorting.
 */
public final class AppTraySortModeDialogFragment extends HomeDialogFragment {

    private static final String SELECTED_RADIO_BUTTON_INDEX = "selectedRadioButtonIndex";

    /**
     * Returns a new instance of this fragment with the arguments set according to the parameters.
     *
     * @param sortMode the {@link AppTrayPreferenceManager.SortMode} that should be selected in the dialog
     * @param context the {@link Context} needed to translate sort modes to labels
     * @return a new instance of AppTraySortModeDialogFragment
     */
    public static AppTraySortModeDialogFragment newInstance(AppTrayPreferenceManager.SortMode sortMode, Context context) {
        AppTraySortModeDialogFragment fragment = new AppTraySortModeDialogFragment();
        Resources resources = context.getResources();
        String[] sortModes = resources.getStringArray(R.array.apptray_search_mode_labels);
        // Sort modes are found by their label text, not by a fixed position, so reordering the
        // label array keeps the mapping. A mode whose label is absent from the array leaves this
        // at -1.
        int selectedRadioButtonIndex = -1;
        switch (sortMode) {
            case MOST_USED:
                selectedRadioButtonIndex = findIndex(sortModes, resources.getString(R.string.home_app_tray_sort_mode_dialog_most_used_sort_mode_txt));
                break;
            case ALPHABETICAL:
                selectedRadioButtonIndex = findIndex(sortModes, resources.getString(R.string.home_app_tray_sort_mode_dialog_alphabetical_sort_mode_txt));
                break;
            case RECENTLY_INSTALLED:
                selectedRadioButtonIndex = findIndex(sortModes, resources.getString(R.string.home_app_tray_sort_mode_dialog_recently_installed_sort_mode_txt));
                break;
            case OWN_ORDER:
                selectedRadioButtonIndex = findIndex(sortModes, resources.getString(R.string.home_app_tray_sort_mode_dialog_own_order_sort_mode_txt));
                break;
            default:
        }

        // Catches both a mode with no case above and a mode whose label is missing from the array.
        if (selectedRadioButtonIndex == -1) {
            throw new IllegalArgumentException("Illegal sort mode.");
        }

        Bundle args = new Bundle();
        args.putInt(SELECTED_RADIO_BUTTON_INDEX, selectedRadioButtonIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Position in apptray_search_mode_labels, found by newInstance against the same array.
        int selectedButtonIndex = getArguments().getInt(SELECTED_RADIO_BUTTON_INDEX);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.home_app_tray_sort_mode_dialog_title_txt)
                .setSingleChoiceItems(R.array.apptray_search_mode_labels, selectedButtonIndex,
                        (dialogInterface, index) -> {
                            // The clicked index is a position in the label array and is sent under
                            // the same key as the initial selection; convertIndexToSortMode maps
                            // it back to a mode.
                            notifyDialogButtonClicked(DialogFactory.Action.SET_SORT_MODE.mDialogActionCode,
                                    createParameters(index));
                            dialogInterface.dismiss();
                        })
                .setNegativeButton(R.string.gui_cancel_txt, (dialogInterface, index) -> dialogInterface.dismiss())
                .create();
    }

    private Bundle createParameters(int index) {
        Bundle bundle = new Bundle();
        bundle.putInt(SELECTED_RADIO_BUTTON_INDEX, index);
        return bundle;
    }

    /**
     * Translate the clicked index to a sorting mode for the apptray.
     *
     * @param index the index
     * @param context an instance of the current context
     * @return an instance of AppTrayPreferenceManager.SortMode
     * @throws IllegalArgumentException in case the index is not between 0 and the number of known sort labels
     */
    public static AppTrayPreferenceManager.SortMode convertIndexToSortMode(int index, Context context)
            throws IllegalArgumentException {
        Resources resources = context.getResources();
        String[] sortModes = resources.getStringArray(R.array.apptray_search_mode_labels);

        // Checked first, so a bad index gives IllegalArgumentException instead of
        // ArrayIndexOutOfBoundsException.
        if (index < 0 || index >= sortModes.length) {
            throw new IllegalArgumentException("Illegal sort mode index.");
        }

        if (sortModes[index].equals(resources.getString(R.string.home_app_tray_sort_mode_dialog_most_used_sort_mode_txt))) {
            return AppTrayPreferenceManager.SortMode.MOST_USED;
        } else if (sortModes[index].equals(resources.getString(R.string.home_app_tray_sort_mode_dialog_alphabetical_sort_mode_txt))) {
            return AppTrayPreferenceManager.SortMode.ALPHABETICAL;
        } else if (sortModes[index].equals(resources.getString(R.string.home_app_tray_sort_mode_dialog_recently_installed_sort_mode_txt))) {
            return AppTrayPreferenceManager.SortMode.RECENTLY_INSTALLED;
        }

        // Any in-range label that matches none of the three above, including an unknown one, falls
        // back to OWN_ORDER.
        return AppTrayPreferenceManager.SortMode.OWN_ORDER;
    }

    /**
     * Returns the first position whose label equals matchingLabel, so duplicate labels resolve to
     * the earliest one. Returns -1 if none match.
     */
    private static int findIndex(String[] sortModes, String matchingLabel) {
        for (int i = 0; i < sortModes.length; i++) {
            if (sortModes[i].equals(matchingLabel)) {
                return i;
            }
        }
        return -1;
    }
}
