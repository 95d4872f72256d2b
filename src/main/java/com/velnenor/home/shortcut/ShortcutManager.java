/*
 * Turns shortcut requests into ShortcutItem objects and places them on the desktop.
 * installShortcut passes a bundle of broadcast extras straight to the builder and hands the item
 * to DesktopModel. launchCreateShortcutIntent starts an app's shortcut configuration activity and
 * registers an ActivityResultHandler under a new request code, so the result returns through the
 * same builder. createShortcutItemFromIntentExtras handles both intent-based shortcuts and
 * ID-based pinned shortcuts. Listener callbacks are posted to a Handler when one is given and
 * called directly otherwise, and mIntentHandler must be set from outside before anything can be
 * launched.
 */
package com.velnenor.home.shortcut;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.UserHandle;
import android.util.Log;

import com.sonyericsson.home.R;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.compat.LauncherActivityInfoCompat;
import com.velnenor.home.compat.LauncherAppsCompat;
import com.velnenor.home.data.CuiShortcutItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.storage.OnWriteCompletedCallback;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.PackageManagerUtils;

/**
 * Manager for handling shortcuts.
 */
public final class ShortcutManager {
    /**
     * Listener for handling shortcut intent launcher callback.
     */
    public interface OnShortcutCreatedListener {
        /**
         * Callback for a configured shortcut item.
         *
         * @param shortcutItem the shortcut created using the shortcut intent launcher.
         */
        void onShortcutCreated(ShortcutItem shortcutItem);

        /**
         * Callback for when the process of creating the shortcut failed.
         */
        void onShortcutFailed();
    }

    /**
     * Status of a shortcut.
     */
    public enum CreationStatus {
        /** Shortcut was successfully created and added to desktop. **/
        CREATED(R.string.home_shortcut_created_txt),
        /** Shortcut with same properties already exist on desktop. **/
        EXISTS(R.string.home_shortcut_already_exists_txt),
        /** Desktop is full, could not create new cell for shortcut placement. **/
        NO_SPACE(R.string.home_error_desktop_full_txt),
        /** Shortcut creation failed with an undefined error.*/
        UNDEFINED_ERROR(0);

        final int mMessageResourceId;
        /**
         * Enum constants are single shared instances, so the label written by installShortcut
         * stays on that constant until the next install overwrites it.
         */
        String mShortcutLabel;

        private CreationStatus(int messageId) {
            mMessageResourceId = messageId;
            mShortcutLabel = "";
        }

        /**
         * @return the message to show, with the shortcut's label where it has a place for it;
         *         null when the status has no message
         */
        public String getMessage(Context context) {
            // Zero is the id given only to UNDEFINED_ERROR, so that status yields null instead of
            // a resource lookup.
            return mMessageResourceId == 0 ? null
                    : context.getString(mMessageResourceId, mShortcutLabel);
        }
    }

    /** Context. */
    final Context mContext;
    /**
     * Used for the shortcut host permission check, the installed-package check and the pinning of
     * ID-based shortcuts.
     */
    private final PackageHandler mPackageHandler;
    /** Handles callback for activity results launched by using intents. */
    public IntentHandler mIntentHandler;

    /**
     * Creates a new shortcut handler for handling shortcuts.
     *
     * @param context the context to use.
     * @param packageHandler package handler.
     */
    public ShortcutManager(Context context, PackageHandler packageHandler) {
        mContext = context;
        mPackageHandler = packageHandler;
    }

    /**
     * Installs an application shortcut from an intent.
     *
     * @param params the parameters for creating a shortcut item.
     * @param model the desktop model to add the shortcut to.
     * @param listener shortcut event listener.
     * @return the shortcut creation status.
     */
    public final CreationStatus installShortcut(Bundle params, DesktopModel model, OnWriteCompletedCallback listener) {
        // sourcePackage is null here, so the builder's permission check runs without a caller
        // package.
        ShortcutItem shortcutItem = createShortcutItemFromIntentExtras(params, null);
        CreationStatus status;
        if (shortcutItem != null) {
            // A missing "duplicate" extra defaults to true, so the desktop model is told
            // duplicates are allowed unless the sender set false.
            boolean allowDuplicate = params.getBoolean("duplicate", true);
            status = model.addShortcutToDesktop(shortcutItem, allowDuplicate, listener);
            // The label is stored on the returned constant so that getMessage can format it into
            // the message text.
            status.mShortcutLabel = shortcutItem.mLabel;
        } else {
            // A null item covers these cases: no shortcut intent, a failed permission check, an
            // uninstalled package or a pin that was not made.
            status = CreationStatus.UNDEFINED_ERROR;
        }
        return status;
    }

