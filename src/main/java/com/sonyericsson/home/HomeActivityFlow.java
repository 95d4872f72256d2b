/*
 * Decides what happens for user actions on the home screen and delegates all effects to a
 * Presenter, which adds items, opens folders, shows dialogs and toasts and starts activities. Add
 * operations show a single "desktop full" toast when the presenter reports failure. Folder create,
 * rename and delete confirmations go through a presenter dialog with an OnDialogResultListener
 * that forwards the outcome to the caller's listener. Item clicks either open folders, ignore
 * widgets, or launch the item's intent from its on-screen bounds.
 */
package com.sonyericsson.home;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;

import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.AdvWidgetInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.data.InfoGroupInterface;
import com.sonyericsson.home.data.WidgetInfo;
import com.sonyericsson.home.transfer.TransferTarget;

class HomeActivityFlow {

    /**
     * Bundle key under which the folder dialog returns the entered folder name to
     * onDialogPositive.
     */
    public static final String RESULT_FOLDER_NAME = "result_folder_name";
    private Presenter mPresenter;

    /**
     * Result of a presenter dialog; a positive result may carry a Bundle with the entered values.
     */
    public static interface OnDialogResultListener {
        void onDialogPositive(Bundle bundle);
        void onDialogNegative();
    }

    public static interface OnFolderCreatedListener {
        void onFolderConfirmed(String newFolderName);
        void onFolderCanceled();
    }

    public static interface OnFolderRenameListener {
        void onFolderCanceled();
        void onFolderRenamed(String newFolderName);
    }

    /**
     * Each add method returns false when the item could not be placed; the start methods return
     * false when the activity could not be started.
     */
    public static interface Presenter {
        boolean addShortcut(Bundle bundle);
        boolean addActivity(ActivityInfo info);
        boolean addWidget(int appWidgetId);
        boolean addFolder(String newFolderName);
        boolean addAdvWidgetLegacy(String launcherClass);
        boolean addAdvWidget(String packageName, String providerClass);

        void openFolder(InfoGroup info, int layer);
        void openFolderInEditMode(InfoGroup info, int layer);
        void openFolderInShareMode(InfoGroup info, int layer);

        void setFolderLabel(InfoGroup infoGroup, String newFolderName);
        void finishCreateFolder();
        void showToast(int messageId);
        boolean startActivitySafelyForResult(Intent intent, int requestCode);
        boolean startActivitySafely(Intent intent);

        Rect resolveRect(int layer, Object location);
        void overrideTransition(Rect sourceRect);
        void showFolderDialog(OnDialogResultListener dialogListener, int header, String infoText);
        void showDeleteDialog(OnDialogResultListener dialogListener);
        void finishDeleteDrop(TransferTarget.DropListener dropListener, boolean success);
    }

    public HomeActivityFlow(Presenter presenter) {
        mPresenter = presenter;
    }

    public void addShortcut(Bundle bundle) {
        if (!mPresenter.addShortcut(bundle)) {
            mPresenter.showToast(R.string.home_error_all_desktop_full_txt);
        }
    }

    public void addActivity(ActivityInfo info) {
        if (!mPresenter.addActivity(info)) {
            mPresenter.showToast(R.string.home_error_all_desktop_full_txt);
        }
    }

