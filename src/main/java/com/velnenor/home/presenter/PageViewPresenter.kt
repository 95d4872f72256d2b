package com.velnenor.home.presenter

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.UserHandle
import android.support.v4.content.ContextCompat
import android.util.ArrayMap
import android.util.Log
import android.widget.Toast

import com.sonyericsson.home.R
import com.velnenor.flix.components.Scene
import com.velnenor.grid.Grid
import com.velnenor.home.DialogActionResultHandler
import com.velnenor.home.DialogFactory
import com.velnenor.home.DialogFactory.Action
import com.velnenor.home.DialogHandler
import com.velnenor.home.DisableApplicationDialogFragment
import com.velnenor.home.ExternalStoragePreferenceManager
import com.velnenor.home.FragmentHandler
import com.velnenor.home.GoogleNowPage
import com.velnenor.home.IntentHandler
import com.velnenor.home.UninstallApplicationDialogFragment
import com.velnenor.home.data.ActivityItem
import com.velnenor.home.data.InternalFunctionItem
import com.velnenor.home.data.Item
import com.velnenor.home.data.ShortcutItem
import com.velnenor.home.desktop.AddItemListener
import com.velnenor.home.folder.FolderOpener
import com.velnenor.home.model.Model
import com.velnenor.home.model.OnPackageChangeListener
import com.velnenor.home.model.PackageHandler
import com.velnenor.home.model.ShortcutKey
import com.velnenor.home.presenter.view.FolderItemView
import com.velnenor.home.settings.UserSettings
import com.velnenor.home.shortcut.AppContextMenuManager
import com.velnenor.home.shortcut.ShortcutUtils
import com.velnenor.home.statistics.GaTracking
import com.velnenor.home.statistics.StatisticsManager
import com.velnenor.home.ui.pageview.PageItemView
import com.velnenor.home.ui.pageview.PageViewGroup
import com.velnenor.home.util.PackageManagerUtils

import java.util.ArrayList

/**
 * Abstract class handling the basic logic for all pages displaying items in a grid.
 */