    /**
     * Launches the shortcut intent, which will launch the shortcut picker activity.
     *
     * @param configurationData configured shortcut item.
     * @param listener the callback listener for the shortcut.
     * @param handler the handler to use when running the callback.
     */
    public final void launchCreateShortcutIntent(CuiShortcutItem configurationData, final OnShortcutCreatedListener listener, Handler handler) {
        // While mIntentHandler is null, nothing is launched and neither listener callback is ever
        // called; only an error is logged.
        if (mIntentHandler != null) {
            LauncherActivityInfoCompat launcherActivityInfoCompat = null;
            if (configurationData.mConfigurationAppInfo != null) {
                launcherActivityInfoCompat = configurationData.mConfigurationAppInfo.getLauncherActivityCompat();
            }
            // On Oreo or higher with launcher activity info, the system's config activity is
            // reached through an IntentSender. Otherwise a classic ACTION_CREATE_SHORTCUT intent
            // is aimed at the configured package and class.
            if (CompatUtils.hasOreoOrHigher() && launcherActivityInfoCompat != null) {
                // Without shortcut host permission the request is dropped after logging, and the
                // listener gets neither callback.
                if (mPackageHandler.hasShortcutHostPermission()) {
                    LauncherAppsCompat launcherApps = LauncherAppsCompat.getInstance(mContext);
                    IntentSender intentSender = launcherApps.getShortcutConfigActivityIntent(launcherActivityInfoCompat);
                    int requestCode = mIntentHandler.generateUniqueRequestCode();
                    ActivityResultHandler resultHandler = new ActivityResultHandler(listener, handler, configurationData.mPackageName);
                    // The result listener is registered under the request code before the launch,
                    // so it is in place when the result arrives.
                    mIntentHandler.addActivityResultListener(requestCode, resultHandler);
                    mIntentHandler.startIntentSenderForResult(intentSender, requestCode);
                } else {
                    Log.e("ShortcutManager", "Launching shortcut intent failed, ShortcutHostPermission not granted");
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
                String packageName = configurationData.mPackageName;
                intent.setClassName(packageName, configurationData.mClassName);
                int requestCode = mIntentHandler.generateUniqueRequestCode();
                // The handler keeps the package name. It stamps the name onto the returned extras
                // and passes it to the permission check.
                ActivityResultHandler resultHandler = new ActivityResultHandler(listener, handler, packageName);
                mIntentHandler.addActivityResultListener(requestCode, resultHandler);
                mIntentHandler.launchActivityForResult(intent, requestCode, "");
            }
        } else {
            Log.e("ShortcutManager", "Launching shortcut intent failed");
        }
    }

    @SuppressLint("InlinedApi")
    final ShortcutItem createShortcutItemFromIntentExtras(Bundle intentExtras, String sourcePackage) {
        ShortcutItem item = null;
        // Two shapes are accepted: a shortcut intent with optional icon data, or a shortcut ID
        // with a package and user for a pinned shortcut. The intent form is checked first.
        Intent shortcutIntent = intentExtras.getParcelable(Intent.EXTRA_SHORTCUT_INTENT);
        String shortcutId = intentExtras.getString("ShortcutReceiver.SHORTCUT_ID");
        // If an intent is present but fails the permission check, the ID branch is still tried
        // when an ID is present.
        if (shortcutIntent != null && PackageManagerUtils.hasPermissionForActivity(mContext, shortcutIntent, sourcePackage)) {
            Bitmap icon = null;
            Parcelable iconParcelable = intentExtras.getParcelable(Intent.EXTRA_SHORTCUT_ICON);
            // The instanceof check also rejects null, so an icon extra of the wrong type is
            // ignored instead of raising a ClassCastException.
            if (iconParcelable != null && iconParcelable instanceof Bitmap) {
                icon = (Bitmap) iconParcelable;
            }

            Bitmap shortcutIcon = null;
            if (icon != null) {
                // The raw bitmap is passed through ShortcutUtils.createShortcutIcon before it is
                // stored on the item.
                shortcutIcon = ShortcutUtils.createShortcutIcon(mContext, icon);
            }

            String label = intentExtras.getString(Intent.EXTRA_SHORTCUT_NAME);

            Intent.ShortcutIconResource iconResource = null;
            Parcelable iconResourceParcelable = intentExtras.getParcelable(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            if (iconResourceParcelable != null && iconResourceParcelable instanceof Intent.ShortcutIconResource) {
                iconResource = (Intent.ShortcutIconResource) iconResourceParcelable;
            }

            // The icon resource's package wins. EXTRA_PACKAGE_NAME is the fallback, and the result
            // handler fills that extra with the source package.
            String iconPackageName = null;
            if (iconResource != null) {
                iconPackageName = iconResource.packageName;
            } else {
                iconPackageName = intentExtras.getString(Intent.EXTRA_PACKAGE_NAME);
            }

            String iconResourceName = null;
            if (iconResource != null) {
                iconResourceName = iconResource.resourceName;
            }

            item = new ShortcutItem(iconPackageName, label, shortcutIntent);
            item.setShortcutData(shortcutIcon, iconPackageName, iconResourceName);
        } else if (shortcutId != null && CompatUtils.hasNougatMR1OrHigher()) {
            String packageName = intentExtras.getString(Intent.EXTRA_PACKAGE_NAME);
            if (mPackageHandler.isPackageInstalled(packageName)) {
                UserHandle user = intentExtras.getParcelable(Intent.EXTRA_USER);
                // An item is created only when the package handler reports that the pin was added;
                // otherwise null is returned.
                boolean isPinned = mPackageHandler.addPinnedShortcut(shortcutId, packageName, user);
                if (isPinned) {
                    item = new ShortcutItem(packageName, shortcutId, user);
                }
            } else {
                Log.w("ShortcutManager", "The package " + packageName + " is not installed.");
            }
        }
        return item;
    }

    /**
     * Carries one launch's listener, optional Handler and configuration package until the activity
     * result arrives, then feeds that result to the builder.
     */
    private final class ActivityResultHandler
            implements com.velnenor.home.ActivityResultHandler.ActivityResultListener {
        private final OnShortcutCreatedListener mListener;
        private final Handler mHandler;
        private final String mSourcePackage;

        ActivityResultHandler(OnShortcutCreatedListener listener, Handler handler, String packageName) {
            mListener = listener;
            mHandler = handler;
            mSourcePackage = packageName;
        }

        @SuppressLint("NewApi")
        @Override
        public final void onActivityResult(int requestCode, int resultCode, Intent data) {
            Bundle intentExtras = null;
            if (data != null) {
                intentExtras = data.getExtras();
            }

            Intent shortcutIntent = null;
            if (intentExtras != null) {
                shortcutIntent = intentExtras.getParcelable(Intent.EXTRA_SHORTCUT_INTENT);
            }
            // By operator precedence this fails when the result is not OK, when there are no
            // extras, or when a shortcut intent is present but verifyIntentExtras rejects the
            // data. A missing shortcut intent alone is not a failure here.
            if (resultCode != Activity.RESULT_OK || intentExtras == null ||
                    shortcutIntent != null &&
                    !ShortcutUtils.verifyIntentExtras(data)) {
                notifyShortcutFailed(mHandler, mListener);
                return;
            }

            // On Oreo or higher, a result with no shortcut intent is read as a pin item request.
            boolean isPreOAdding = CompatUtils.hasOreoOrHigher() && shortcutIntent == null;

            if (isPreOAdding) {
                // Shortcuts added using the Oreo API arrive as a pin item request
                LauncherAppsCompat launcherApps = LauncherAppsCompat.getInstance(mContext);
                LauncherApps.PinItemRequest pinItem = launcherApps.getPinItemRequest(data);
                // Without a pin request the original extras go on unchanged. If they hold no
                // shortcut intent or ID, the builder returns null and failure is reported.
                if (pinItem != null) {
                    ShortcutInfo shortcutInfo = pinItem.getShortcutInfo();
                    intentExtras = new Bundle();
                    intentExtras.putBoolean("duplicate", true);
                    intentExtras.putString("ShortcutReceiver.SHORTCUT_ID", shortcutInfo.getId());
                    intentExtras.putString(Intent.EXTRA_PACKAGE_NAME, shortcutInfo.getPackage());
                    intentExtras.putParcelable(Intent.EXTRA_USER, shortcutInfo.getUserHandle());
                    // The ID, package and user are copied into the fresh bundle before accept is
                    // called, and the builder then pins the shortcut from that bundle.
                    pinItem.accept();
                }
            } else if (mSourcePackage != null) {
                // Old shortcut intents get the package name of the activity that created them.
                intentExtras.putString(Intent.EXTRA_PACKAGE_NAME, mSourcePackage);
            }

            // mSourcePackage also serves as the caller package for the permission check on
            // intent-based shortcuts.
            ShortcutItem shortcutItem = createShortcutItemFromIntentExtras(intentExtras, mSourcePackage);
            if (shortcutItem != null) {
                // Posting moves the callback onto the Handler's thread. Without a Handler, the
                // listener runs on the thread that delivered the result.
                if (mHandler != null) {
                    mHandler.post(() -> mListener.onShortcutCreated(shortcutItem));
                } else {
                    mListener.onShortcutCreated(shortcutItem);
                }
            } else {
                notifyShortcutFailed(mHandler, mListener);
            }
        }
    }

    /**
     * Uses the same dispatch rule as the success path: the callback is posted when a Handler is
     * given and called directly otherwise.
     */
    static void notifyShortcutFailed(Handler handler, OnShortcutCreatedListener listener) {
        if (handler != null) {
            handler.post(listener::onShortcutFailed);
        } else {
            listener.onShortcutFailed();
        }
    }
}