    /**
     * Returns true only when the id is valid and the presenter added the widget; an invalid id
     * returns false with no toast.
     */
    public boolean addWidget(int appWidgetId) {
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            if (!mPresenter.addWidget(appWidgetId)) {
                mPresenter.showToast(R.string.home_error_all_desktop_full_txt);
                return false;
            }
            return true;
        }
        return false;
    }

    public void addAdvWidgetLegacy(String launcherClass) {
        if (!mPresenter.addAdvWidgetLegacy(launcherClass)) {
            mPresenter.showToast(R.string.home_error_all_desktop_full_txt);
        }
    }

    public void addAdvWidget(String packageName, String providerClass) {
        if (!mPresenter.addAdvWidget(packageName, providerClass)) {
            mPresenter.showToast(R.string.home_error_all_desktop_full_txt);
        }
    }

    public void addFolder(final OnFolderCreatedListener listener, String infoText) {
        OnDialogResultListener dialogListener = new OnDialogResultListener() {
            @Override
            public void onDialogPositive(Bundle bundle) {
                // A positive result with no bundle is treated like cancel.
                if (bundle != null) {
                    String folderName = bundle.getString(RESULT_FOLDER_NAME);
                    // When the presenter cannot add the folder, the user sees the full-desktop
                    // toast and the listener gets a cancel, not a confirm.
                    if (!mPresenter.addFolder(folderName)) {
                        mPresenter
                                .showToast(R.string.home_error_all_desktop_full_txt);
                        listener.onFolderCanceled();
                    } else {
                        listener.onFolderConfirmed(folderName);
                        // The listener learns the name before the presenter finishes the create
                        // step.
                        mPresenter.finishCreateFolder();
                    }
                } else {
                    listener.onFolderCanceled();
                }
            }

            @Override
            public void onDialogNegative() {
                listener.onFolderCanceled();
            }
        };

        mPresenter.showFolderDialog(dialogListener, R.string.home_folder_dialog_create_new_txt,
                infoText);
    }

    /**
     * Unlike addFolder, confirming here does not ask the presenter to add a folder; it only passes
     * the chosen name to the listener and finishes the create step.
     */
    public void confirmFolderCreate(final OnFolderCreatedListener listener, String infoText) {
        OnDialogResultListener dialogListener = new OnDialogResultListener() {

            @Override
            public void onDialogPositive(Bundle bundle) {
                if (bundle != null) {
                    String folderName = bundle.getString(RESULT_FOLDER_NAME);
                    listener.onFolderConfirmed(folderName);
                    mPresenter.finishCreateFolder();
                }
            }

            @Override
            public void onDialogNegative() {
                listener.onFolderCanceled();
            }
        };

        mPresenter.showFolderDialog(dialogListener, R.string.home_folder_dialog_create_new_txt,
                infoText);
    }

    /**
     * Folders open in place, widget items do nothing on click, and anything else launches its
     * intent if it has one.
     */
    public void onInfoClicked(Info info, int layer, Object item) {
        if (info instanceof InfoGroup) {
            mPresenter.openFolder((InfoGroup)info, layer);
        } else if (info instanceof WidgetInfo) {
            return;
        } else if (info instanceof AdvWidgetInfo) {
            return;
        } else {
            Intent intent = info.getIntent();
            if (intent != null) {
                Rect position = mPresenter.resolveRect(layer, item);
                // The item's screen rectangle is given to the launched activity as source bounds
                // and reused for the transition.
                intent.setSourceBounds(position);

                if (mPresenter.startActivitySafely(intent)) {
                    // The transition override is applied only after a successful start; a failed
                    // start shows the activity-not-found toast instead.
                    mPresenter.overrideTransition(position);
                } else {
                    mPresenter.showToast(R.string.home_error_activity_not_found_txt);
                }
            }
        }
    }

    public void onFolderClickedInEditMode(InfoGroup folder, int layer) {
        mPresenter.openFolderInEditMode(folder, layer);
    }

    public void onFolderClickedInShareMode(InfoGroup folder, int layer) {
        mPresenter.openFolderInShareMode(folder, layer);
    }

    public void uninstall(ActivityInfo info) {
        // A package: URI with ACTION_DELETE asks the system to uninstall that package; the start
        // result is not checked here.
        Uri uri = Uri.parse("package:" + info.getPackageName());
        Intent intent = new Intent(Intent.ACTION_DELETE, uri);
        mPresenter.startActivitySafely(intent);
    }

    public void startActivitySafelyForResult(Intent intent, int request) {
        if (!mPresenter.startActivitySafelyForResult(intent, request)) {
            mPresenter.showToast(R.string.home_error_activity_not_found_txt);
        }
    }

    public void onDeleteDrop(InfoGroupInterface infoGroup, Info info,
            final TransferTarget.DropListener dropListener, boolean canDropWithoutConfirm) {
        // Confirmation is needed only for a folder that still holds items and only when the caller
        // has not allowed dropping without confirmation; for example, a folder with three items
        // and canDropWithoutConfirm false shows the dialog, while an empty folder or a plain item
        // is removed at once.
        boolean askConfirmation = !canDropWithoutConfirm
                && info instanceof InfoGroup
                && infoGroup.getInfoCount((InfoGroup)info) > 0;

        if (askConfirmation) {
            OnDialogResultListener dialogListener = new OnDialogResultListener() {
                @Override
                public void onDialogPositive(Bundle bundle) {
                    // The drop completes as successful only when the user confirms; cancelling
                    // completes it with false.
                    mPresenter.finishDeleteDrop(dropListener, true);
                }

                @Override
                public void onDialogNegative() {
                    mPresenter.finishDeleteDrop(dropListener, false);
                }
            };

            mPresenter.showDeleteDialog(dialogListener);
        } else {
            mPresenter.finishDeleteDrop(dropListener, true);
        }
    }

    public void setFolderName(final InfoGroup infoGroup, String infoText,
            final OnFolderRenameListener listener) {
        OnDialogResultListener dialogListener = new OnDialogResultListener() {

            @Override
            public void onDialogPositive(Bundle bundle) {
                if (bundle != null) {
                    String newFolderName = bundle.getString(RESULT_FOLDER_NAME);
                    // The presenter relabels the folder before the listener is told the new name.
                    mPresenter.setFolderLabel(infoGroup, newFolderName);
                    listener.onFolderRenamed(newFolderName);
                } else {
                    listener.onFolderCanceled();
                }
            }

            @Override
            public void onDialogNegative() {
                listener.onFolderCanceled();
            }
        };

        mPresenter.showFolderDialog(dialogListener, R.string.home_folder_dialog_folder_name_txt,
                infoText);
    }

    /**
     * Informs the user by toast that there are no items that can be uninstalled.
     */
    public void onNoUninstallableItems() {
        mPresenter.showToast(R.string.home_no_uninstallable_apps_txt);
    }
}
