package com.velnenor.home;

import android.app.DialogFragment;
import android.app.FragmentManager;

import com.sonyericsson.home.R;

/**
 * Provides a factory for dialogs on Home.
 */
public final class DialogFactory {

    /**
     * Pre-defined actions that can be intercepted from the activity result handler.
     *
     */
    public enum Action {
        /**
         * Action to delete folder.
         */
        DELETE_FOLDER("folderDeleteDialog", R.id.dialog_delete_folder_action),

        /**
         * Action to delete desktop page.
         */
        DELETE_PAGE("deletePageDialog", R.id.dialog_delete_page_action),

        /**
         * Action to delete unloadable activity.
         */
        DELETE_UNLOADABLE_APP("deleteUnloadableAppDialog", R.id.dialog_delete_unloadable_app),

        /**
         * Action to show message that the application is installed on external storage.
         */
        APP_ON_EXTERNAL_STORAGE(
                "onExternalStorageDialog", R.id.dialog_app_on_external_storage),

        /**
         * Action to name a folder.
         */
        FOLDER_NAME("folderNameDialog", R.id.dialog_folder_name_action),

        /**
         * Action to show the change grid size informational dialog.
         */
        UPGRADE_CHANGE_GRID_SIZE(
                "upgradeChangeGridSizeDialog", R.id.dialog_upgrade_change_grid_size_action),

        /**
         * Action to show a dialog when Home wants to inform the user about that the wallpaper
         * front layer has been hidden.
         */
        CANNOT_CUSTOMIZE("cannotCustomizeDialog", R.id.dialog_cannot_customize_action),

        /**
         * An action to set the apptray sort mode.
         */
        SET_SORT_MODE("setAppTraySortModeDialog", R.id.dialog_set_apptray_sort_mode_action),

        /**
         * An action showing a generic dialog showing a message where the user has a choice between
         * a positive and a negative dialog button.
         */
        CONFIRMATION_DIALOG("confirmationDialog", R.id.dialog_confirmation_request),

        /**
         * Action to uninstall application.
         */
        UNINSTALL_APP("uninstallAppDialog", R.id.dialog_uninstall_app),

        /**
         * Action to disable application.
         */
        DISABLE_APP("disableAppDialog", R.id.dialog_disable_app),

        /**
         * Action to disable application that has been updated.
         */
        DISABLE_AND_UNINSTALL_UPDATED_APP("disableAndUninstallUpdatedAppDialog",
                R.id.dialog_disable_and_uninstall_updated_app),

        /**
         * Action to remove updates from application.
         */
        UNINSTALL_APP_UPDATES("uninstallAppUpdates", R.id.dialog_uninstall_updates),

        /**
         * Action for "applying wallpaper" dialog.
         */
        APPLY_WALLPAPER_ON_EXIT_DIALOG("applyWallpaperOnExitDialog", R.id.dialog_apply_wallpaper_on_exit_request),

        /**
         * Action for discarding the cropped wallpaper if not applied.
         */
        DISCARD_CROPPED_WALLPAPER("discardCroppedWallpaper", R.id.dialog_discard_cropped_wallpaper);

        /**
         * The tag added to the dialog when calling
         * {@link DialogFragment#show(android.app.FragmentManager, String)}.
         */
        public final String mDialogTag;

        /**
         * The dialog action code.
         */
        public final int mDialogActionCode;

        /**
         * Constructs a dialog action.
         *
         * @param name the tag to add to the dialog.
         * @param actionId the dialog action code
         */
        Action(String name, int actionId) {
            // Each constant pairs a fragment tag with an action ID. showDialog uses the tag to
            // detect a dialog already showing, so two actions sharing a tag would block each
            // other's dialogs.
            mDialogTag = name;
            mDialogActionCode = actionId;
        }
    }

    /**
     * Displays a dialog as long as an instance of Home is active and can show dialogs, and there
     * is not already a dialog fragment associated with the specified tag.
     *
     * @param tag the tag to associate with the dialog fragment.
     * @param fragment the fragment containing the dialog to show.
     */
    public static void showDialog(String tag, DialogFragment fragment) {
        // Does nothing when there is no active Home fragment, when it is not attached, or when it
        // currently disallows dialogs. The fragment is then dropped, not queued.
        HomeFragment home = HomeFragment.getActiveInstance();
        if (home != null && home.isAdded() && home.mCanShowDialogs) {
            FragmentManager fm = home.getFragmentManager();
            // A dialog already present under this tag takes precedence and the new fragment is
            // discarded, so repeated triggers show only one dialog.
            if (fm.findFragmentByTag(tag) == null) {
                fragment.show(fm, tag);
            }
        }
    }
}