abstract class PageViewPresenter protected constructor(
        @JvmField protected val mScene: Scene,
        @JvmField protected val mModel: Model, @JvmField protected val mIntentHandler: IntentHandler,
        private val mDialogHandler: DialogHandler, @JvmField val mFragmentHandler: FragmentHandler,
        @JvmField protected val mPackageHandler: PackageHandler, @JvmField protected val mStatisticsManager: StatisticsManager,
        /** The user's settings.  */
        @JvmField val mUserSettings: UserSettings,
        /** The app context menu manager.  */
        @JvmField val mAppContextMenuManager: AppContextMenuManager) : DialogActionResultHandler.DialogActionListener {

    /** The Android context.  */
    @JvmField val mContext: Context = mScene.context

    lateinit var mFolderOpener: FolderOpener
    /** The open folder listener.  */
    @JvmField protected var mOpenFolderListener: FolderOpener.OpenFolderListener? = null
    @JvmField var mPageViewGroup: PageViewGroup? = null
    /** Handler used when the component is used on the main thread.  */
    @JvmField protected val mMainThreadHandler = Handler(Looper.getMainLooper())
    @JvmField var mAddItemListener: AddItemListener? = null
    /** The view that is currently pressed.  */
    private var mClickedView: PageItemView? = null
    internal var mListenerRegisteredForDisableUpdatedSystemApp = false
    internal var mOnPackageChangeListenerForDisableUpdatedSystemApp: OnPackageChangeListener? = null
    internal var mOngoingDisableUpdatedSystemApp: ArrayMap<String, String>? = null
    internal var mRemoveListenerRunnableForDisableUpdatedSystemApp: Runnable? = null
    @JvmField var mTrackUninstallCount: Int = 0

    /**
     * Called when host activity is resumed.
     */
    open fun onResume() {
        clearViewPressedState()
    }

    /**
     * Called when host activity stopped.
     */
    open fun onStop() {
        clearViewPressedState()
    }

    /**
     * Called when presenter is destroyed.
     */
    open fun onDestroy() {
        // Listeners are dropped on destroy and are not notified after that.
        mAppTrayButtonClickListeners.clear()
    }

    /**
     * Handles click on item view in normal mode.
     * @param view The view that was clicked.
     */
    protected fun handleItemViewClickInNormalMode(view: PageItemView, item: Item): Boolean {
        var handled = false

        // Only the "apptray" function is handled. Every registered listener is notified. Other
        // function types return false.
        if (item is InternalFunctionItem) {
            if ("apptray" == item.mType) {
                for (listener in mAppTrayButtonClickListeners) {
                    listener.onAppTrayButtonClicked()
                }
                handled = true
            }
        } else if (view is FolderItemView) {
            val folderItem = view
            val openMode = FolderOpener.getOpenFolderNormalMode(
                    mModel.pageViewName)
            // Opening a folder leaves handled false.
            mFolderOpener.addOpenFolderListener(mOpenFolderListener)
            mFolderOpener.open(folderItem, openMode, openFolderGrid,
                    mModel.pageViewName, mAddItemListener)
        } else {
            handled = view.doHandleClick(mContext)

            if (handled) {
                // The view is kept so that its pressed state can be cleared on resume or stop.
                mClickedView = view
                mStatisticsManager.incrementStartCount(item)
                val startCount = incrementTrackSessionAppStartCount()
                val trackingRate = GaTracking.getSampleRateAppStart()
                // Sampled tracking: an event is sent on starts 1, rate+1, 2·rate+1 and so on. The
                // first event carries 1, and later ones carry the rate, so each stands for that
                // many launches. With a rate of 10, events go out at counts 1, 11 and 21 with
                // values 1, 10 and 10.
                if (startCount % trackingRate == 1L) {
                    val value = if (startCount <= 1) 1L else trackingRate
                    GaTracking.sendEvent(
                            GaTracking.getTrackingCategory(mModel.pageViewName),
                            "AppLaunched",
                            GaTracking.getTrackingName(item), value)
                }
            }
        }
        return handled
    }

    /**
     * Triggers an uninstall of an item. This normally opens a dialog that prompts the user if
     * they really want to uninstall the package. In some cases the intent or the dialog is
     * opened rather.
     * @param item The item to uninstall.
     */
    fun handleUninstall(item: Item) {
        // A shortcut is mapped to its launcher activity. Any other item type cannot be uninstalled
        // and is ignored.
        val activityItem: ActivityItem? = if (item is ActivityItem) {
            item
        } else if (item is ShortcutItem) {
            ShortcutUtils.createLauncherActivityFromShortcutItem(item)
        } else {
            null
        }
        if (activityItem == null) {
            return
        }
        // The stub-permission check comes first and overrides every other path. Such apps are only
        // offered removal of updates.
        if (PackageManagerUtils.hasKddiAppStubPermission(activityItem.mPackageName,
                        mContext)) {
            showCustomDeleteDialog(activityItem,
                    Action.UNINSTALL_APP_UPDATES)
            return
        }

        // Unloadable apps are checked before uninstallable ones and only get a dialog that drops
        // them from the model.
        if (mPackageHandler.isActivityUnloadable(activityItem)) {
            val itemLabel = createAppLabel(activityItem)
            val action = Action.DELETE_UNLOADABLE_APP
            val f = DeleteUnloadableAppDialogFragment.newInstance(
                    action.mDialogActionCode, itemLabel,
                    activityItem.mPackageName, activityItem.mUser)
            mDialogHandler.addDialogActionListener(action.mDialogActionCode,
                    this)
            DialogFactory.showDialog(action.mDialogTag, f)
            return
        }

        if (mPackageHandler.isActivityUninstallable(activityItem)) {
            // The custom dialog is used only below API 24, with DELETE_PACKAGES granted, and for
            // an app that is on internal storage, not a work item, not an active device admin and
            // not a profile or device owner. Any other case falls through to the system uninstall
            // screen.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N &&
                    ContextCompat.checkSelfPermission(mContext, Manifest.permission.DELETE_PACKAGES) == PackageManager.PERMISSION_GRANTED &&
                    !ExternalStoragePreferenceManager.getInstance(mContext)
                            .isOnExternalStorage(activityItem.mPackageName)
                    && !mPackageHandler.isWorkActivityItem(activityItem)
                    && !mPackageHandler
                            .isActivatedDeviceManagerApp(activityItem)
                    && !mPackageHandler.isProfileOrDeviceOwner(activityItem
                    .mPackageName)) {
                showCustomDeleteDialog(activityItem, Action.UNINSTALL_APP)
                return
            }

            // The class name becomes the URI fragment, and the package name is the scheme-specific
            // part.
            val packageUri = Uri.fromParts("package",
                    activityItem.mPackageName, activityItem.mClassName)
            val uninstallIntent = Intent(Intent.ACTION_UNINSTALL_PACKAGE,
                    packageUri)
            uninstallIntent.putExtra(Intent.EXTRA_USER,
                    activityItem.mUser)
            uninstallIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true)
            uninstallIntent.flags = Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            val requestCode = mIntentHandler.generateUniqueRequestCode()
            // The listener checks the request code again, and only RESULT_OK is tracked, so a
            // cancelled uninstall is not counted.
            mIntentHandler.addActivityResultListener(requestCode) { resultRequestCode, resultCode, _ ->
                if (resultRequestCode == requestCode && resultCode == Activity.RESULT_OK) {
                    trackUninstallEvent(activityItem.mPackageName,
                            activityItem.mClassName, activityItem.mUser)
                }
            }
            mIntentHandler.launchActivityForResult(uninstallIntent,
                    requestCode, "")
            return
        }

        // Disabling is the last fallback. If no check matches, the call does nothing.
        if (mPackageHandler.isActivityDisableable(activityItem)) {
            val resolveInfo = mPackageHandler
                    .getActivityResolveInfo(activityItem)
            // Updated system apps get the combined action, which first removes the updates and
            // then disables the app.
            if (resolveInfo.isUpdatedSystemApp) {
                showDisableDialog(activityItem,
                        Action.DISABLE_AND_UNINSTALL_UPDATED_APP)
            } else {
                showDisableDialog(activityItem, Action.DISABLE_APP)
            }
        }
    }

    /**
     * Shows a custom uninstall dialog
     *
     * @param item The activity item to uninstall.
     * @param action Uninstall or uninstall updates action
     */
    private fun showCustomDeleteDialog(item: ActivityItem,
                                       action: Action) {
        val itemLabel = createAppLabel(item)
        val f = UninstallApplicationDialogFragment
                .newInstance(action.mDialogActionCode,
                        itemLabel,
                        item.mPackageName, item.mClassName)
        mDialogHandler.addDialogActionListener(
                action.mDialogActionCode, this)
        DialogFactory.showDialog(action.mDialogTag, f)
    }

    /**
     * Shows a dialog where the user can decide if the application should
     * really be disabled.
     *
     * @param item The activity item to disable.
     * @param action
     * Disable or Disable/Uninstall updated system app action
     */
    private fun showDisableDialog(item: ActivityItem, action: Action) {
        val itemLabel = createAppLabel(item)
        val f = DisableApplicationDialogFragment
                .newInstance(action.mDialogActionCode,
                        itemLabel, item.mPackageName,
                        item.mClassName)
        mDialogHandler.addDialogActionListener(
                action.mDialogActionCode, this)
        DialogFactory.showDialog(action.mDialogTag, f)
    }

    /**
     * Disables an application
     *
     * @param packageName the package to disable
     * @param itemLabel the name used when tracking the event
     * @param trackEvent if true track the event
     */
    internal fun disableDisableApp(packageName: String,
                                   itemLabel: String, trackEvent: Boolean) {
        // The package manager throws IllegalArgumentException for an unknown package. The failure
        // is logged and nothing is tracked.
        try {
            mContext.packageManager.setApplicationEnabledSetting(packageName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0)
            if (trackEvent) {
                // The label is passed in the class-name position, so the tracking name becomes
                // package/label.
                trackUninstallEvent(packageName, itemLabel, mPackageHandler.mMainUser)
            }
        } catch (e: IllegalArgumentException) {
            Log.w("PageViewPresenter", "Disable app failed", e)
        }

    }

    /**
     * Dispatches on the dialog's action code. Each dialog puts the package under
     * "applicationPackageName" and the label under "appName".
     */
    final override fun onDialogActionPerformed(actionCode: Int, data: Bundle) {
        if (actionCode == Action.UNINSTALL_APP.mDialogActionCode) {
            val packageName = data.getString(
                    "applicationPackageName")!!
            val appName = data.getString(
                    "appName")!!
            // Uses request code 0 and no flags, so every uninstall shares the same broadcast. The
            // event is tracked when the request is submitted, not when the installer reports a
            // result.
            val delIntent = PendingIntent.getBroadcast(mContext, 0, Intent(
                    "com.velnenor.uninstall.action"),
                    0)
            if (null != delIntent) {
                val statusReceiver = delIntent.intentSender
                mContext.packageManager.packageInstaller.uninstall(
                        packageName, statusReceiver)
                trackUninstallEvent(packageName, appName,
                        mPackageHandler.mMainUser)
            }
        } else if (actionCode == Action.DISABLE_APP.mDialogActionCode) {
            val packageName = data.getString(
                    "applicationPackageName")!!
            val appName = data.getString(
                    "appName")!!
            disableDisableApp(packageName, appName, true)
        } else if (actionCode == Action.DISABLE_AND_UNINSTALL_UPDATED_APP.mDialogActionCode) {
            val packageName = data.getString(
                    "applicationPackageName")
            val appName = data.getString(
                    "appName")
            val packageUri = Uri.fromParts("package",
                    packageName, appName)
            val uninstallIntent = Intent(Intent.ACTION_UNINSTALL_PACKAGE,
                    packageUri)
            uninstallIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            // The listener and timeout runnable are built once and then reused by later requests.
            // Both are recreated if either one is missing.
            if (mOnPackageChangeListenerForDisableUpdatedSystemApp == null
                    || mRemoveListenerRunnableForDisableUpdatedSystemApp == null) {
                mListenerRegisteredForDisableUpdatedSystemApp = false
                mOnPackageChangeListenerForDisableUpdatedSystemApp = object : OnPackageChangeListener {
                    override fun onShortcutsDeleted(shortcuts: ArrayList<ShortcutKey>) {}

                    override fun onPackageRemoved(packageName: String, user: UserHandle) {}

                    override fun onPackagesUnsuspended(packageNames: Array<String>, user: UserHandle) {}

                    override fun onPackagesUnavailable(packages: Array<String>, user: UserHandle) {}

                    override fun onPackagesAvailable(packages: Array<String>, user: UserHandle) {}

                    override fun onPackagesSuspended(packageNames: Array<String>, user: UserHandle) {}

                    override fun onWidgetsAdded(packageName: String, user: UserHandle) {}

                    override fun onPackageChanged(packageName: String, user: UserHandle) {
                        // Acts only for the main user, for a package still pending, and only once
                        // the package is no longer an updated system app, which means its updates
                        // are gone.
                        if (mPackageHandler.mMainUser.equals(user)
                                && mOngoingDisableUpdatedSystemApp!!.containsKey(packageName)
                                && !mPackageHandler.isUpdatedSystemApp(packageName)) {
                            val itemLabel = mOngoingDisableUpdatedSystemApp!!
                                    .remove(packageName)!!
                            // The package is disabled and tracked at once, then disabled again 2
                            // seconds later without tracking, so the uninstall is counted once.
                            disableDisableApp(packageName, itemLabel, true)
                            mMainThreadHandler.postDelayed(
                                    Runnable { disableDisableApp(packageName, itemLabel, false) }, 2000)
                            // When the last pending package is handled, the listener is
                            // unregistered and the pending timeout is cancelled.
                            if (mOngoingDisableUpdatedSystemApp!!.isEmpty()
                                    && mListenerRegisteredForDisableUpdatedSystemApp) {
                                mListenerRegisteredForDisableUpdatedSystemApp = false
                                mMainThreadHandler
                                        .removeCallbacks(mRemoveListenerRunnableForDisableUpdatedSystemApp!!)
                                mPackageHandler
                                        .removeOnPackageChangeListener(mOnPackageChangeListenerForDisableUpdatedSystemApp)
                            }
                        }
                    }

                    override fun onPackageAdded(packageName: String, user: UserHandle) {
                    }
                }
                // Timeout: after 30 seconds the listener is dropped and every pending entry is
                // cleared. A package whose updates were not removed in time is never disabled.
                mRemoveListenerRunnableForDisableUpdatedSystemApp = Runnable {
                    if (mListenerRegisteredForDisableUpdatedSystemApp) {
                        mListenerRegisteredForDisableUpdatedSystemApp = false
                        mPackageHandler
                                .removeOnPackageChangeListener(mOnPackageChangeListenerForDisableUpdatedSystemApp)
                        mOngoingDisableUpdatedSystemApp!!.clear()
                    }
                }
            }
            if (mOngoingDisableUpdatedSystemApp == null) {
                mOngoingDisableUpdatedSystemApp = ArrayMap()
            }
            // Registers only once for any number of requests. If the listener is already
            // registered, the pending timeout is cancelled so that the post below restarts the
            // 30-second window for all pending packages.
            if (!mListenerRegisteredForDisableUpdatedSystemApp) {
                mPackageHandler
                        .addOnPackageChangeListener(
                                mOnPackageChangeListenerForDisableUpdatedSystemApp,
                                mMainThreadHandler)
                mListenerRegisteredForDisableUpdatedSystemApp = true
            } else {
                mMainThreadHandler
                        .removeCallbacks(mRemoveListenerRunnableForDisableUpdatedSystemApp!!)
            }
            // A repeated request for the same package replaces its stored label.
            mOngoingDisableUpdatedSystemApp!!.put(packageName, appName)
            mMainThreadHandler.postDelayed(
                    mRemoveListenerRunnableForDisableUpdatedSystemApp!!, 30000)
            // The uninstall screen is launched only after the listener is registered and the
            // package is recorded, so its change event is not missed.
            mIntentHandler.launchActivity(uninstallIntent)
        } else if (actionCode == Action.DELETE_UNLOADABLE_APP.mDialogActionCode) {
            val packageName = data.getString(
                    "applicationPackageName")
            // Only removes the package from the model and starts no uninstall. Nothing happens if
            // the package or user is missing.
            val user = data.getParcelable<UserHandle>("user")
            if (packageName != null && user != null) {
                mPackageHandler.packageRemoved(packageName, user)
            }

        } else if (actionCode == Action.UNINSTALL_APP_UPDATES.mDialogActionCode) {
            val packageName = data.getString(
                    "applicationPackageName")
            val appName = data.getString(
                    "appName")
            val packageUri = Uri.fromParts("package",
                    packageName, appName)
            val uninstallIntent = Intent(Intent.ACTION_UNINSTALL_PACKAGE,
                    packageUri)
            // Updates are removed through the system screen without a result listener, so nothing
            // is tracked here.
            mIntentHandler.launchActivity(uninstallIntent)
        }
    }

    /**
     * Creates an application label for display based on resource data
     *
     * @param item the item to create the label for
     * @return label of application
     */
    private fun createAppLabel(item: Item): String {
        // Falls back to the package name when the model has no resource for the item.
        var itemLabel: String? = null
        val resItem = mModel.getResource(item)
        if (resItem != null) {
            itemLabel = resItem.getLabel()
        } else {
            itemLabel = item.getPackageName()
        }
        return itemLabel
    }

    /**
     * Called when a package have been uninstalled for this activity item.
     * @param packageName the removed item.
     * @param className the removed item.
     * @param user the removed item.
     */
    private fun trackUninstallEvent(packageName: String, className: String,
                                    user: UserHandle) {
        // Counts every uninstall event sent, whether it comes from a confirmed result or a
        // submitted request.
        mTrackUninstallCount++
        val trackingCategory = GaTracking
                .getTrackingCategory(mModel.pageViewName)
        // The event value is the item's stored start count.
        val trackingName = packageName + "/" + className

        GaTracking.sendEvent(trackingCategory,
                "AppUninstalled",
                trackingName,
                StatisticsManager.getStartCount(packageName, className, user,
                        mStatisticsManager.statisticsItems).toLong())
    }

    /**
     * Returns the tracking category for this page.
     * @return The tracking category as a String.
     */
    val trackingCategory: String
        get() = GaTracking.getTrackingCategory(mModel.pageViewName)

    /**
     * Increments the app start count of the current tracking session.
     * @return The incremented value.
     */
    protected abstract fun incrementTrackSessionAppStartCount(): Int

    /**
     * Launches the specified activity (starts an application).
     * @param activityItem The activity item that should be started.
     * @param source The source bounds from which the application will be scaled.
     */
    protected fun launchApplication(activityItem: ActivityItem, source: Rect) {
        try {
            val opts = HomeAnimationUtils.makeLaunchAnimation(mScene, source)
            mPackageHandler.startMainActivity(activityItem, source, opts)
        } catch (e: Exception) {

            // Any launch failure is caught. The error message is posted to the main thread because
            // this may be called from another thread.
            val r = Runnable {
                val resItem = mModel.getResource(activityItem)
                val label = resItem?.label
                handleActivityNotFound(mContext,
                        activityItem.mPackageName, label)
            }

            mMainThreadHandler.post(r)
        }

    }

    /**
     * Returns the grid where folders open.
     * @return the grid where the folder opens.
     */
    abstract val openFolderGrid: Grid


    /**
     * @return true if the Google Now page is shown and the user is dragging
     * something from it.
     */
    protected fun isGoogleNowPageDragged(): Boolean {
        val gnp = GoogleNowPage.getInstance(mContext)
        return gnp.isDragged
    }

    /**
     * Listener for button tap on the app tray button.
     */
    interface AppTrayButtonClickListener {
        /**
         * this will be called when the app tray button is tapped.
         */
        fun onAppTrayButtonClicked()
    }

    /**
     * Registered app tray button click listeners.
     */
    private val mAppTrayButtonClickListeners = ArrayList<AppTrayButtonClickListener>()

    /**
     * Register a AppTrayButtonClickListener for when the app tray button on the desktop is tapped.
     * @param listener the AppTrayButtonClickListener to be added.
     */
    @Suppress("unused")
    fun addAppTrayButtonClickListener(listener: AppTrayButtonClickListener) {
        mAppTrayButtonClickListeners.add(listener)
    }

    /**
     * Removes a AppTrayButtonClickListener for when the app tray button on the desktop is tapped.
     * @param listener the AppTrayButtonClickListener to be removed.
     */
    fun removeAppTrayButtonClickListener(listener: AppTrayButtonClickListener) {
        mAppTrayButtonClickListeners.remove(listener)
    }

    /**
     * Clears the stored view reference.
     */
    private fun clearViewPressedState() {
        if (mClickedView != null) {
            mClickedView!!.setStayPressed(false)
            mClickedView = null
        }

    }

    companion object {

        /**
         * This shows error messages based on whether or not the application
         * is on external storage, or if it is some generic error.
         * @param context for resources.
         * @param packageName the name of the package.
         * @param label the label of the package.
         */
        @JvmStatic
        fun handleActivityNotFound(context: Context, packageName: String?, label: String?) {
            // A null package name always shows the generic toast. The dialog falls back to the
            // package name when there is no label.
            if (packageName != null && ExternalStoragePreferenceManager.getInstance(context)
                    .isOnExternalStorage(packageName)) {
                val msg = String.format(context.getString(
                        R.string.home_app_on_sd_card_dialog_title_txt),
                        label ?: packageName)
                DialogFactory.showDialog(Action.APP_ON_EXTERNAL_STORAGE.mDialogTag, OnExternalStorageDialog.newInstance(msg))
            } else {
                val errorMessage = R.string.home_error_activity_not_found_txt
                val t = Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT)
                t.show()
            }
        }
    }
}
