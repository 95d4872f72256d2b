/*
 * Builds the home screen and acts as the hub that wires the desktop, stage, app tray, folder,
 * trashcan, app-share and customization (CUI) controllers around one shared TransferView that
 * carries drag and drop between them. Each controller reports user actions through a listener
 * created here. Those listeners either call HomeActivityFlow (mActivityFlow), which launches
 * activities, adds items and asks for dialogs through the Presenter built in createActivityFlow,
 * or call local helpers that hide and show layers, the app tray button and the trashcan. State
 * shared across these paths includes mCurrentDialog, the last open folder and its layer, the
 * customization flags and a static worker Handler. On a configuration change,
 * onRetainNonConfigurationInstance packs the ResourceLoader, Statistics and layer models into
 * MyInstanceState, and onCreate hands them back to the new instance. onDestroy detaches every
 * listener and frees the loader only when nothing was retained.
 */
package com.sonyericsson.home;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.UiModeManager;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.advancedwidget.framework.AdvWidgetHost;
import com.sonyericsson.animation.BounceRenderer;
import com.sonyericsson.grid.GridLocation;
import com.sonyericsson.grid.GridSize;
import com.sonyericsson.home.badge.BadgeManager;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.AdvWidgetInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.data.ShortcutInfo;
import com.sonyericsson.home.data.ThemeInfo;
import com.sonyericsson.home.data.WidgetInfo;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.layer.InfoGroupManager;
import com.sonyericsson.home.layer.appshare.AppShareController;
import com.sonyericsson.home.layer.appshare.AppShareDialog;
import com.sonyericsson.home.layer.apptray.AppTrayController;
import com.sonyericsson.home.layer.apptray.SearchAdapterHelper;
import com.sonyericsson.home.layer.cui.CuiController;
import com.sonyericsson.home.layer.cui.CuiMenu;
import com.sonyericsson.home.layer.cui.StaticWallpaperInfo;
import com.sonyericsson.home.layer.desktop.DesktopController;
import com.sonyericsson.home.layer.desktop.DesktopRect;
import com.sonyericsson.home.layer.folder.FolderController;
import com.sonyericsson.home.layer.folder.FolderDialog;
import com.sonyericsson.home.layer.folder.FolderListener;
import com.sonyericsson.home.layer.stage.StageController;
import com.sonyericsson.home.layer.trashcan.TrashcanController;
import com.sonyericsson.home.networkname.NetworkNameManager;
import com.sonyericsson.home.networkname.NetworkNameView;
import com.sonyericsson.home.resourceload.PackageLoader;
import com.sonyericsson.home.resourceload.ResourceLoader;
import com.sonyericsson.home.statistics.Statistics;
import com.sonyericsson.home.statistics.TrackingUtil;
import com.sonyericsson.home.transfer.TransferTarget;
import com.sonyericsson.home.transfer.TransferView;
import com.sonyericsson.home.widget.AdvWidgetManager;
import com.sonyericsson.home.widget.HomeAppWidgetHost;
import com.sonyericsson.home.widget.WidgetManager;
import com.sonyericsson.paneview.PaneView;
import com.sonyericsson.storage.Storage;
import com.sonyericsson.util.AccessibilityHelper;
import com.sonyericsson.util.ApplicationSearchHelper;
import com.sonyericsson.util.LogUtil;
import com.sonyericsson.util.RectPool;
import com.sonyericsson.util.TransitionUtils;
import com.sonyericsson.view.BackgroundFadeSrcXferView;

import java.io.IOException;
import java.util.LinkedHashMap;

/**
 * The main activity, entry point and owner of the global state.
 */
public class HomeActivity extends Activity {

    /**
     * Computes the wallpaper size the home screen wants from the display's real pixel size and
     * applies it on the static worker thread, so the main thread never waits on WallpaperManager.
     * The caller passes the display, a context and whether the screen counts as extra large.
     */
    public static class WallPaperDimensionsSetter {
        public static void setWallpaperDimensions(final Display display, final Context context, final boolean largeScreen) {
            Runnable wpDimSetter = new Runnable() {
                @Override
                public void run() {
                    // Every value is computed inside the runnable, so the display size is read
                    // when the worker runs rather than when the task is posted.
                    WallpaperManager wpm = (WallpaperManager)context.getSystemService(Context.WALLPAPER_SERVICE);
                    Point displaySize = new Point();
                    display.getRealSize(displaySize);
                    // Taking the max and min of the two sides makes the result the same in
                    // portrait and landscape. For example, 720x1280 and 1280x720 both give maxDim
                    // 1280 and minDim 720.
                    int maxDim = Math.max(displaySize.x, displaySize.y);
                    int minDim = Math.min(displaySize.x, displaySize.y);
                    int width;
                    int height;
                    // Large screens get 1.5 times the long side as width. For a 1280x800 display
                    // that is 1920x1280. Other screens get twice the short side, so 720x1280 gives
                    // 1440x1280 and leaves room for the wallpaper to scroll across panes.
                    if (largeScreen) {
                        width = (int)((float)maxDim * 1.5f);
                        height = maxDim;
                    } else {
                        width = minDim * 2;
                        height = maxDim;
                    }

                    // From JELLY_BEAN on, the suggestion is passed on every time without further
                    // work. Older releases take the comparison path below, because a changed
                    // suggestion there can mean the stored bitmap has to be set again.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        wpm.suggestDesiredDimensions(width, height);
                    } else {
                        // If needed, resets the wallpaper to the correct size.
                        // This call is expensive if the wallpaper needs to be resized, so check for
                        // changes.
                        int currentWidth = wpm.getDesiredMinimumWidth();
                        int currentHeight = wpm.getDesiredMinimumHeight();
                        // Only a change from the size the manager already wants leads to a new
                        // suggestion and a possible bitmap re-set. Repeated launches with an
                        // unchanged display do nothing here.
                        if (width != currentWidth || height != currentHeight) {
                            wpm.suggestDesiredDimensions(width, height);
                            // The HOME_PREFERENCE_WALLPAPER_SET flag in HOME_PREFERENCES limits
                            // the expensive bitmap re-set to a single attempt. Once the flag is
                            // true, later size changes only call suggestDesiredDimensions.
                            SharedPreferences prefs = context.getSharedPreferences(
                                    HOME_PREFERENCES, Context.MODE_PRIVATE);
                            final boolean wallpaperHasBeenSet = prefs.getBoolean(
                                    HOME_PREFERENCE_WALLPAPER_SET, false);
                            if (!wallpaperHasBeenSet) {
                                try {
                                    // Reload the current wallpaper and set it again as a bitmap.
                                    Drawable wallPaperDrawable = wpm.peekDrawable();
                                    // Only a BitmapDrawable with a non-null bitmap is set again.
                                    // Any other drawable, or no drawable at all, is skipped, but
                                    // the finally block still marks the flag.
                                    if (wallPaperDrawable instanceof BitmapDrawable) {
                                        Bitmap wallpaperBitmap = ((BitmapDrawable)wallPaperDrawable).getBitmap();
                                        if (wallpaperBitmap != null) {
                                            wpm.setBitmap(wallpaperBitmap);
                                        }
                                    }
                                } catch (IOException e) {
                                    // A failed setBitmap is only reported. Because the flag is
                                    // written in finally, a failure is never retried.
                                    LogUtil.reportError(LOG_TAG, "WallpaperManager setBitmap failed", e);
                                } finally {
                                    // Runs whether or not the bitmap was set or threw, so the
                                    // one-time re-set cannot loop on later launches. apply writes
                                    // the preference asynchronously.
                                    final SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean(HOME_PREFERENCE_WALLPAPER_SET, true);
                                    editor.apply();
                                    // Drops the drawable that peekDrawable loaded into the
                                    // manager, so the wallpaper bitmap is not kept cached in this
                                    // process after the re-set.
                                    wpm.forgetLoadedWallpaper();
                                }
                            }
                        }
                    }
                }
            };
            // Posted to sWorker, which the static initializer binds to sWorkerThread's looper when
            // it is available.
            sWorker.post(wpDimSetter);
        }
    }

    /**
     * Shared by every HomeActivity instance in the process. It is started once in the static
     * initializer and never stopped.
     */
    private static final HandlerThread sWorkerThread = new HandlerThread("HomeActivity worker");
    private static final String LOG_TAG = "HomeActivity";

    /**
     * The cache callback from createStkResourceCacheListener compares changed infos against this
     * value and refreshes the controllers only when this entry changes.
     */
    static final ActivityInfo STK_ACTIVITY_INFO =
            new ActivityInfo("com.android.stk", "com.android.stk.StkLauncherActivity");
    /**
     * Intent action that onNewIntent sends to handleLocateInfoIntent. EXTRA_OPEN_FOLDER and
     * EXTRA_INFO_UNIQUE_ID carry its arguments.
     */
    public static final String ACTION_LOCATE_INFO =
            "com.velnenor.home.intent.action.LOCATE_INFO";
    public static final String EXTRA_OPEN_FOLDER =
            "com.sonyericsson.home.intent.extra.OPEN_FOLDER";
    public static final String EXTRA_INFO_UNIQUE_ID =
            "com.sonyericsson.home.intent.extra.INFO_UNIQUE_ID";
    /**
     * This package and "com.android.stk" are reported as changed to PackageLoader whenever the
     * mobile country or network code changes in onConfigurationChanged.
     */
    private static final String GMAIL_PACKAGE = "com.google.android.gm";

    private static final boolean DEBUG = false;

    /** Hard coded widget host ID, usually allocated via AppWidgetHost.allocateAppWidgetHostId(). */
    public static final int APPWIDGET_HOST_ID = 171808569;

    // TODO: This should be a string resource.
    /** Custom intent action used to get notified when customization is done. */
    private static final String ACTION_CUSTOMIZATION_DONE =
        "com.sonyericsson.home.CUSTOMIZATION_DONE";

    /** SharedPreferences for Home. */
    private static final String HOME_PREFERENCES = "home_preferences";
    /** SharedPreferences for Home activity. */
    private static final String HOME_ACTIVITY_PREFERENCES = "home_activity_preferences";
    /** SharedPreference key for "wallpaper set" flag. */
    private static final String HOME_PREFERENCE_WALLPAPER_SET = "preference_wallpaper_set";
    /** SharedPreference key for customization status, i.e. whether or not it has been completed. */
    private static final String PREFERENCE_CUSTOMIZATION_DONE = "preference_customization_done";

    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult. The values only
     * need to differ from one another.
     */
    private static final int REQUEST_CREATE_SHORTCUT = 2;
    private static final int REQUEST_WIDGET_CONFIGURE = 3;
    private static final int REQUEST_PICK_WIDGET_DIALOG = 5;
    /**
     * Key code that dispatchKeyEvent intercepts and decodes from the scan code instead of passing
     * it to the normal key handling.
     */
    private static final int AIR_TOUCH_KEY_CODE = 2048;

    /**
     * Ids for the managed dialogs created in onCreateDialog. They form a separate namespace from
     * the request codes, so sharing the value 5 with REQUEST_PICK_WIDGET_DIALOG does not clash.
     */
    private static final int DIALOG_FBI_APP_SHARE = 5;
    private static final int DIALOG_DESKTOP_DELETE_PANE = 6;

    /**
     * Layer ids passed to HomeActivityFlow and kept in mLastOpenFolderLayer. openFolder accepts
     * only DESKTOP, STAGE and APPTRAY, and the edit and share folder modes accept only APPTRAY.
     */
    public static final int LAYER_DESKTOP = 0;
    public static final int LAYER_STAGE = 1;
    public static final int LAYER_FOLDER = 2;
    public static final int LAYER_APPTRAY = 3;
    public static final int LAYER_CUI = 4;

    /**
     * State retained from the previous instance across a configuration change.
     */
    private MyInstanceState mLastState;

    /**
     * The single dialog this activity tracks. A new dialog overwrites it, dismiss listeners clear
     * it only if it still points at their own dialog, and onNewIntent, onDestroy and closing the
     * app tray dismiss or cancel it.
     */
    private Dialog mCurrentDialog;

    /**
     * Set once the app tray, desktop and stage have each reported onCustomizationDone, or copied
     * from the retained state. It never goes back to false within an instance.
     */
    private boolean mCustomizationDone = false;
    private boolean mDesktopCustomized = false;
    private boolean mStageCustomized = false;
    private boolean mApptrayCustomized = false;
    /**
     * True only from the end of onCreate until onDestroy. prepareWidget and the delete dialog's
     * dismiss path check it so they do not act on a destroyed activity.
     */
    private boolean mAlive;
    /**
     * Mirrors the pause state. restartAppTrayButtonAnim reads it so the nudge animation is not
     * scheduled while paused.
     */
    private boolean mOnPause;

    private AppTrayController mAppTrayController;
    private AppShareController mAppShareController;
    private TrashcanController mTrashcanController;
    private StageController mStageController;
    private FolderController mFolderController;
    private CuiController mCuiController;
    private Statistics mStatistics;
    private WidgetManager mWidgetManager;
    private AdvWidgetManager mAdvWidgetManager;
    private ResourceLoader mResourceLoader;
    private InfoGroupManager mInfoGroupManager;
    private PackageLoader mPackageLoader;
    private BadgeManager mBadgeManager;
    private NetworkNameManager mNetworkNameManager;
    private AdapterHelper mAdapterHelper;
    private AccessibilityHelper mAccessibilityHelper;
    private TransferView mTransferView;
    private BackgroundFadeSrcXferView mFadeView;
    private ViewGroup mFullScreenEffectPlaceholder;
    /**
     * The button that opens the app tray. It is hidden while the trashcan or CUI is showing and
     * carries the repeating nudge animation.
     */
    private View mAppTrayButton;

    /**
     * Assigned only when the stage reports that it has finished loading, which is also when the
     * stage layer is made visible.
     */
    private View mStageView;

    // Application flow model.
    private HomeActivityFlow mActivityFlow;

    /**
     * Temporary save of the last used folder name.
     * If a user starts to add a name for a folder and rotates the screen, we want to present
     * this name in the newly started activity.
     */
    protected String mSavedFolderText;

    // If the activity is (re-)created when a folder is open, store the
    // folder for reopening it.
    private int mLastOpenFolderLayer;
    /**
     * Folder to reopen once a layer reports onLayoutDone after recreation. It is copied from the
     * retained state, and mLastOpenFolderLayer picks the layer whose callback reopens it.
     */
    private InfoGroup mLastOpenFolder;
    /**
     * When true, the reopened folder is also put back into title-editing mode.
     */
    private boolean mRenamingFolder;
    // Whether the folder delete confirmation dialog should be dismissed on resume.
    private boolean mDismissDeleteDialogOnResume;

    /**
     * The hide animation gets a DecelerateInterpolator in onCreate after it is loaded.
     */
    protected Animation mSwitchButtonHideAnim;

    /**
     * Captured once in onCreate from the current configuration. This class does not update it
     * later.
     */
    protected boolean mOrientationLandscape;
    /**
     * Screen size in pixels used by overrideTransition to compute the scale-up transition relative
     * to the tapped rect.
     */
    private DisplayMetrics mDisplayMetrics;
    /**
     * True only when a hardware keyboard was exposed at creation. In that case onKeyDown sends
     * printing keys to the desktop's smart slider view.
     */
    private boolean mSmartSliderEnabled;

    private Animation mSwitchButtonShowAnim;

    /**
     * The {@link View} with focus previous to folder opening. Implicitly
     * assumes that folder is opened from AppTray or Desktop layer only.
     * The member is used for focus restoration once the folder is closed.
     * NULL value means nothing to restore once the folder is closed.
     */
    private View mHistoryFocus;

    /**
     * Loaded lazily by restartAppTrayButtonAnim. While it is null, removeAppTrayButtonAnim does
     * nothing.
     */
    private Animation mApptrayButtonAnim;
    /**
     * The nudge keeps repeating every 2150 ms only while the app tray start counter is below 3. At
     * 3 opens or more, restartAppTrayButtonAnim no longer schedules it.
     */
    private static final int APPTRAY_BUTTON_ANIMATION_LIMIT = 3;
    private static final int UPDATE_APPTRAY_BUTTON_ANIMATION_INTERVAL = 2150;

    /**
     * Last seen mobile country and network codes. onConfigurationChanged compares against them to
     * detect a network change.
     */
    private int mCurrentMcc;
    private int mCurrentMnc;

    /**
     * Orientation requested at creation and restored by OrientationRequestReceiver when no
     * accessory or wireless display forces another one.
     */
    private int mDefaultOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
    private boolean mLandscapeModeEnabled;
    private boolean mIsScreenExtraLarge;

    /**
     * Widget id handed to the configuration activity. onActivityResult falls back to it when a
     * cancelled configuration returns no data, so that id can still be deleted.
     */
    private int mCurrentlyConfiguringWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private OrientationRequestReceiver mOrientationRequestListener;
    /**
     * Set when a widget is dropped onto the desktop, so finishAddWidget places it with dropWidget
     * instead of adding it through the activity flow. It is reset after every finish or cancel.
     */
    private boolean mIsItemDropped;
    /**
     * Set by onNewIntent for a MAIN intent. onResume reads it to force-cancel transfers and to
     * keep the folder delete dialog, then clears it.
     */
    private boolean mHomeButtonPressed;
    private KeyCharacterMap mKeyCharacterMap;
    /**
     * Set when a delete drop is accepted. The trashcan's onClosed then brings back the app tray
     * button and hides the trashcan, while onTransferEnd skips doing so itself.
     */
    private boolean mWaitingForTrashcanClose;

    private ViewTreeObserver.OnTouchModeChangeListener mOnTouchModeChangeListener;

    /**
     * Becomes true only when onRetainNonConfigurationInstance actually builds a state. onDestroy
     * then keeps the ResourceLoader and Statistics alive for the next instance.
     */
    private boolean mWillRetainNonConfigurationInstance;
    private ResourceLoader.CacheItemUpdatedCallback mCacheItemUpdatedCallback;

    /**
     * Fires at most once per instance, on the first call that finds all three layers customized.
     * Later calls see mCustomizationDone already true and return.
     */
    private void checkCustomizationDone() {
        if (!mCustomizationDone && mApptrayCustomized && mDesktopCustomized && mStageCustomized) {
            mCustomizationDone = true;
            // The persisted check and broadcast run on the worker thread. The notifier gets the
            // application context, so the activity is not held by the queued task.
            sWorker.post(new CustomizationDoneNotifier(getApplicationContext()));
        }
    }

    private DesktopController mDesktopController;

    /**
     * Assigned once in the static initializer below and shared by every instance.
     */
    private static Handler sWorker;
    private LinkedHashMap<String, String> mDebugStartupMap;

    /**
     * Starts the nudge animation and reposts itself, which forms a loop every
     * UPDATE_APPTRAY_BUTTON_ANIMATION_INTERVAL ms. removeAppTrayButtonAnim breaks the loop by
     * removing the callback, and the null check ends it once onDestroy has cleared the button.
     */
    private Runnable mUpdateAnimationTask = new Runnable() {
        @Override
        public void run() {
            if (mAppTrayButton != null) {
                mAppTrayButton.startAnimation(mApptrayButtonAnim);
                mAppTrayButton.postDelayed(mUpdateAnimationTask,
                        UPDATE_APPTRAY_BUTTON_ANIMATION_INTERVAL);
            }
        }
    };

    static {
        // Background worker thread running at maximum priority.
        sWorkerThread.setPriority(Thread.MAX_PRIORITY);
        // getLooper blocks until the started thread has created its looper. It returns null if the
        // thread is not alive.
        sWorkerThread.start();
        Looper looper = sWorkerThread.getLooper();
        if (looper != null) {
            sWorker = new Handler(looper);
        } else {
            // The fallback Handler binds to the looper of whichever thread runs this class
            // initializer, so the work then runs on that thread instead of a background one.
            LogUtil.reportError(LOG_TAG, "Worker thread is not alive!");
            sWorker = new Handler();
        }
    }

    /**
     * Small class to notify the rest of the system when the customization is
     * done.
     */
    private static class CustomizationDoneNotifier implements Runnable {
        /**
         * The application context passed from checkCustomizationDone. It outlives the activity, so
         * a queued notifier never holds a destroyed activity.
         */
        private final Context mContext;

        public CustomizationDoneNotifier(Context context) {
            mContext = context;
        }

        @Override
        public void run() {
            SharedPreferences prefs = mContext.getSharedPreferences(
                    HOME_ACTIVITY_PREFERENCES, Context.MODE_PRIVATE);
            // The persisted PREFERENCE_CUSTOMIZATION_DONE flag makes the broadcast and the
            // tracking event happen only once for as long as HOME_ACTIVITY_PREFERENCES keeps it. A
            // second instance reaching this point finds the flag set and does nothing.
            if (!prefs.getBoolean(PREFERENCE_CUSTOMIZATION_DONE, false)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(PREFERENCE_CUSTOMIZATION_DONE, true);
                editor.apply();
                // Other components learn of completion through this ACTION_CUSTOMIZATION_DONE
                // broadcast. It is sent after the flag is written, and apply persists it
                // asynchronously.
                mContext.sendBroadcast(new Intent(ACTION_CUSTOMIZATION_DONE));
                TrackingUtil.trackEvent("ActiveUser", "", 0);
                Log.i(LOG_TAG, "Customization Done!!");
            }
        }
    }

    /**
     * Snapshot passed between instances through onRetainNonConfigurationInstance and
     * getLastNonConfigurationInstance. The objects stay live and are not serialized, so they must
     * not reference the old activity.
     */
    static class MyInstanceState {
        public ResourceLoader resourceLoader;
        public Statistics statistics;
        public boolean customizationDone;

        /**
         * Opaque model objects. Only the controller that produced them interprets them, through
         * setRetainedModel in createStage and createAppTray.
         */
        public Object stageModel;

        public Object apptrayModel;
        public boolean apptrayIsOpen;
        /**
         * apptrayPane and apptrayMode are filled only when apptrayIsOpen is true. Otherwise they
         * stay 0 and are never read.
         */
        public int apptrayPane;
        public int apptrayMode;

        public boolean cuiIsOpen;

        public int openCorner;
        public boolean isFolderOpen;
        public InfoGroup openFolder;
        /**
         * Meaningful only when isFolderOpen is true. It holds a LAYER_ value that picks which
         * layer's onLayoutDone reopens the folder.
         */
        public int openFolderSourceLayer;
        public boolean openFolderRenaming;

        public String savedFolderText;
    }

    /**
     * Returns null, so nothing is retained and the next instance rebuilds everything, on a locale
     * change or when the app tray has not finished syncing. In every other case it hands over the
     * loader, the statistics and the UI state needed to restore open layers.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        MyInstanceState retainedState = null;
        // CONFIG_LOCALE in the changing configurations skips retention entirely, so the loader,
        // statistics and models are created fresh for the new locale.
        if ((getChangingConfigurations() & android.content.pm.ActivityInfo.CONFIG_LOCALE) == 0) {
            // Retaining also sets mWillRetainNonConfigurationInstance, which makes onDestroy keep
            // the ResourceLoader and Statistics instead of destroying them.
            if (mAppTrayController.isSyncCompleted()) {
                // Don't allow retaining the state if the app tray model isn't
                // real.
                mWillRetainNonConfigurationInstance = true;
                retainedState = new MyInstanceState();

                // Free any strong references to the activity.
                mResourceLoader.releaseNonRetainedObjects();
                mAdapterHelper.unbindDrawables();

                retainedState.statistics = mStatistics;
                retainedState.resourceLoader = mResourceLoader;
                retainedState.customizationDone = mCustomizationDone;

                if (mStageController != null) {
                    retainedState.stageModel = mStageController.getModel();
                }

                // The model is taken from the controller with getFreeModel so it can move to the
                // next instance, which receives it through createAppTray.
                retainedState.apptrayModel = mAppTrayController.getFreeModel();
                retainedState.apptrayIsOpen = mAppTrayController.isOpen();
                if (retainedState.apptrayIsOpen) {
                    retainedState.apptrayPane =
                            mAppTrayController.getCurrentPane();
                    // Stored as an int from value(). onCreateOptionsMenu turns it back with
                    // AppTrayMode.valueOf and switches the new tray to that mode.
                    retainedState.apptrayMode = mAppTrayController.getCurrentMode().value();
                }
                retainedState.isFolderOpen = mFolderController.isOpen();
                if (retainedState.isFolderOpen) {
                    retainedState.openFolder =
                            mFolderController.getCurrentFolder();
                    // mLastOpenFolderLayer is the layer recorded when the folder was opened. After
                    // recreation, that layer's onLayoutDone reopens the folder.
                    retainedState.openFolderSourceLayer = mLastOpenFolderLayer;
                    retainedState.openFolderRenaming = mFolderController.isRenamingFolder();
                }
                retainedState.savedFolderText = mSavedFolderText;
                // The CUI is reported open only if its controller exists. onCreate reopens it with
                // openCustomizationUi.
                retainedState.cuiIsOpen =
                    mCuiController != null && mCuiController.isOpen();
            }
        }
        return retainedState;
    }

    /**
     * Bundle key for the desktop pane. This is the only state saved in the Bundle, so it also
     * survives when the process is restarted, unlike the retained object.
     */
    private static final String INSTANCE_STATE_DESKTOP_PANE = "desktop_pane";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pane index comes from the application-owned desktop controller at save time.
        outState.putInt(INSTANCE_STATE_DESKTOP_PANE,
                mDesktopController.getCurrentPane());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Falls back to the home pane when the bundle has no saved pane.
        final int defaultValue = mDesktopController.getHomePane();
        int savedPane = savedInstanceState.getInt(INSTANCE_STATE_DESKTOP_PANE,
                defaultValue);
        // We always move to the pane without scrolling.
        mDesktopController.moveToPane(savedPane, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A change in either code reloads the two packages through PackageLoader. For example,
        // switching from network 01 to network 02 under the same country still triggers the
        // reload. The stored codes are then updated so the same configuration does not reload
        // again.
        if (newConfig.mcc != mCurrentMcc || newConfig.mnc != mCurrentMnc) {
            // Reload STK app and app shortcut
            mPackageLoader.packageChanged("com.android.stk");
            mPackageLoader.packageChanged(GMAIL_PACKAGE);

            mCurrentMcc = newConfig.mcc;
            mCurrentMnc = newConfig.mnc;

        }
    }

    /**
     * Components are built in a fixed order because later ones take earlier ones as constructor
     * arguments: accessibility helper, loader, adapter helper, views, activity flow, widget
     * managers, desktop, then stage, app tray, folder, share, trashcan and CUI. Restoring from the
     * retained state comes after every controller exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context appContext = getApplicationContext();

        // PackageLoader and InfoGroupManager belong to HomeApplication and outlive this activity.
        // They are bound here and unbound in onDestroy.
        mPackageLoader = ((HomeApplication)getApplication()).getPackageLoader();
        mInfoGroupManager = ((HomeApplication)getApplication()).getInfoGroupManager();

        // Must run first, because AdapterHelper and every controller take mAccessibilityHelper as
        // an argument.
        createAccessibilityHelper();

        // If there's a cached state from a prior instance, use any referenced
        // objects from there.
        MyInstanceState lastState = (MyInstanceState)getLastNonConfigurationInstance();
        // Kept in a field so onCreateOptionsMenu, which runs later, can restore the app tray mode.
        mLastState = lastState;

        // With a retained state, the loader, statistics and customization flag carry over. Without
        // one, fresh instances are built from the application's badge and STK managers.
        if (lastState != null) {
            mResourceLoader = lastState.resourceLoader;
            mStatistics = lastState.statistics;
            mCustomizationDone = lastState.customizationDone;
        } else {
            HomeApplication application = (HomeApplication)getApplication();
            mResourceLoader = new ResourceLoader(appContext, mPackageLoader, mInfoGroupManager,
                    application.getBadgeManager(), application.getStkManager());
            mStatistics = new Statistics(appContext, mPackageLoader);
        }

        mAdapterHelper = new AdapterHelper(appContext, mResourceLoader,
                mAccessibilityHelper);

        /* Lock screen orientation for phone devices */
        mLandscapeModeEnabled = true;
        // Extra large screens follow the user's rotation setting. Otherwise a normal UI mode type,
        // as on handhelds, gets NOSENSOR, and any other mode type gets SENSOR.
        mIsScreenExtraLarge = HomeApplication.isScreenExtraLarge();
        if (!mLandscapeModeEnabled) {
            mDefaultOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (mIsScreenExtraLarge) {
            mDefaultOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER;
        } else {
            UiModeManager uiModeManager = (UiModeManager)getSystemService(UI_MODE_SERVICE);
            int currentModeType = uiModeManager.getCurrentModeType();
            if (currentModeType == Configuration.UI_MODE_TYPE_NORMAL) {
                // handheld devices (e.g. phones, ..)
                mDefaultOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
            } else {
                mDefaultOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            }
        }
        setRequestedOrientation(mDefaultOrientation);
        // Registered and unregistered in onStart and onStop, and only while mLandscapeModeEnabled
        // is true.
        mOrientationRequestListener = new OrientationRequestReceiver();

        LayoutInflater inflater = LayoutInflater.from(this);

        // TODO replace with a View Controller
        int mainResId = R.layout.main;
        // NetworkNameManager.showNetworkName picks the alternative main layout that contains the
        // network name views.
        if (NetworkNameManager.showNetworkName()) {
            mainResId = R.layout.main_att;
        }

        View mainContentView = inflater.inflate(mainResId, null);
        setContentView(mainContentView);

        // The soft keyboard stays hidden when the window gets focus, and the window pans instead
        // of resizing when an input does show it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                                     WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        mOrientationLandscape = (getResources().getConfiguration().orientation == Configuration
                .ORIENTATION_LANDSCAPE);
        mDisplayMetrics = getResources().getDisplayMetrics();

        mFullScreenEffectPlaceholder = (ViewGroup)findViewById(R.id.desktop_fullscreen_placeholder);

        mFadeView = (BackgroundFadeSrcXferView)findViewById(R.id.fade);

        // Posts the size computation to the worker thread, using mIsScreenExtraLarge set just
        // above.
        setWallpaperDimensions();

        mTransferView = (TransferView)findViewById(R.id.transfer_layer);
        // The transfer layer must be wired before the controllers are built, because each
        // controller receives mTransferView for drag and drop.
        setupTransferView(mTransferView);

        mSwitchButtonHideAnim = AnimationUtils.loadAnimation(this, R.anim.switch_button_hide);
        mSwitchButtonShowAnim = AnimationUtils.loadAnimation(this, R.anim.switch_button_show);

        mNetworkNameManager = new NetworkNameManager(getApplicationContext());
        if (mNetworkNameManager.isEnabled()) {
            NetworkNameView view = (NetworkNameView)findViewById(R.id.desktop_network_name_view);
            mNetworkNameManager.addNetworkNameView(view);
        }
        // The interpolator is attached after loading, so every later start of the hide animation
        // decelerates.
        mSwitchButtonHideAnim.setInterpolator(new DecelerateInterpolator());

        // Typed keys not handled elsewhere start a global search.
        setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_GLOBAL);

        mAppTrayButton = findViewById(R.id.apptray_button);
        // Draws the app tray button above the transfer layer's other children.
        mTransferView.bringChildToFront(mAppTrayButton);
        mAppTrayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a folder or the CUI is open. Otherwise the desktop is hidden with
                // animation, and onDesktopHidden opens the tray.
                if (!mFolderController.isOpen() && !mCuiController.isOpen()) {
                    // TODO: Perform some sort of loading zoom animation
                    hideDesktopAndOpenApptray(true);
                }
            }
        });
        mAppTrayButton.requestFocus();

        // Created before any controller, because every controller listener forwards to
        // mActivityFlow.
        createActivityFlow();
        // Items removed from groups go through removeInfo, so widget ids, advanced widgets,
        // shortcut bitmaps and nested groups are released.
        mInfoGroupManager.setInfoListener(
                new InfoGroupManager.InfoListener() {
                    @Override
                    public void onInfoRemoved(Info info) {
                        removeInfo(info);
                    }
                });
        mInfoGroupManager.bind(this, mResourceLoader);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
        // The fixed APPWIDGET_HOST_ID is passed so this host keeps the same identity across
        // launches.
        HomeAppWidgetHost appWidgetHost = new HomeAppWidgetHost(appContext, APPWIDGET_HOST_ID);
        mWidgetManager = new WidgetManager(appContext, appWidgetManager,
                appWidgetHost);
        // mAdvWidgetHost is a field initializer, so it already exists when onCreate runs.
        mAdvWidgetManager = new AdvWidgetManager(this, mAdvWidgetHost);
        // createDesktop passes mWidgetManager and mAdvWidgetManager to the desktop, so both
        // managers must exist before this call.
        createDesktop();
        // Widget updates start only after the desktop reports its widgets loaded. The null check
        // covers a callback arriving after onDestroy.
        mDesktopController.addOnWidgetsLoadedCallback(new Runnable() {
            @Override
            public void run() {
                if (mWidgetManager != null) {
                    mWidgetManager.startListening();
                }
            }
        });
        // The stage and app tray get their retained model when one exists. Otherwise they load
        // their stored model.
        createStage(lastState != null ? lastState.stageModel : null);
        createAppTray(lastState != null ? lastState.apptrayModel : null);
        createFolderLayer();
        createAppShareController();
        createTrashcan();
        createCustomizationUi();

        // The restored folder fields take effect later, in the layers' onLayoutDone callbacks. The
        // app tray is opened without animation and moved to the saved pane right away.
        if (lastState != null) {
            mSavedFolderText = lastState.savedFolderText;
            mLastOpenFolderLayer = lastState.openFolderSourceLayer;
            mLastOpenFolder = lastState.openFolder;
            mRenamingFolder = lastState.openFolderRenaming;
            if (lastState.apptrayIsOpen) {
                hideDesktopAndOpenApptray(false);
                mAppTrayController.moveToPane(lastState.apptrayPane);
            }
            if (lastState.cuiIsOpen) {
                openCustomizationUi();
            }
        }

        // Subscribes to badge changes and STK cache updates. Both are removed again in onDestroy.
        createBadgeListener();
        createStkResourceCacheListener();
        setupSmartSlider();

        Configuration conf = getResources().getConfiguration();
        mCurrentMcc = conf.mcc;
        mCurrentMnc = conf.mnc;

        // From here on, prepareWidget and delete dialog callbacks act.
        mAlive = true;
        TrackingUtil.setContext(appContext);
    }

    /**
     * Intercepts AIR_TOUCH_KEY_CODE and decodes a hover position from the scan code: bits 24 to 30
     * hold half the distance, bits 12 to 23 hold x and bits 0 to 11 hold y. For example, scan code
     * 0x05064032 gives distance 10, x 100 and y 50. The key is always consumed, even on ACTION_UP
     * or while the tray is open.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        if (event.getKeyCode() == AIR_TOUCH_KEY_CODE) {
            int action = event.getAction();
            if (action == KeyEvent.ACTION_DOWN && !mAppTrayController.isOpen()) {
                int scanX = event.getScanCode();
                int distance = ((scanX >> 24) & 0x7f) * 2;
                int touchX = ((scanX >> 12) & 0xfff);
                int touchY = ((scanX >> 0) & 0xfff);
                // Only ACTION_DOWN with the tray closed reaches the desktop. All other actions of
                // this key are swallowed without effect.
                mDesktopController.onAirTouchEvent(action, touchX, touchY, distance);
            }
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    /**
     * Hover moves go to the desktop only while the app tray is closed, using the pointer's x, y
     * and AXIS_DISTANCE truncated to ints. Every other generic motion event takes the normal
     * dispatch path.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        boolean result = true;
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_HOVER_MOVE && !mAppTrayController.isOpen()) {
            int touchX = (int)ev.getX();
            int touchY = (int)ev.getY();
            int distance = (int)ev.getAxisValue(MotionEvent.AXIS_DISTANCE);
            mDesktopController.onAirTouchEvent(action, touchX, touchY, distance);
        } else {
            result = super.dispatchGenericMotionEvent(ev);
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mLandscapeModeEnabled) {
            // Paired with unregister in onStop. Both use the same mLandscapeModeEnabled condition,
            // so the receiver is never unregistered without having been registered.
            mOrientationRequestListener.register();
        }
        TrackingUtil.startSession();
        if (TrackingUtil.hasDataToDispatch()) {
            Handler handler = new Handler();
            // Tracking data is sent 5000 ms after start on a main-thread Handler, so dispatch does
            // not compete with the first frames.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TrackingUtil.dispatch();
                }
            }, 5000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mLandscapeModeEnabled) {
            mOrientationRequestListener.unregister();
        }
        mAccessibilityHelper.removeEvents();
        TrackingUtil.stopSession();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each controller is paused before the transfer is cancelled and the animation loop is
        // stopped.
        mAppTrayController.onPause();
        mDesktopController.onPause();
        mFolderController.onPause();
        mNetworkNameManager.onPause();
        // A drag is kept alive across the pause while any layer is creating a folder, since the
        // folder name dialog is part of that drag. Otherwise it is cancelled. A missing stage
        // counts as creating, so the drag is kept.
        if (!mDesktopController.isCreatingFolder() && mStageController != null
                && !mStageController.isCreatingFolder() && !mAppTrayController.isCreatingFolder()) {
            mTransferView.cancelTransfer();
        }

        // Removed here and not re-added in onResume by the code shown.
        mTransferView.getViewTreeObserver().removeOnTouchModeChangeListener(
                mOnTouchModeChangeListener);
        removeAppTrayButtonAnim();
        mOnPause = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        mOnPause = false;

        mNetworkNameManager.onResume();
        // && binds tighter than ||, so the transfer is cancelled either when no layer is creating
        // a folder or, regardless of folder creation, when HOME was pressed. The stage condition
        // follows onPause: a missing stage blocks cancellation unless HOME was pressed.
        if (!mDesktopController.isCreatingFolder() && mStageController != null
                && !mStageController.isCreatingFolder() && !mAppTrayController
                .isCreatingFolder() || mHomeButtonPressed) {
            mTransferView.cancelTransfer();
        }

        // The nudge restarts only while the tray and CUI are closed. restartAppTrayButtonAnim also
        // checks mOnPause, which is already false at this point.
        if (!mAppTrayController.isOpen() && !mCuiController.isOpen()) {
            restartAppTrayButtonAnim();
        }

        mAppTrayController.onResume();
        // A folder delete dialog left open across the pause is dismissed, and its dismiss listener
        // reports a negative result. This is skipped when the pause came from HOME.
        if (mCurrentDialog != null &&

                // Was a delete confirmation dialog created for a folder delete request?
                mDismissDeleteDialogOnResume &&

                // Were we truly in the middle of a delete request, and not returning
                // from a user-forced pause (e.g. the HOME KEY)?
                !mHomeButtonPressed) {
            mCurrentDialog.dismiss();
        }
        mDesktopController.onResume();

        // Cleared last, so the checks above still see a HOME press from onNewIntent.
        mHomeButtonPressed = false;
    }

    /**
     * Rounds to the nearest multiple of 100 through a float divide and Math.round. For example,
     * 1249 gives 12.49, which rounds to 1200, and 1250 gives 12.5, which rounds to 1300.
     */
    private int roundToNearest100(long nonRoundedValue) {
        return Math.round(((float) nonRoundedValue) / 100.0f) * 100;
    }

    @Override
    protected void onDestroy() {
        // Teardown detaches listeners before nulling fields, so callbacks that fire during
        // teardown find listeners gone or fields null.
        if (mCurrentDialog != null) {
            mCurrentDialog.dismiss();
        }
        // Cleared before the trashcan is torn down, so a trashcan onClosed during teardown does
        // not try to restore the app tray button.
        mWaitingForTrashcanClose = false;
        mTrashcanController.onDestroy();

        mAppTrayButton.setOnClickListener(null);

        if (mCuiController.isOpen()) {
            closeCustomizationUi();
        }

        // The desktop controller belongs to the application and outlives this activity. Clearing
        // its listener and calling unbind drops its references to this instance.
        mDesktopController.setDesktopControllerListener(null);
        mAppTrayController.setAppTrayControllerListener(null);
        mFolderController.setFolderListener(null);

        mWidgetManager.onDestroy();
        if (mStageController != null) {
            mStageController.setStageControllerListener(null);
            mStageController.onDestroy();
        }

        if (mApptrayButtonAnim != null) {
            mApptrayButtonAnim.cancel();
        }

        mAdvWidgetManager.onDestroy();

        mDesktopController.unbind(this);

        mAppTrayController.onDestroy();
        if (mFbiAppShareDialog != null) {
            mFbiAppShareDialog.onDestroy();
            mFbiAppShareDialog = null;
        }
        mInfoGroupManager.unbind(this);
        mFolderController.onDestroy();

        mResourceLoader.removeCacheItemUpdatedCallback(mCacheItemUpdatedCallback);
        mCacheItemUpdatedCallback = null;
        // Only a real finish destroys the loader and statistics. When state was retained, the next
        // instance owns them.
        if (!mWillRetainNonConfigurationInstance) {
            // We are actually closing and not starting up again by orientation change.
            mResourceLoader.onDestroy();
            mResourceLoader = null;

            mStatistics.onDestroy();
            mStatistics = null;
        }
        mBadgeManager.removeBadgeListener(mBadgeListener);

        mAccessibilityHelper.onDestroy();

        // Ends any drag, then clears the focus handler and transfer listener, whose anonymous
        // classes reference this activity.
        mTransferView.cancelTransfer();
        // Resolve cyclic references
        mTransferView.setFocusHandler(null);
        mTransferView.setTransferListener(null);
        mTransferView.removeAllViews();

        if (mPackageLoader != null) {
            mPackageLoader.removeOnLoadCompletedCallbacks();
        }

        // Listener code that null-checks these fields, such as the trashcan callbacks, relies on
        // them being null after destruction.
        mAppTrayController = null;
        mAppShareController = null;
        mTrashcanController = null;
        mStageController = null;
        mFolderController = null;
        mCuiController = null;
        mWidgetManager = null;
        mAdvWidgetManager = null;
        mInfoGroupManager = null;
        mBadgeManager = null;
        mNetworkNameManager = null;
        mAccessibilityHelper = null;
        mTransferView = null;
        mStageView = null;
        mFadeView = null;
        mFullScreenEffectPlaceholder = null;
        mAppTrayButton = null;
        mActivityFlow = null;
        mLastState = null;

        mAlive = false;
        super.onDestroy();
    }

    /**
     * Hides the desktop, the stage and the app tray button, but nothing here opens the tray. That
     * call is made in the desktop listener's onDesktopHidden. Advanced widgets are defocused
     * first.
     */
    private void hideDesktopAndOpenApptray(boolean animate) {
        mAdvWidgetManager.defocus();
        if (mDesktopController != null) {
            mDesktopController.hide(animate);
            mDesktopController.hideActionBar(animate);
        }
        if (mStageController != null) {
            mStageController.hide(animate);
        }
        removeAppTrayButtonAnim();
        hideAppTrayButton(animate);
    }

    /**
     * Closes any open folder without animation before closing the tray. Showing the desktop again
     * happens in the tray listener's onAppTrayClosed.
     */
    private void closeApptrayAndShowDesktop(boolean animate) {
        closeFolder(false);
        mAppTrayController.close(animate);
        if (mDesktopController != null) {
            mDesktopController.showActionBar();
        }
        // If a drag that started in a tray folder is still running, copying is enabled again on
        // the folder controller once the tray has closed.
        if (mTransferView.isInTransferMode() && mLastOpenFolderLayer == LAYER_APPTRAY) {
            mFolderController.setCopyEnabled(true);
        }
        restartAppTrayButtonAnim();
    }

    /**
     * Only acts on a VISIBLE button and also disables it. A focused button being animated out is
     * made invisible 50 ms later instead of at once, and the delayed task checks for null because
     * the activity may be destroyed by then.
     */
    private void hideAppTrayButton(boolean animate) {
        if (mAppTrayButton.getVisibility() == View.VISIBLE) {
            if (animate) {
                mAppTrayButton.startAnimation(mSwitchButtonHideAnim);
            }

            if (animate && mAppTrayButton.isFocused()) {
                mAppTrayButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mAppTrayButton != null) {
                            mAppTrayButton.setVisibility(View.INVISIBLE);
                        }
                    }
                }, 50);
            } else {
                mAppTrayButton.setVisibility(View.INVISIBLE);
            }
            mAppTrayButton.setEnabled(false);
        }
    }

    /**
     * Shows the button only after the app tray has finished syncing and only from INVISIBLE. It
     * does not enable the button. Enabling happens in onDesktopShown, onTransferEnd and
     * closeCustomizationUi.
     */
    private void showAppTrayButton(boolean animate) {
        if (mAppTrayController != null && mAppTrayController.isSyncCompleted() &&
                mAppTrayButton.getVisibility() == View.INVISIBLE) {
            if (animate) {
                mAppTrayButton.startAnimation(mSwitchButtonShowAnim);
            }
            mAppTrayButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the button's animation with a bounce and clears the listener on the show animation,
     * so that listener no longer re-enables the button.
     */
    private void bounceAppTrayButton() {
        Animation bounce = BounceRenderer.createAnimation();
        mAppTrayButton.startAnimation(bounce);

        // We will handle this animation ourselves, so remove the listener that
        // re-enable the button.
        mSwitchButtonShowAnim.setAnimationListener(null);
    }

    /**
     * Acts only when the tray is closed and in normal mode and the CUI is not open. It stops the
     * nudge, shows the trashcan and clears mWaitingForTrashcanClose from any earlier drop. On
     * extra large screens the app tray button stays visible next to the trashcan.
     */
    private void showTrashcanAndHideApptrayButtonIfNeeded() {
        if (!mAppTrayController.isOpen() && mAppTrayController.isNormalMode()
                && (mCuiController == null || !mCuiController.isOpen())) {
            removeAppTrayButtonAnim();
            mTrashcanController.show();
            mWaitingForTrashcanClose = false;
            if (!HomeApplication.isScreenExtraLarge()) {
                // Hide App Tray button.
                hideAppTrayButton(true);
            }
        }
    }

    /**
     * Connects drag events to the trashcan and the app tray button, and sets up arrow-key focus
     * moves across panes. A drag start shows the trashcan, and a drag end restores the button
     * unless an accepted delete is still waiting for the trashcan to close.
     */
    private void setupTransferView(TransferView transferView) {
        transferView.setTransferListener(new TransferView.TransferListener() {

            // The vibrator is fetched once for this listener instance and used for a 50 ms pulse
            // on every drag start.
            final Vibrator mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);

            @Override
            public void onTransferStart(View view) {
                mVibrator.vibrate(50);
                showTrashcanAndHideApptrayButtonIfNeeded();

                // While the tray is open, the dragged view's hit rect becomes the tray's origin
                // rect. The pooled Rect is returned to RectPool right after the call.
                if (mAppTrayController.isOpen()) {
                    Rect r = RectPool.obtainRect();
                    view.getHitRect(r);
                    mAppTrayController.setOriginRect(r);
                    RectPool.recycleRect(r);
                } else {
                    // We can now be sure an item is not dropped since removing the resize frame can
                    // re-add items to the desktop.
                    mDesktopController.removeResizeFrameIfNeeded();
                }

                // With accessibility enabled, the dragged item's label is announced using the
                // item_dragged format string.
                if (mAccessibilityHelper.isEnabled()) {
                    String label = AdapterHelper.getLabelFromView(view);
                    String announcement = String.format(
                            getString(R.string.home_accessibility_item_dragged), label);
                    mAccessibilityHelper.sendEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED,
                            announcement);
                }
            }

            @Override
            public void onTransferEnd(boolean accepted) {
                // While the CUI is open, the trashcan is hidden immediately unless an accepted
                // delete is waiting for it to close. The app tray button is left alone.
                if (mCuiController.isOpen()) {
                    if (mTrashcanController != null && !mWaitingForTrashcanClose) {
                        mTrashcanController.hide();
                    }
                } else {
                    // Outside the CUI, the button and trashcan are restored only when the tray is
                    // closed and in normal mode, and not while a delete is pending. In that
                    // pending case the trashcan's onClosed does it. The button is enabled again in
                    // every non-CUI case.
                    if (!mAppTrayController.isOpen() && mAppTrayController.isNormalMode()) {
                        if (!mWaitingForTrashcanClose) {
                            showAppTrayButton(true);
                            mTrashcanController.hide();
                        }
                        restartAppTrayButtonAnim();
                    }
                    mAppTrayButton.setEnabled(true);
                }
            }
        });

        // With landscape mode enabled, the transfer layer takes focus itself and routes unhandled
        // arrow moves through the focus handler below.
        if (!mLandscapeModeEnabled) {
            transferView.setFocusable(false);
            transferView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        } else {
            transferView.setFocusable(true);
            transferView.setResetFocusability(true);
            transferView.setFocusHandler(new TransferView.FocusHandler() {

                // Left and right move one pane in the tray if it is open, otherwise on the
                // desktop. Other directions, and every direction while a folder is open, return
                // false so the default focus search continues.
                @Override
                public boolean onUnhandledMove(View view, int direction) {
                    boolean consumed = false;
                    if (!mFolderController.isOpen()) {
                        if (mAppTrayController.isOpen()) {
                            /* We are at AppTray */
                            if (direction == View.FOCUS_RIGHT) {
                                mAppTrayController.moveToRightPane();
                                consumed = true;
                            } else if (direction == View.FOCUS_LEFT) {
                                mAppTrayController.moveToLeftPane();
                                consumed = true;
                            }
                        } else {
                            /* We are at Desktop */
                            if(direction == View.FOCUS_RIGHT) {
                                mDesktopController.moveToRightPane();
                                consumed = true;
                            } else if (direction == View.FOCUS_LEFT) {
                                mDesktopController.moveToLeftPane();
                                consumed = true;
                            }
                        }

                    }

                    return consumed;
                }

                // While a folder is open, descendant focus requests go to the folder. Otherwise
                // false lets normal focus handling proceed.
                @Override
                public boolean onRequestFocusInDescendants(int direction,
                        Rect previouslyFocusedRect) {
                    boolean consumed = false;
                    if (mFolderController.isOpen()) {
                        consumed = mFolderController.requestFocus();
                    }
                    return consumed;
                }
            });
        }
    }

    /**
     * The Presenter is the UI side of HomeActivityFlow. It starts activities, adds items to the
     * desktop, opens folders and shows dialogs. Its two flags make each dialog deliver exactly one
     * result to the flow.
     */
    private void createActivityFlow() {
        mActivityFlow = new HomeActivityFlow(new HomeActivityFlow.Presenter() {

            private boolean mFolderDeleteDialogResultSent;
            private boolean mFolderResultSent;

            // Adds NEW_TASK and RESET_TASK_IF_NEEDED before starting. Any exception, such as a
            // missing activity, only turns into false.
            @Override
            public boolean startActivitySafely(Intent intent) {
                LogUtil.reportEvent("startActivitySafely", null);
                boolean success = false;
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(intent);
                    success = true;
                } catch (Exception e) {
                    // TODO: Handle exceptions.
                }
                return success;
            }

            // No flags are added here, so the result can return to this activity. Any failure
            // turns into false.
            @Override
            public boolean startActivitySafelyForResult(Intent intent, int requestCode) {
                boolean success = false;
                try {
                    startActivityForResult(intent, requestCode);
                    success = true;
                } catch (Exception e) {
                    // TODO: Handle exceptions.
                }
                return success;
            }

            @Override
            public boolean addActivity(ActivityInfo activityInfo) {
                LogUtil.reportEvent("addActivity", null);
                // Add to desktop
                return mDesktopController.addActivity(activityInfo);
            }

            @Override
            public boolean addShortcut(Bundle data) {
                LogUtil.reportEvent("addShortcut", null);
                return mDesktopController.addShortcut(data);
            }

            // The provider's class name is tracked only when the widget manager knows the id. The
            // desktop add happens either way.
            @Override
            public boolean addWidget(int appWidgetId) {
                LogUtil.reportEvent("addWidget", null);
                AppWidgetProviderInfo appInfo = mWidgetManager.getWidgetInfo(appWidgetId);
                if (appInfo != null) {
                    TrackingUtil.trackEvent("WidgetAdded", appInfo.provider.getClassName(), 0);
                }
                return mDesktopController.addWidget(appWidgetId);
            }

            @Override
            public boolean addAdvWidgetLegacy(String packageName) {
                LogUtil.reportEvent("addAdvWidgetLegacy", null);
                return mDesktopController.addAdvWidgetLegacy(packageName);
            }

            @Override
            public boolean addAdvWidget(String packageName, String className) {
                LogUtil.reportEvent("addAdvWidget", null);
                TrackingUtil.trackEvent("WidgetAdded", className, 0);
                return mDesktopController.addAdvWidget(packageName, className);
            }

            @Override
            public boolean addFolder(String name) {
                LinkedHashMap<String, String> event =
                        new LinkedHashMap<String, String>();
                event.put("name", name);
                LogUtil.reportEvent("addFolder", event);
                return mDesktopController.addFolder(name);
            }

            @Override
            public void showToast(int messageResourceId) {
                // The application context is used for the toast, so it does not hold this
                // activity.
                Context context = HomeActivity.this.getApplicationContext();
                Toast.makeText(context, messageResourceId, Toast.LENGTH_SHORT).show();
                // Note: Do not keep reference to context, since will cause window leak
            }

            @Override
            public void openFolder(InfoGroup folder, int sourceLayer) {
                LinkedHashMap<String, String> event =
                        new LinkedHashMap<String, String>();
                // The folder's label and item count are logged before the folder opens with
                // animation. Folder-opening rules are in HomeActivity.openFolder.
                event.put("name", folder.getLabel());
                event.put("size", mInfoGroupManager.getInfoCount(folder) + "");
                LogUtil.reportEvent("openFolder", event);
                HomeActivity.this.openFolder(folder, sourceLayer, true);
            }

            @Override
            public void openFolderInEditMode(InfoGroup folder, int sourceLayer) {
                LinkedHashMap<String, String> event =
                        new LinkedHashMap<String, String>();
                event.put("name", folder.getLabel());
                event.put("size", mInfoGroupManager.getInfoCount(folder) + "");
                LogUtil.reportEvent("openFolderInEditMode", event);
                HomeActivity.this.openFolderInEditMode(folder, sourceLayer, true);
            }

            @Override
            public void openFolderInShareMode(InfoGroup folder, int sourceLayer) {
                LinkedHashMap<String, String> event =
                        new LinkedHashMap<String, String>();
                event.put("name", folder.getLabel());
                event.put("size", mInfoGroupManager.getInfoCount(folder) + "");
                LogUtil.reportEvent("openFolderInShareMode", event);
                HomeActivity.this.openFolderInShareMode(folder, sourceLayer, true);
            }

            // mFolderDeleteDialogResultSent makes one of the three listeners deliver a result to
            // the flow: a button click, a cancel, or, failing both, the dismiss listener. A
            // dismiss without a click, for example from onResume, reports negative, but only while
            // the activity is alive.
            @Override
            public void showDeleteDialog(final HomeActivityFlow.OnDialogResultListener onDialogResultListener) {
                mFolderDeleteDialogResultSent = false;
                /* Sets dialog listener */
                DialogInterface.OnClickListener onDialogClickListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                onDialogResultListener.onDialogPositive(null);
                                mFolderDeleteDialogResultSent = true;
                                dialog.dismiss();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                onDialogResultListener.onDialogNegative();
                                mFolderDeleteDialogResultSent = true;
                                dialog.dismiss();
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel reports negative at once. The dismiss that follows sees the flag
                        // set and only clears mCurrentDialog.
                        mDismissDeleteDialogOnResume = false;
                        onDialogResultListener.onDialogNegative();
                        mFolderDeleteDialogResultSent = true;

                        // OnDismissListener will take care of clearing the current dialog
                    }
                };

                /* Sets dialog dismiss listener */
                DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mDismissDeleteDialogOnResume = false;
                        if (!mFolderDeleteDialogResultSent) {
                            if (mAlive) {
                                onDialogResultListener.onDialogNegative();
                            }
                            mFolderDeleteDialogResultSent = true;
                        }
                        // The dialog is cleared only if it is still the tracked one, so a newer
                        // dialog shown meanwhile is not forgotten.
                        if (mCurrentDialog == dialog) {
                            mCurrentDialog = null;
                        }
                    }
                };

                /* Create dialog */
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                builder.setMessage(R.string.home_folder_confirm_delete_txt);
                builder.setPositiveButton(R.string.gui_delete_txt, onDialogClickListener);
                builder.setNegativeButton(R.string.gui_cancel_txt, onDialogClickListener);

                mCurrentDialog = builder.create();
                // Tells onResume to dismiss this dialog if the activity pauses and resumes, unless
                // the pause came from HOME.
                mDismissDeleteDialogOnResume = true;
                mCurrentDialog.setOnCancelListener(onCancelListener);
                mCurrentDialog.setOnDismissListener(onDismissListener);
                mCurrentDialog.show();
            }

            // Reuses the tracked FolderDialog if there is one, so it keeps its state across calls.
            // Any other tracked dialog is dismissed and a new FolderDialog is made.
            // mFolderResultSent lets only the first of positive, negative or close reach the flow.
            @Override
            public void showFolderDialog(final HomeActivityFlow.OnDialogResultListener onDialogResultListener,
                    final int titleResource, final String defaultText) {
                mFolderResultSent = false;
                FolderDialog folderDialog = null;
                if (mCurrentDialog != null) {
                    if (mCurrentDialog instanceof FolderDialog) {
                        folderDialog = (FolderDialog)mCurrentDialog;
                    } else {
                        mCurrentDialog.dismiss();
                        folderDialog = new FolderDialog(HomeActivity.this);
                    }
                } else {
                    folderDialog = new FolderDialog(HomeActivity.this);
                }
                folderDialog.setDialogListener(new FolderDialog.FolderDialogListener() {
                    @Override
                    public void onNameChanged(String newName) {
                        // Every edit is kept in mSavedFolderText, which is retained across
                        // recreation and offered again when a folder is created or renamed with
                        // checkSavedName set.
                        mSavedFolderText = newName;
                    }

                    @Override
                    public void onDialogPositive(Bundle data) {
                        if (!mFolderResultSent) {
                            onDialogResultListener.onDialogPositive(data);
                            mFolderResultSent = true;
                        }
                    }

                    @Override
                    public void onDialogNegative() {
                        if (!mFolderResultSent) {
                            onDialogResultListener.onDialogNegative();
                            mFolderResultSent = true;
                        }
                    }

                    // Closing without a prior result reports negative, so the flow is never left
                    // waiting.
                    @Override
                    public void onClose(Dialog dialog) {
                        if (mCurrentDialog == dialog) {
                            mCurrentDialog = null;
                        }
                        if (!mFolderResultSent) {
                            onDialogResultListener.onDialogNegative();
                            mFolderResultSent = true;
                        }
                    }
                });
                folderDialog.show(titleResource, defaultText);
                mCurrentDialog = folderDialog;
            }

            @Override
            public void setFolderLabel(InfoGroup folder, String text) {
                LinkedHashMap<String, String> event = new LinkedHashMap<String, String>();
                event.put("name", text);
                LogUtil.reportEvent("setFolderLabel", event);
                folder.setLabel(text);
                // The label is set on the group first, then InfoGroupManager is notified so views
                // showing the folder refresh.
                mInfoGroupManager.notifyLabelChanged(folder);
            }

            // An accepted drop sets mWaitingForTrashcanClose, so the trashcan's onClosed restores
            // the app tray button. The listener learns DROP_ACCEPTED_SOURCE or DROP_CANCELED.
            @Override
            public void finishDeleteDrop(TransferTarget.DropListener listener, boolean accepted) {
                if (accepted) {
                    mWaitingForTrashcanClose = true;
                }
                listener.dropFinished(accepted ? TransferTarget.DropListener.DROP_ACCEPTED_SOURCE
                        : TransferTarget.DropListener.DROP_CANCELED);
            }

            // Builds a scale-up enter transition centred on the tapped item. For example, rect
            // (100,200)-(300,400) gives the centre (200,300). A null rect leaves the default
            // transition.
            @Override
            public void overrideTransition(Rect rect) {
                if (rect != null) {
                    int screenWidth = mDisplayMetrics.widthPixels;
                    int screenHeight = mDisplayMetrics.heightPixels;
                    int centerX = rect.left + rect.width() / 2;
                    int centerY = rect.top + rect.height() / 2;
                    int enterTransition = TransitionUtils.getScaleUpTransition(
                            screenWidth, screenHeight, centerX, centerY);
                    overridePendingTransition(enterTransition, R.anim.scale_up_exit);
                }
            }

            @Override
            public Rect resolveRect(int layer, Object dest) {
                return HomeActivity.this.resolveRect(layer, dest);
            }

            // The folder_created announcement is delayed 300 ms, presumably to come after other
            // window changes.
            @Override
            public void finishCreateFolder() {
                if (mAccessibilityHelper.isEnabled()) {
                    String announcement = getString(R.string.home_accessibility_folder_created);
                    mAccessibilityHelper.sendEventDelayed(
                            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED,
                            announcement, 300);
                }
            }
        });
    }

    /**
     * A retained model means the tray is restored instead of loaded. In that case onSyncCompleted
     * shows the app tray button without animation.
     */
    private void createAppTray(Object model) {
        final boolean hasModel = model != null;

        View dropZone = findViewById(R.id.apptray_drop_zone);

        mAppTrayController = new AppTrayController(getApplicationContext(),
                (ViewStub)findViewById(R.id.app_tray_layer),
                mTransferView, mPackageLoader, mResourceLoader, mAdapterHelper,
                mStatistics, mAccessibilityHelper, getActionBar(),
                HomeApplication.isScreenExtraLarge(), mInfoGroupManager, dropZone);
        mAppTrayController.setAppTrayControllerListener(new AppTrayController.AppTrayControllerListener() {
            @Override
            public void onInfoClicked(Info info, Rect source) {
                // Clicks go to the flow with the LAYER_APPTRAY source rect, and only ActivityInfo
                // clicks count as launches in Statistics.
                mActivityFlow.onInfoClicked(info, LAYER_APPTRAY, source);
                if (info instanceof ActivityInfo) {
                    mStatistics.registerActivityStart((ActivityInfo)info);
                }
            }

            @Override
            public void onInfoRemoved(Info info) {
                removeInfo(info);
            }

            // Dismisses any tracked dialog and clears the background fade. The desktop, stage and
            // button come back only when the CUI is not open, and the button only when the
            // trashcan is not showing.
            @Override
            public void onAppTrayClosed(boolean animating) {
                if (mCurrentDialog != null) {
                    mCurrentDialog.dismiss();
                }
                mFadeView.setColor(Color.TRANSPARENT);

                if (!mCuiController.isOpen()) {
                    mDesktopController.show(animating);
                    if (mStageController != null) {
                        mStageController.show(animating);
                    }
                    if (!mTrashcanController.isShowing()) {
                        showAppTrayButton(animating);
                    }
                }
            }

            @Override
            public void onAppTrayOpened() {
            }

            @Override
            public void onItemPickedUp() {
            }

            // A drag that ends with the tray closed hides the trashcan without animation, makes
            // the button visible and bounces it.
            @Override
            public void onItemTransferCanceled() {
                if (!mAppTrayController.isOpen()) {
                    mTrashcanController.hide(false);
                    mAppTrayButton.setVisibility(View.VISIBLE);
                    bounceAppTrayButton();
                }
            }

            // The tray's network name view exists only after sync, so it is registered here rather
            // than in onCreate.
            @Override
            public void onSyncCompleted() {
                showAppTrayButton(!hasModel);
                if (mNetworkNameManager.isEnabled()) {
                    NetworkNameView view = (NetworkNameView)findViewById(
                            R.id.apptray_network_name_view);
                    mNetworkNameManager.addNetworkNameView(view);
                }
            }

            // Keeps the folder layer in the same mode as the tray, so folders opened from the tray
            // follow the tray's mode.
            @Override
            public void onModeChanged(AppTrayController.AppTrayMode mode) {
                switch (mode) {
                    case NORMAL:
                        mFolderController.setMode(FolderController.FolderMode.NORMAL);
                        break;
                    case UNINSTALL:
                        mFolderController.setMode(FolderController.FolderMode.UNINSTALL);
                        break;
                    case SHARE:
                        mFolderController.setMode(FolderController.FolderMode.SHARE);
                        break;
                    default:
                        break;
                }
            }

            // In edit mode, an app is offered for uninstall if possible. If its package is gone,
            // it is removed from pending and stored changes and reported removed. If only the
            // activity is gone, the package is rescanned. A folder goes to the flow's edit-mode
            // handler.
            @Override
            public void onInfoClickedInEditMode(Info info) {
                if (info instanceof ActivityInfo) {
                    ActivityInfo ai = (ActivityInfo)info;
                    if (mPackageLoader.isUninstallable(ai)) {
                        uninstallApplication(ai);
                    } else if (!mPackageLoader.getPackageSet()
                            .contains(ai.getPackageName())) {
                        // if package is already removed, just
                        // remove the activities from the tray.
                        mPackageLoader.removePendingPackage(ai.getPackageName());
                        mPackageLoader.storePendingPackageChanges();
                        mPackageLoader.packageRemoved(ai.getPackageName());
                    } else if (!mPackageLoader.isActivityInstalled(ai)) {
                        // If the package is installed but the activity is gone
                        // tell the package loader to see if any activities can
                        // be removed.
                        mPackageLoader.packageChanged(ai.getPackageName());
                    }
                } else if (info instanceof InfoGroup) {
                    mActivityFlow.onFolderClickedInEditMode((InfoGroup)info, LAYER_APPTRAY);
                }
            }

            // Only sharable activities open the share dialog. Folders go to the flow, and
            // everything else is ignored.
            @Override
            public void onInfoClickedInShareMode(Info info) {
                if (info instanceof ActivityInfo && ((ActivityInfo)info).isSharable()) {
                    mAppShareController.showAppShareDialog(info);
                } else if (info instanceof InfoGroup) {
                    mActivityFlow.onFolderClickedInShareMode(
                            (InfoGroup)info, LAYER_APPTRAY);
                }
            }

            @Override
            public void onNoUninstallableItems() {
                mActivityFlow.onNoUninstallableItems();
            }

            @Override
            public void onBackToHomeClicked() {
                closeApptrayAndShowDesktop(true);
            }

            @Override
            public void onCustomizationDone() {
                mApptrayCustomized = true;
                checkCustomizationDone();
            }

            @Override
            public void onOpenCuiActionClicked() {
                closeApptrayAndShowCui();
            }

            // Dragging from the tray to the desktop closes the tray and then shows the trashcan,
            // if conditions allow, for the rest of the drag.
            @Override
            public void onItemTransferToDesktop() {
                closeApptrayAndShowDesktop(true);
                showTrashcanAndHideApptrayButtonIfNeeded();
            }

            // Chooses the drop zone text and background from whether the desktop has any free 1x1
            // cell. With no free cell, the full background and the desktop-full message tell the
            // user a shortcut cannot be placed.
            @Override
            public void onDropZoneShown() {
                View dropZone = findViewById(R.id.apptray_drop_zone);
                TextView dropZoneText =
                    (TextView)dropZone.findViewById(R.id.apptray_drop_zone_text);

                // Setup a default drop zone message and background image.
                // Shortcuts can only be added if there is at least one 1x1 cell available.
                int resourceId;
                String text;
                if (mDesktopController.hasAnyEmptyLocation(1, 1)) {
                    resourceId = R.drawable.home_apptray_dropzone;
                    text = getApplicationContext()
                            .getString(R.string.home_app_tray_shortcut_dropzone);
                } else {
                    resourceId = R.drawable.home_apptray_dropzone_full;
                    text = getApplicationContext()
                            .getString(R.string.home_app_tray_shortcut_dropzone_desktop_full);
                }

                dropZoneText.setText(text);
                dropZone.setBackgroundResource(resourceId);
            }

            // Apps found by search are launched through ApplicationSearchHelper by component name.
            // Folders are scrolled to and opened.
            @Override
            public void onSearchItemClicked(Info info) {
                if (info instanceof ActivityInfo) {
                    ActivityInfo appInfo = (ActivityInfo)info;
                    String packageName = appInfo.getPackageName();
                    String className = appInfo.getName();
                    ComponentName componentName = new ComponentName(packageName, className);
                    ApplicationSearchHelper.launchSuggestion(getApplicationContext(),
                            componentName);
                } else if (info instanceof InfoGroup) {
                    locateAndOpenFolderInAppTray((InfoGroup)info);
                }
            }

            @Override
            public void onCreateFolder(
                    final AppTrayController.AppTrayControllerListener.OnCreateFolderCompletedListener listener,
                    boolean checkSavedName) {
                // With checkSavedName, the text typed before recreation is offered as the name.
                // Otherwise null leaves the default to the flow.
                String name = null;
                if (checkSavedName) {
                    name = mSavedFolderText;
                }
                mActivityFlow.confirmFolderCreate(new HomeActivityFlow.OnFolderCreatedListener() {
                    @Override
                    public void onFolderConfirmed(String name) {
                        listener.onConfirmed(name);
                    }

                    @Override
                    public void onFolderCanceled() {
                        listener.onCanceled();
                    }
                }, name);
            }

            @Override
            public void onCloseFolder() {
                if (mFolderController.isOpen()) {
                    closeFolder(true);
                }
            }

            // Reopens a tray folder from before recreation in the mode the folder controller is
            // already in, without animation, and restores title editing if it was active.
            @Override
            public void onLayoutDone() {
                // Open a folder that was opened before a config change.
                if (mLastOpenFolder != null && mLastOpenFolderLayer == LAYER_APPTRAY) {
                    switch (mFolderController.getFolderMode()) {
                        case NORMAL:
                            openFolder(mLastOpenFolder, mLastOpenFolderLayer, false);
                            break;

                        case SHARE:
                            openFolderInShareMode(mLastOpenFolder, mLastOpenFolderLayer, false);
                            break;

                        case UNINSTALL:
                            openFolderInEditMode(mLastOpenFolder, mLastOpenFolderLayer, false);
                            break;

                        default:
                            // Ignored
                            break;
                    }
                    // If the folder has the name edit box open, set the folder controller
                    // to perform the actual renaming when the user clicks the done button.
                    if (mRenamingFolder) {
                        mFolderController.setRenamingFolder(true);
                        mFolderController.clickTitleToRename();
                    }
                }
            }
        });

        // A retained model is reused. Otherwise the stored model is loaded, and until that sync
        // completes, state is not retained.
        if (model != null) {
            mAppTrayController.setRetainedModel(model);
        } else {
            mAppTrayController.loadStoredModel();
        }
    }

    /**
     * Same as closeApptrayAndShowDesktop, but the desktop is shown directly and the CUI is opened
     * on top of it.
     */
    private void closeApptrayAndShowCui() {
        closeFolder(false);
        mAppTrayController.close(true);
        if (mTransferView.isInTransferMode() && mLastOpenFolderLayer == LAYER_APPTRAY) {
            mFolderController.setCopyEnabled(true);
        }
        if (mDesktopController != null) {
            mDesktopController.showActionBar();
            mDesktopController.show(true);
        }
        openCustomizationUi();
    }

    /**
     * The dialog needs the cached label. Without a cache entry, nothing is shown. Confirming
     * tracks the event and asks PackageManager to delete the package, with no observer and flags
     * 0.
     */
    private void uninstallApplication(final ActivityInfo info) {
        // Uninstall application
        ResourceLoader.InfoResources resources = mResourceLoader.getCacheValue(info);
        if (resources != null) {
            String appName = resources.label.toString();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.home_app_tray_uninstall_dialog_title_txt);
            builder.setMessage(getString(R.string.home_app_tray_uninstall_dialog_content_txt,
                    appName));
            builder.setPositiveButton(R.string.home_action_bar_option_uninstall_txt,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TrackingUtil.trackEvent("ApplicationUninstalled",
                                    info.getPackageName(), 0);
                            getPackageManager().deletePackage(info.getPackageName(), null, 0);
                        }
                    });
            builder.setNegativeButton(R.string.appdialog_button_cancel, null);
            mCurrentDialog = builder.create();
            mCurrentDialog.show();
        }
    }

    /**
     * Confirming hands the folder to the tray controller to be emptied. Cancel just closes the
     * dialog.
     */
    private void deleteFolderFromApptray(final InfoGroup info) {
        // Ask user to confirm delete
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.home_app_tray_delete_folder_confirm));
        builder.setPositiveButton(R.string.home_app_tray_delete_folder,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        emptyFolderInApptray(info);
                    }
                });
        builder.setNegativeButton(R.string.appdialog_button_cancel, null);
        mCurrentDialog = builder.create();
        mCurrentDialog.show();
    }

    private void emptyFolderInApptray(InfoGroup info) {
        mAppTrayController.emptyFolderInAppTray(info);
    }

    /**
     * The desktop controller is owned by the application, so it is bound to this activity here and
     * unbound in onDestroy. Display density and screen size class are passed from the default
     * display.
     */
    private void createDesktop() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        mDesktopController = ((HomeApplication)getApplication()).getDesktopController();
        View desktopView = findViewById(R.id.desktop_master_layer);
        mDesktopController.bind(this, desktopView,
                mTransferView, mResourceLoader, mAdapterHelper, mWidgetManager,
                mAdvWidgetManager, mAccessibilityHelper, dm.density,
                HomeApplication.isScreenExtraLarge());

        /* This is DesktopControllerListener section. From callbacks below Desktop notify
         * HomeActivity about Desktop actions. */
        mDesktopController.setDesktopControllerListener(
                new DesktopController.DesktopControllerListener() {
                    @Override
                    public void onItemPickedUp() {
                        // Picking up a desktop item while the CUI is open swaps the CUI for the
                        // trashcan and stage.
                        if (mCuiController != null && mCuiController.isOpen()) {
                            hideCuiAndOpenStageTrashcan();
                        }
                    }

                    @Override
                    public void onInfoClicked(Info info, int index) {
                        mActivityFlow.onInfoClicked(info, LAYER_DESKTOP, index);
                        if (info instanceof ActivityInfo) {
                            mStatistics.registerActivityStart((ActivityInfo)info);
                        } else if (info instanceof ShortcutInfo) {
                            // Shortcuts that convert to an activity also count as launches in
                            // Statistics. Conversion returning null skips the count.
                            ActivityInfo converted = ActivityInfo
                                    .fromShortcutInfo((ShortcutInfo)info);
                            if (converted != null) {
                                mStatistics.registerActivityStart(converted);
                            }
                        }
                    }

                    @Override
                    public void onInfoDropped(Info info) {
                        // Only widget drops are handled here. mIsItemDropped routes the later
                        // finishAddWidget to dropWidget.
                        if (info instanceof WidgetInfo) {
                            mIsItemDropped = true;
                            WidgetInfo widgetInfo = (WidgetInfo)info;
                            prepareWidget(widgetInfo.getId());
                        }
                    }

                    @Override
                    public void onInfoRemoved(Info info) {
                        removeInfo(info);
                    }

                    @Override
                    public void onLongPress(GridLocation nativeLocation) {
                        openCustomizationUi();
                    }

                    @Override
                    public void onPinch() {
                        openCustomizationUi();
                    }

                    @Override
                    public void onClick(GridLocation nativeLocation) {
                        if (mCuiController != null && mCuiController.isOpen()) {
                            closeCustomizationUi();
                        }
                    }

                    @Override
                    public void onCreateFolder(
                            final DesktopController.DesktopControllerListener.OnCreateFolderCompletedListener listener,
                            boolean checkSavedName) {
                        String name = null;
                        if (checkSavedName) {
                            name = mSavedFolderText;
                        }
                        mActivityFlow.confirmFolderCreate(new HomeActivityFlow.OnFolderCreatedListener() {
                            @Override
                            public void onFolderConfirmed(String name) {
                                listener.onConfirmed(name);
                            }

                            @Override
                            public void onFolderCanceled() {
                                listener.onCanceled();
                            }
                        }, name);
                    }

                    // Reopens a desktop or stage folder from before recreation, without animation.
                    // The tray case is handled by the tray's own onLayoutDone.
                    @Override
                    public void onLayoutDone() {
                        // Open a folder that was opened before a config change.
                        if (mLastOpenFolder != null
                                && (mLastOpenFolderLayer == LAYER_DESKTOP
                                        || mLastOpenFolderLayer == LAYER_STAGE)) {
                            openFolder(mLastOpenFolder, mLastOpenFolderLayer, false);
                            if (mRenamingFolder) {
                                mFolderController.setRenamingFolder(true);
                                mFolderController.clickTitleToRename();
                            }
                        }
                    }

                    // Opens the app tray once the desktop is hidden, starting from the button's
                    // screen rect shifted up 60 px. For example, (300,1700)-(420,1800) becomes
                    // (300,1640)-(420,1740). The tray always opens at pane 0.
                    @Override
                    public void onDesktopHidden(boolean animating) {
                        Rect r = RectPool.obtainRect();
                        mAppTrayButton.getGlobalVisibleRect(r);
                        r.offset(0, -60);
                        mAppTrayController.setOriginRect(r);
                        RectPool.recycleRect(r);
                        mFadeView.setColor(getResources()
                                .getColor(R.color.apptray_background_color));
                        mAppTrayController.moveToPane(0); /* TODO Restore last open AppTray pane */
                        mAppTrayController.open(animating);
                    }

                    @Override
                    public void onDesktopShown() {
                        mAppTrayButton.setEnabled(true);
                    }

                    @Override
                    public boolean isHintAllowed(Info widget, DesktopRect hintRect,
                            GridSize minSize) {
                        // Every hint is allowed, whatever widget, rect or size is passed.
                        return true;
                    }

                    @Override
                    public void onLaunchCmzUiClicked() {
                        openCustomizationUi();
                    }

                    @Override
                    public void onCustomizationDone() {
                        mDesktopCustomized = true;
                        checkCustomizationDone();
                    }

                    @Override
                    public void onDeletePaneButtonClicked() {
                        // The managed dialog is created once in onCreateDialog. Its OK button
                        // removes the current pane.
                        showDialog(DIALOG_DESKTOP_DELETE_PANE);
                    }
                });

        // Items dropped from the CUI onto the desktop apply a theme or a static wallpaper. Other
        // info types are ignored.
        mDesktopController.setOnDropInfoListener(new CuiController.OnDropInfoListener() {
            @Override
            public void onInfoDropped(Info info) {
                if (info instanceof ThemeInfo) {
                    mCuiController.stageThemeChange((ThemeInfo)info);
                } else if (info instanceof StaticWallpaperInfo) {
                    mCuiController.setWallpaper((StaticWallpaperInfo)info);
                }
            }
        });
    }

    /**
     * Folder callbacks adjust the tray's drop zone, route clicks through the same rules as the
     * tray, rename through the flow and keep desktop and stage folders in sync after transfers.
     */
    private void createFolderLayer() {
        final FolderListener folderListener = new FolderListener() {

            @Override
            public void onCancelHint() {
                closeFolder(true);
            }

            @Override
            public void onItemPickedUp() {
                // The drop zone is enabled while a folder item is picked up and disabled when it
                // is dropped.
                mAppTrayController.setDropZoneEnabled(true);
            }

            @Override
            public void onItemDropped() {
                mAppTrayController.setDropZoneEnabled(false);
            }

            @Override
            public void onInfoClicked(Info info, Rect screenVisibleBounds) {
                mActivityFlow.onInfoClicked(info, LAYER_FOLDER, screenVisibleBounds);
                if (info instanceof ActivityInfo) {
                    mStatistics.registerActivityStart((ActivityInfo)info);
                }
            }

            @Override
            public void onInfoClickedInEditMode(Info info, Rect screenVisibleBounds) {
                if (info instanceof ActivityInfo) {
                    ActivityInfo ai = (ActivityInfo)info;
                    if (mPackageLoader.isUninstallable(ai)) {
                        uninstallApplication(ai);
                    } else if (!mPackageLoader.getPackageSet()
                            .contains(ai.getPackageName())) {
                        // if package is already removed, just
                        // remove the activities from the tray.
                        mPackageLoader.removePendingPackage(ai.getPackageName());
                        mPackageLoader.storePendingPackageChanges();
                        mPackageLoader.packageRemoved(ai.getPackageName());
                    } else if (!mPackageLoader.isActivityInstalled(ai)) {
                        // If the package is installed but the activity is gone
                        // tell the package loader to see if any activities can
                        // be removed.
                        mPackageLoader.packageChanged(ai.getPackageName());
                    }
                }
            }

            @Override
            public void onInfoClickedInShareMode(Info info, Rect screenVisibleBounds) {
                if (info instanceof ActivityInfo && ((ActivityInfo)info).isSharable()) {
                    mAppShareController.showAppShareDialog(info);
                }
            }

            // Renames start from the folder's label, or from mSavedFolderText when
            // checkSavedFolderText is set. Both outcomes call onRenameFinished, and only a success
            // is announced. A null folder does nothing.
            @Override
            public void onRenameFolder(InfoGroup info,
                    final FolderListener.OnRenameFinishedListener listener, boolean checkSavedFolderText) {
                if (info != null) {
                    String name = info.getLabel();
                    if (checkSavedFolderText) {
                        name = mSavedFolderText;
                    }
                    mActivityFlow.setFolderName(info, name, new HomeActivityFlow.OnFolderRenameListener() {

                        @Override
                        public void onFolderRenamed(String name) {
                            listener.onRenameFinished();

                            if (mAccessibilityHelper.isEnabled()) {
                                String announcement = String.format(
                                        getString(R.string.home_accessibility_folder_renamed),
                                        name);
                                mAccessibilityHelper.sendEventDelayed(
                                        AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED,
                                        announcement, 300);
                            }
                        }

                        @Override
                        public void onFolderCanceled() {
                            listener.onRenameFinished();
                        }
                    });
                }
            }

            // A cancelled transfer puts the item back into the group on the desktop and stage
            // views.
            @Override
            public void onTransferCanceled(InfoGroup infoGroup) {
                mDesktopController.itemAddedTo(infoGroup);
                if (mStageController != null) {
                    mStageController.itemAddedTo(infoGroup);
                }
            }

            // After a completed transfer, folders left empty on the desktop and stage are removed.
            @Override
            public void onTransferCompleted() {
                mDesktopController.removeEmptyFolders();
                if (mStageController != null) {
                    mStageController.removeEmptyFolders();
                }
            }

            @Override
            public void onDeleteFolder(InfoGroup info) {
                deleteFolderFromApptray(info);
            }
        };

        /* This is the dynamic creation of FolderController object. */
        mFolderController = new FolderController(getApplicationContext(),
                findViewById(R.id.folder_layer), mTransferView, mAdapterHelper, mInfoGroupManager,
                mResourceLoader, mAccessibilityHelper, mPackageLoader);

        mFolderController.setFolderListener(folderListener);
        // The folder controller gets to intercept hover events on the transfer layer.
        mTransferView.setOnInterceptHoverListener(mFolderController);
    }

    private void createAppShareController() {
        mAppShareController = new AppShareController(this);
        mAppShareController
                .setAppShareControllerListener(new AppShareController.AppShareControllerListener() {

                    @Override
                    public void showFbiAppShareDialog(Bundle infoBundle) {
                        // Passing a Bundle makes onCreateDialog build the dialog once and
                        // onPrepareDialog fill it from the bundle on each show.
                        showDialog(DIALOG_FBI_APP_SHARE, infoBundle);
                    }
                });
    }

    /**
     * Drops on the trashcan go to the flow's delete logic. The item is removed when the trashcan
     * closes, unless the drag was a copy.
     */
    private void createTrashcan() {
        View trashcanLayer = findViewById(R.id.trashcan_layer);
        mTrashcanController = new TrashcanController(getApplicationContext(),
                trashcanLayer, mAccessibilityHelper);
        mTrashcanController
                .setTrashcanControllerListener(new TrashcanController.TrashcanControllerListener() {
                    // Set at each drop from shouldCopyTransferItem. onClosed reads it to skip
                    // removing an item that was only being copied.
                    private boolean mIsCancelTransferOnly;

                    @Override
                    public void onDrop(Info info, TransferTarget.DropListener listener) {
                        // Remove Info if not just a transfer.
                        mIsCancelTransferOnly = mTransferView.shouldCopyTransferItem();

                        mActivityFlow.onDeleteDrop(mInfoGroupManager, info, listener,
                                mIsCancelTransferOnly);
                    }

                    // Removes the trashed item unless it was a copy. If an accepted delete was
                    // waiting, the trashcan is also hidden and the button shown again outside the
                    // CUI.
                    @Override
                    public void onClosed() {
                        // mTrashcanController is null once the activity has been destroyed.
                        if (mTrashcanController != null) {
                            Info info = mTrashcanController.getTrashInfo();
                            if (info != null && !mIsCancelTransferOnly) {
                                removeInfo(info);
                            }
                            if (mWaitingForTrashcanClose) {
                                if (!mCuiController.isOpen()) {
                                    showAppTrayButton(true);
                                }
                                mTrashcanController.hide();
                                mWaitingForTrashcanClose = false;
                            }
                        }
                    }

                    // Once the trashcan is gone and the CUI is still open, the CUI comes back. On
                    // non-extra-large screens the stage is hidden again.
                    @Override
                    public void onHidden() {
                        // mTrashcanController is null once the activity has been destroyed.
                        if (mTrashcanController != null && !mTrashcanController.isShowing()) {
                            if (mCuiController.isOpen()) {
                                if (!mCuiController.isVisible()) {
                                    mCuiController.show(true);
                                }
                                if (mStageController != null && !mIsScreenExtraLarge) {
                                    mStageController.hide(true);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * CUI menu actions add activities, shortcuts and widgets through the flow. Opening the
     * wallpaper or theme menu locks the desktop against interaction.
     */
    private void createCustomizationUi() {
        View cuiLayer = findViewById(R.id.cui_layer);
        mCuiController = new CuiController(getApplicationContext(), cuiLayer,
                mAdapterHelper, mTransferView, mWidgetManager);
        mCuiController.setCallback(new CuiMenu.Callback() {
            @Override
            public void onItemPickedUp() {
                if (mCuiController != null && mCuiController.isOpen()) {
                    hideCuiAndOpenStageTrashcan();
                }
            }

            @Override
            public void addActivity(com.sonyericsson.home.layer.cui.ShortcutInfo info) {
                // Only a resolve info with both package and class names that PackageLoader knows
                // gets added. Unknown activities are dropped silently.
                String pkgName = info.getResolveInfo().activityInfo.packageName;
                String clsName = info.getResolveInfo().activityInfo.name;
                if (pkgName != null && clsName != null) {
                    ActivityInfo appInfo = mPackageLoader.getActivityInfo(pkgName,
                            clsName);
                    if (appInfo != null) {
                        mActivityFlow.addActivity(appInfo);
                    }
                }
            }

            @Override
            public void addShortcut(com.sonyericsson.home.layer.cui.ShortcutInfo info) {
                // Asks the chosen app for a shortcut. onActivityResult under
                // REQUEST_CREATE_SHORTCUT adds it once the desktop has synced.
                Intent shortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);

                android.content.pm.ActivityInfo actInfo = info.getResolveInfo().activityInfo;
                shortcutIntent.setClassName(actInfo.packageName, actInfo.name);

                mActivityFlow.startActivitySafelyForResult(shortcutIntent,
                        REQUEST_CREATE_SHORTCUT);
            }

            @Override
            public void addWidget(com.sonyericsson.home.layer.cui.WidgetInfo info) {
                ComponentName component = info.getAppWidgetInfo().provider;
                String packageName = component.getPackageName();
                String className = component.getClassName();

                // Plain app widgets are registered asynchronously and then prepared, which may
                // open their configuration. The two advanced widget types go straight to the flow.
                // Unknown types are ignored.
                switch (info.getType()) {
                    case com.sonyericsson.home.layer.cui.WidgetInfo.WIDGET_TYPE_VANILLA_WIDGET:
                        // Android widget
                        WidgetManager.AppWidgetRegisteredCallback callback =
                                new WidgetManager.AppWidgetRegisteredCallback() {
                                    @Override
                                    public void onAppWidgetRegistered(ComponentName c, int id) {
                                        prepareWidget(id);
                                    }
                                };
                        mWidgetManager.registerAppWidgetAsync(className, packageName, callback);
                        break;

                    case com.sonyericsson.home.layer.cui.WidgetInfo.WIDGET_TYPE_ADVWIDGET:
                        // Advanced widget
                        mActivityFlow.addAdvWidget(packageName, className);
                        break;

                    case com.sonyericsson.home.layer.cui.WidgetInfo.WIDGET_TYPE_ADVWIDGET_LEGACY:
                        // Legacy advanced widget
                        mActivityFlow.addAdvWidgetLegacy(packageName);
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onMenuChanged(CuiMenu.Type menuType) {
                // A null menu type makes the desktop interactable again. WALLPAPERS and THEMES
                // disable interaction, and every other menu enables it.
                if (menuType == null) {
                    mDesktopController.setInteractable(true);
                    return;
                }

                switch (menuType) {
                    case WALLPAPERS:
                        // Fallthrough
                    case THEMES:
                        mDesktopController.setInteractable(false);
                        break;

                    default:
                        mDesktopController.setInteractable(true);
                        break;
                }
            }
        });
    }

    /**
     * Shows the trashcan and clears any pending delete. On non-extra-large screens it shows the
     * stage so stage items can be dropped there, and it hides the CUI while it is visible. Called
     * when an item is picked up with the CUI open.
     */
    void hideCuiAndOpenStageTrashcan() {
        // Show the trash can
        if (mTrashcanController != null) {
            mTrashcanController.show();
            mWaitingForTrashcanClose = false;
        }
        // If a Stage item is picked we need to show the StageController.
        if (mStageController != null && (!mIsScreenExtraLarge)) {
            mStageController.show(true);
        }
        if (mCuiController.isVisible()) {
            mCuiController.hide(true);
        }
    }

    /**
     * The stage exists only if the layout has the stage_layer stub. Otherwise mStageController
     * stays null, which is why every stage call in this class is null-checked.
     */
    private void createStage(Object model) {
        final Object stageModel = model;
        ViewStub stageStub = (ViewStub)findViewById(R.id.stage_layer);
        if (stageStub != null) {
            mStageController = new StageController(getApplicationContext(), stageStub,
                    mTransferView, mPackageLoader, mResourceLoader, mAdapterHelper,
                    mInfoGroupManager, mAccessibilityHelper);

            mStageController.setStageControllerListener(new StageController.StageControllerListener() {
                @Override
                public void onInfoClicked(Info info, Object clickedFrom) {
                    // clickedFrom is passed to the flow unchanged. resolveRect later turns it into
                    // a Rect for the stage.
                    mActivityFlow.onInfoClicked(info, LAYER_STAGE, clickedFrom);

                    if (info instanceof ActivityInfo) {
                        mStatistics.registerActivityStart((ActivityInfo)info);
                    }
                }

                @Override
                public void onLongPress() {
                    Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(50);
                }

                @Override
                public void onClick() {
                }

                @Override
                public void onItemPickedUp() {
                    if (mCuiController != null && mCuiController.isOpen()) {
                        hideCuiAndOpenStageTrashcan();
                    }
                }

                @Override
                public void onCreateFolder(
                        final StageController.StageControllerListener.OnCreateFolderCompletedListener listener,
                        boolean checkSavedName) {
                    String name = null;
                    if (checkSavedName) {
                        name = mSavedFolderText;
                    }
                    mActivityFlow.confirmFolderCreate(new HomeActivityFlow.OnFolderCreatedListener() {
                        @Override
                        public void onFolderConfirmed(String name) {
                            listener.onConfirmed(name);
                        }

                        @Override
                        public void onFolderCanceled() {
                            listener.onCanceled();
                        }
                    }, name);
                }

                @Override
                public void onInfoRemoved(Info info) {
                    removeInfo(info);
                }

                @Override
                public void onLoadCompleted() {
                    // The stage view is looked up and shown only when loading completes.
                    mStageView = findViewById(R.id.stage_layer);
                    mStageView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onCustomizationDone() {
                    mStageCustomized = true;
                    checkCustomizationDone();
                }
            });

            if (stageModel != null) {
                mStageController.setRetainedModel(stageModel);
            } else {
                mStageController.loadStoredModel();
            }

            // Only with a stage present is the desktop made self-focusable.
            mDesktopController.setSelfFocusable(true);
        }
    }

    /**
     * Checked once at creation. If a hardware keyboard is exposed then, the built-in key map is
     * loaded so onKeyDown can test for printing keys.
     */
    private void setupSmartSlider() {
        Configuration config = getResources().getConfiguration();
        if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            mSmartSliderEnabled = true;
            mKeyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);
        }
    }

    /**
     * Opens a folder only if its source layer can give the icon rect. The rect is the animation
     * origin, and a folder with no rect is silently not opened. Focus is remembered for
     * closeFolder. The top padding equals the action bar height while the bar shows, otherwise 0.
     */
    private void openFolder(InfoGroup folder, int sourceLayer, boolean animate) {
        Rect sourceRect = RectPool.obtainRect();
        boolean calculated = false;
        switch (sourceLayer) {
            case LAYER_APPTRAY:
                calculated = mAppTrayController.getIconRect(folder.getUniqueId(), sourceRect);
                break;
            case LAYER_STAGE:
                calculated = mStageController.getIconRect(folder.getUniqueId(), sourceRect);
                break;
            case LAYER_DESKTOP:
                calculated = mDesktopController.getIconRect(folder.getUniqueId(), sourceRect);
                break;
            default:
                // Only APPTRAY, STAGE and DESKTOP are valid sources. Any other layer id throws.
                throw new IllegalArgumentException();
        }

        if (calculated) {
            rememberFocus();
            mLastOpenFolderLayer = sourceLayer;
            // Respect ActionBar if showing
            ActionBar actionBar = getActionBar();
            if (actionBar.isShowing()) {
                mFolderController.setPaddingTop(actionBar.getHeight());
            } else {
                mFolderController.setPaddingTop(0);
            }
            mFolderController.openFolder(folder, sourceRect, animate);
        }
        RectPool.recycleRect(sourceRect);
    }

    /**
     * Edit mode exists only for the app tray and only while it is open. Any other layer throws.
     * The layer is recorded before the checks, so a reopen after recreation targets the tray.
     */
    private void openFolderInEditMode(InfoGroup folder, int sourceLayer, boolean animate) {
        mLastOpenFolderLayer = sourceLayer;
        Rect sourceRect = RectPool.obtainRect();
        switch(sourceLayer) {
            case LAYER_APPTRAY:
                boolean calculated = mAppTrayController.getIconRect(folder.getUniqueId(),
                        sourceRect);
                if (!mAppTrayController.isOpen()) {
                    // This should never happen...
                    // editMode on Apptray is only supported when the Apptray
                    // is open.
                    LogUtil.reportError(LOG_TAG,
                            "openFolderInEditMode called when AppTray wasn't open");
                } else {
                    rememberFocus();
                    if (calculated) {
                        mFolderController.openFolderInEditMode(folder, sourceRect, animate);
                    }
                    RectPool.recycleRect(sourceRect);
                }
                return;

            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Same rules as openFolderInEditMode, but the folder opens in share mode.
     */
    private void openFolderInShareMode(InfoGroup folder, int sourceLayer, boolean animate) {
        mLastOpenFolderLayer = sourceLayer;
        Rect sourceRect = RectPool.obtainRect();
        switch(sourceLayer) {
            case LAYER_APPTRAY:
                boolean calculated = mAppTrayController.getIconRect(folder.getUniqueId(),
                        sourceRect);
                if (!mAppTrayController.isOpen()) {
                    // This should never happen...
                    // shareMode on Apptray is only supported when the Apptray
                    // is open.
                    LogUtil.reportError(LOG_TAG,
                            "openFolderInShareMode called when AppTray wasn't open");
                } else {
                    rememberFocus();
                    if (calculated) {
                        mFolderController.openFolderInShareMode(folder, sourceRect, animate);
                    }
                    RectPool.recycleRect(sourceRect);
                }
                return;

            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Closing also gives focus back to whatever held it when the folder opened.
     */
    private void closeFolder(boolean animate) {
        mFolderController.closeFolder(animate);
        restoreFocus();
    }

    private void rememberFocus() {
        mHistoryFocus = getCurrentFocus();
    }

    /**
     * Focus is restored at most once. The field is cleared so a second close does nothing.
     */
    private void restoreFocus() {
        if (mHistoryFocus != null) {
            mHistoryFocus.requestFocus();
            mHistoryFocus = null;
        }
    }

    private void createAccessibilityHelper() {
        mAccessibilityHelper = new AccessibilityHelper(
                getWindow().getDecorView());
        // Turning accessibility on or off refreshes every controller's views, since content
        // descriptions and behaviour depend on that state.
        mAccessibilityHelper.setStateChangeListener(new AccessibilityHelper.StateChangeListener() {
            @Override
            public void onStateChanged(boolean enabled) {
                refreshControllers();
            }
        });
    }

    /**
     * The whole-layer refresh. refreshControllers(Info) below refreshes a single item. The stage
     * is skipped when the layout has none.
     */
    private void refreshControllers() {
        mAppTrayController.notifyChangedInfos();
        mDesktopController.notifyChangedInfos();
        mFolderController.notifyChangedInfos();
        mInfoGroupManager.notifyChangedInfos();
        if (mStageController != null) {
            mStageController.notifyChangedInfos();
        }
    }

    /**
     * A badge change updates the cached resources for that activity if it is cached, then
     * refreshes only that item on every layer. The listener is removed in onDestroy.
     */
    private void createBadgeListener() {
        mBadgeManager = ((HomeApplication)getApplication()).getBadgeManager();
        mBadgeListener = new BadgeManager.BadgeListener() {
            @Override
            public void onBadgeChanged(ActivityInfo info, String badge) {
                ResourceLoader.InfoResources infoResources = mResourceLoader.getCacheValue(info);
                if (infoResources != null) {
                    infoResources.badgeMessage = badge;
                }
                refreshControllers(info);
            }
        };
        mBadgeManager.addBadgeListener(mBadgeListener);
    }

    private BadgeManager.BadgeListener mBadgeListener;

    /**
     * Of all cache updates, only the STK activity refreshes the controllers. The callback is
     * unregistered in onDestroy.
     */
    private void createStkResourceCacheListener() {
        mCacheItemUpdatedCallback = new ResourceLoader.CacheItemUpdatedCallback() {
            @Override
            public void cacheItemUpdated(Info changedInfo) {
                if (STK_ACTIVITY_INFO.equals(changedInfo)) {
                    refreshControllers(changedInfo);
                }
            }
        };
        mResourceLoader.registerCacheItemUpdatedCallback(mCacheItemUpdatedCallback);
    }

    private void refreshControllers(Info info) {
        mAppTrayController.notifyChangedInfo(info);
        mDesktopController.notifyChangedInfo(info);
        mFolderController.notifyChangedInfo(info);
        mInfoGroupManager.notifyChangedInfo(info);
        if (mStageController != null) {
            mStageController.notifyChangedInfo(info);
        }
    }

    /**
     * Returns a Rect given as-is. For DESKTOP and STAGE, an Integer is converted by that
     * controller into a new Rect. A null destination, another layer or a non-Integer on those
     * layers fails, with IllegalArgumentException or ClassCastException.
     */
    private Rect resolveRect(int layer, Object dest) {
        if (dest == null) {
            throw new IllegalArgumentException();
        }

        Rect result;
        if (dest instanceof Rect) {
            result = (Rect)dest;
        } else {
            result = new Rect();
            switch (layer) {
                case LAYER_DESKTOP:
                    mDesktopController.calculateRect((Integer)dest, result);
                    break;

                case LAYER_STAGE:
                    mStageController.calculateRect((Integer)dest, result);
                    break;

                default:
                    throw new IllegalArgumentException();
            }
        }
        return result;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // For a MAIN intent, which is pressing HOME while home is shown, all transient state is
        // reset. Animations run unless FLAG_ACTIVITY_BROUGHT_TO_FRONT is set, meaning home was
        // just brought forward.
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            // Animate only when Home was not just brought to the front.
            boolean animate = (intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                    != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;

            // If any drag action is in progress, terminate it
            mTransferView.cancelTransfer();

            // Remove any pending widgets
            if (mAdvWidgetManager.hasPendingWidgets()) {
                mAdvWidgetManager.cleanupPendingWidgets();
            }

            mDesktopController.removeResizeFrameIfNeeded();

            // Dismiss any dialogs we may have open.
            removeDialog(DIALOG_DESKTOP_DELETE_PANE);
            if (mCurrentDialog != null) {
                mCurrentDialog.cancel();
            }

            // Close any open folders.
            if (mFolderController.isOpen()) {
                closeFolder(animate);
            }

            // Return to desktop if AppTray is open.
            if (mAppTrayController.isOpen() && mAppTrayController.isSyncCompleted()) {
                closeApptrayAndShowDesktop(animate);
            } else if (animate) {
                if (!mCuiController.isOpen()) {
                    mDesktopController.moveToPane(mDesktopController.getHomePane(), animate);
                } else {
                    closeCustomizationUi();
                }
            }

            mFolderController.setRenamingFolder(false);

            // Hide keyboard (if visible) when HOME button is pressed.
            View v = getWindow().peekDecorView();
            if (v != null && v.getWindowToken() != null) {
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            // onResume reads this to force-cancel transfers and to keep the delete dialog open.
            mHomeButtonPressed = true;
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // The search query goes straight to the app tray controller.
            mAppTrayController.startSearchQuery(query);
        } else if (ACTION_LOCATE_INFO.equals(intent.getAction())) {
            handleLocateInfoIntent(intent);
        }
    }

    /**
     * Works only while the tray is open. A missing id gives -1. A folder with EXTRA_OPEN_FOLDER is
     * opened, any other found item is located and wiggled, and the search model is cleared in both
     * cases.
     */
    private void handleLocateInfoIntent(Intent intent) {
        if (mAppTrayController != null && mAppTrayController.isOpen()) {
            boolean openFolder = intent.getBooleanExtra(EXTRA_OPEN_FOLDER, false);
            long infoUniqueId = intent.getLongExtra(EXTRA_INFO_UNIQUE_ID, -1);
            Info info = SearchAdapterHelper.getInfo(infoUniqueId);
            if (openFolder && info instanceof InfoGroup) {
                locateAndOpenFolderInAppTray((InfoGroup)info);
            } else if (!openFolder && info != null) {
                locateAndWiggleItemInAppTray(info);
            }
            SearchAdapterHelper.clearModel();
        }
    }

    /**
     * The FBI share dialog is built by AppShareDialog and tracked in mCurrentDialog while shown,
     * replacing and dismissing any other tracked dialog. The delete-pane dialog removes the
     * current desktop pane on OK. Unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_FBI_APP_SHARE:
                mFbiAppShareDialog = new AppShareDialog(this);
                mFbiAppShareDialog.setDialogListener(new AppShareDialog.AppShareDialogListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {
                        if (mCurrentDialog != null) {
                            mCurrentDialog.dismiss();
                        }

                        mCurrentDialog = (Dialog)dialog;
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mCurrentDialog == dialog) {
                            mCurrentDialog = null;
                        }
                    }
                });
                dialog = mFbiAppShareDialog.createDialog();
                break;

            case DIALOG_DESKTOP_DELETE_PANE: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.home_desktop_delete_pane_content_txt));
                builder.setPositiveButton(R.string.home_desktop_delete_dialog_ok_button_txt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mDesktopController.removeCurrentPane();
                            }
                        });
                builder.setNegativeButton(R.string.home_desktop_delete_dialog_cancel_button_txt,
                        null);
                dialog = builder.create();
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);

        switch (id) {
            case DIALOG_FBI_APP_SHARE:
                // Fills the reused share dialog from the bundle passed to showDialog.
                mFbiAppShareDialog.prepareDialog(dialog, args);
                break;

            default:
                break;
        }
    }

    private AppShareDialog mFbiAppShareDialog;

    /**
     * The action bar menu belongs to the app tray. When the tray was open before recreation, its
     * earlier mode is switched on again once the menu exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.apptray_actionbar_menu, menu);
        mAppTrayController.onActionBarCreated(menu, mAppShareController.isAppShareEnabled());

        if (mLastState != null && mLastState.apptrayIsOpen) {
            mAppTrayController.switchToMode(AppTrayController.AppTrayMode.valueOf(mLastState.apptrayMode));
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        mAppTrayController.onActionBarPrepared();
        return true;
    }

    /**
     * The tray controller sees each item first. Anything it does not consume goes to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Let app tray controller handle the menu click
        boolean eaten = mAppTrayController.onActionBarMenuItemClicked(item.getItemId());
        if (!eaten) {
            eaten = super.onOptionsItemSelected(item);
        }
        return eaten;
    }

    /**
     * Back closes the first of these that is open: a folder, the app tray, the resize frame, then
     * the CUI. The tray may consume back itself, and the CUI closes only when its own handler
     * returns true. With none open, back does nothing and the activity is not finished.
     */
    @Override
    public void onBackPressed() {
        if (mFolderController.isOpen()) {
            closeFolder(true);
            return;
        }

        if (mAppTrayController.isOpen()) {
            boolean eaten = mAppTrayController.onBackPressed();
            if (!eaten) {
                closeApptrayAndShowDesktop(true);
            }
            return;
        }

        if (mDesktopController.hasResizeFrame()) {
            mDesktopController.removeResizeFrameIfNeeded();
            return;
        }

        if (mCuiController.isOpen()) {
            if (mCuiController.onBackPressed()){
                closeCustomizationUi();
            }
            return;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With a hardware keyboard, any printing key clicks the desktop's smart slider view if one
        // is found.
        if (mSmartSliderEnabled && mKeyCharacterMap.isPrintingKey(keyCode)) {
            View smartSliderView = mDesktopController.findSmartSliderView();
            if (smartSliderView != null) {
                smartSliderView.performClick();
                return true;
            }
        }
        /* Consume menu key if apptray is closed */
        if (!mAppTrayController.isOpen() && keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = super.onKeyUp(keyCode, event);
        // An unhandled, not-cancelled SEARCH key release starts a global search with an empty
        // query.
        if (!handled && keyCode == KeyEvent.KEYCODE_SEARCH &&
                (event.getFlags() & KeyEvent.FLAG_CANCELED) == 0) {
            startSearch("", false, null, true);
            handled = true;
        }
        return handled;
    }

    /**
     * Returns true here when customization as defined in
     * {@link #mCustomizationDone} is set to true.
     *
     * @return Whether customization is done.
     */
    public boolean isCustomizationDone() {
        return mCustomizationDone;
    }

    /**
     * Return if activity paused
     *
     * @return Activity paused or not
     */
    public boolean isOnPause() {
        return mOnPause;
    }

    /**
     * Results that add items are queued with addOnSyncCompletedCallback, so they run only after
     * the desktop has synced and are not lost if it recreates. A cancelled or empty widget
     * configuration deletes the pending widget id.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case REQUEST_CREATE_SHORTCUT:
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // We must wait with doing anything until the desktop
                        // has been synced, in case it recreates while we try
                        // to add it. this would cause the add to be lost.
                        final Bundle finalExtras = extras;
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                mActivityFlow.addShortcut(finalExtras);
                            }
                        };
                        mDesktopController.addOnSyncCompletedCallback(runnable);
                    }
                    break;

                case REQUEST_WIDGET_CONFIGURE:
                    // The id comes from the result data, and the configuring id is cleared now,
                    // although the add itself waits for sync.
                    final int finalAppWidgetId =
                            WidgetManager.getWidgetId(data);

                    // See note above for REQUEST_CREATE_SHORTCUT.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            finishAddWidget(finalAppWidgetId);
                        }
                    };
                    mDesktopController.addOnSyncCompletedCallback(runnable);
                    mCurrentlyConfiguringWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
                    break;

                case REQUEST_PICK_WIDGET_DIALOG:
                    // The picker's choice, or -1 if it is missing, is passed to the advanced
                    // widget manager with this host's id after sync.
                    final int selected = data.getIntExtra("selected", -1);
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            mAdvWidgetManager.onWidgetPickerResult(mAdvWidgetHost.getId(),
                                    selected);
                        }
                    };
                    mDesktopController.addOnSyncCompletedCallback(r);
                    break;

                default:
                    // Do nothing.
                    break;
            }
        } else {
            switch (requestCode) {
                case REQUEST_WIDGET_CONFIGURE:
                    // Without data, the id remembered in prepareWidget is used. Otherwise the
                    // extra is read, defaulting to INVALID_APPWIDGET_ID. Either way the id is
                    // deleted after sync, and the drop state is reset.
                    int appWidgetId =
                            (data == null
                            ? mCurrentlyConfiguringWidgetId
                            : data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                    AppWidgetManager.INVALID_APPWIDGET_ID));
                    mIsItemDropped = false;
                    mCurrentlyConfiguringWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
                    final int finalAppWidgetId = appWidgetId;
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            mWidgetManager.deleteAppWidgetId(finalAppWidgetId);
                        }
                    };
                    mDesktopController.addOnSyncCompletedCallback(runnable);
                    break;

                default:
                    // Do nothing.
                    break;
            }
        }
    }

    /**
     * Does nothing once destroyed or for an invalid id. Widgets with a configuration activity
     * start it and finish in onActivityResult. Others are placed at once.
     */
    private void prepareWidget(int appWidgetId) {
        if (!mAlive) return;

        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            Intent intent = mWidgetManager.getWidgetConfigureIntent(appWidgetId);
            if (intent != null) {
                mCurrentlyConfiguringWidgetId = appWidgetId;
                mActivityFlow.startActivitySafelyForResult(intent, REQUEST_WIDGET_CONFIGURE);
            } else {
                finishAddWidget(appWidgetId);
            }
        }
    }

    /**
     * A dropped widget is placed with dropWidget, any other through the flow. On failure the id is
     * deleted so it does not linger, and the drop flag is always reset.
     */
    private void finishAddWidget(int widgetId) {
        boolean failed =
                mIsItemDropped ? !mDesktopController.dropWidget(widgetId)
                        : !mActivityFlow.addWidget(widgetId);

        if (failed) {
            mWidgetManager.deleteAppWidgetId(widgetId);
        }
        mIsItemDropped = false;
    }

    /**
     * Frees what each removed item owns: a widget id, an advanced widget, a stored shortcut bitmap
     * or a group in InfoGroupManager. Other types need no cleanup.
     */
    private void removeInfo(Info info) {
        if (info instanceof WidgetInfo) {
            TrackingUtil.trackEvent("WidgetRemoved",
                    ((WidgetInfo)info).getName(), 0);
            mWidgetManager.deleteAppWidgetId(((WidgetInfo)info).getId());
        } else if (info instanceof AdvWidgetInfo) {
            TrackingUtil.trackEvent("WidgetRemoved",
                    ((AdvWidgetInfo)info).getClassName(), 0);
            mAdvWidgetManager.widgetRemoved((AdvWidgetInfo)info);
        } else if (info instanceof ShortcutInfo) {
            String node = ((ShortcutInfo)info).getBitmapResourceName();
            if (node != null) {
                Storage.removeBitmap(getApplicationContext(), node);
            }
        } else if (info instanceof InfoGroup) {
            mInfoGroupManager.remove((InfoGroup)info);
        }
    }

    /**
     * Host interface for advanced widgets. Full-screen effects are attached to the placeholder
     * from onCreate, and picker and configuration results are routed back to mAdvWidgetManager
     * using this host's id.
     */
    private final AdvWidgetHost mAdvWidgetHost = new AdvWidgetHost() {
        @Override
        public void addFullScreenEffect(View view) {
            mFullScreenEffectPlaceholder.addView(view);
        }

        @Override
        public void removeFullScreenEffect(View view) {
            mFullScreenEffectPlaceholder.removeView(view);
        }

        @Override
        public void onConfigured(int result) {
            mAdvWidgetManager.onConfigured(getId(), result);
        }

        // Launches the external picker with the package, title and the optional subtitles and
        // descriptions. If it is not installed, the error is only logged and no result arrives.
        @Override
        public void showWidgetPicker(String packageName, String title,
                String[] subtitles, String[] descriptions) {
            Intent i = new Intent();
            i.setClassName("com.sonyericsson.widgetpicker",
                    "com.sonyericsson.widgetpicker.WidgetPicker");
            i.putExtra("package", packageName);
            i.putExtra("title", title);
            if (subtitles != null) {
                i.putExtra("subtitles", subtitles);
            }
            if (descriptions != null) {
                i.putExtra("descriptions", descriptions);
            }
            try {
                startActivityForResult(i, REQUEST_PICK_WIDGET_DIALOG);
            } catch (ActivityNotFoundException e) {
                LogUtil.reportError(LOG_TAG, "WidgetPicker is missing", e);
            }
        }
    };

    /**
     * Infra used to setup wallpaper size init/override logic
     */
    private void setWallpaperDimensions() {
        // Passes the current display, the application context and the screen size class to the
        // static setter.
        WallPaperDimensionsSetter.setWallpaperDimensions(
                this.getWindowManager().getDefaultDisplay(),
                getApplicationContext(),
                mIsScreenExtraLarge);
    }

    /**
     * Stops the nudge loop by removing the pending task. It does nothing until the animation has
     * been loaded at least once.
     */
    private void removeAppTrayButtonAnim() {
        if (mApptrayButtonAnim != null) {
            mAppTrayButton.removeCallbacks(mUpdateAnimationTask);
        }
    }

    /**
     * Schedules the nudge only while not paused and while the tray has been opened fewer than 3
     * times. With a counter of 2 it runs, with 3 it never does. Any pending task is removed first
     * so only one loop exists.
     */
    private void restartAppTrayButtonAnim() {
        if (!mOnPause && mAppTrayController.getAppTrayStartCounter()
                < APPTRAY_BUTTON_ANIMATION_LIMIT) {
            if (mApptrayButtonAnim == null) {
                mApptrayButtonAnim =
                        AnimationUtils.loadAnimation(this, R.anim.apptray_button_nudge);
            }
            mAppTrayButton.removeCallbacks(mUpdateAnimationTask);
            mAppTrayButton
                    .postDelayed(mUpdateAnimationTask,
                            UPDATE_APPTRAY_BUTTON_ANIMATION_INTERVAL);
        }
    }

    /**
     * Does nothing if the CUI is already open. Otherwise it vibrates 50 ms, lets the stage be
     * customized (and hides it on smaller screens), hides the button and action bar and puts the
     * desktop into preview before opening the CUI.
     */
    private void openCustomizationUi() {
        if (!mCuiController.isOpen()) {
            mAdvWidgetManager.defocus();
            Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(50);
            if (mStageController != null) {
                mStageController.setCustomizeEnabled(true);
                if (!mIsScreenExtraLarge) {
                    mStageController.hide(true);
                }
            }
            removeAppTrayButtonAnim();
            hideAppTrayButton(true);
            mDesktopController.hideActionBar(true);
            mDesktopController.enterPreview();
            mCuiController.open(true);
            if (mAccessibilityHelper.isEnabled()) {
                String announcement = getString(R.string.home_accessibility_cui);
                mAccessibilityHelper.sendEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED,
                        announcement);
            }
        }
    }

    /**
     * Reverses openCustomizationUi step by step, also enabling the button, which showAppTrayButton
     * does not do, and refocusing advanced widgets.
     */
    private void closeCustomizationUi() {
        mCuiController.close(true);
        mDesktopController.exitPreview();
        mDesktopController.showActionBar();

        if (mStageController != null) {
            mStageController.setCustomizeEnabled(false);
            if (!mIsScreenExtraLarge) {
                mStageController.show(true);
            }
        }

        restartAppTrayButtonAnim();
        showAppTrayButton(true);
        mAppTrayButton.setEnabled(true);
        mAdvWidgetManager.focus();
    }

    /**
     * Takes a clicked view whose tag holds an activity or a folder and locates that item in the
     * open tray. Other tags, or a closed tray, do nothing.
     */
    public void locateAppOrFolder(View v) {
        if (mAppTrayController != null && mAppTrayController.isOpen()) {
            Object info = v.getTag();
            if (info instanceof ActivityInfo || info instanceof InfoGroup) {
                locateAndWiggleItemInAppTray((Info)info);
            }
        }
    }

    /**
     * An item inside a folder is first scrolled to its folder, and when the pane movement ends the
     * folder opens and the item wiggles. An item at the top level is located and wiggled directly.
     */
    private void locateAndWiggleItemInAppTray(final Info info) {
        if (mAppTrayController != null && mAppTrayController.isOpen()) {
            final InfoGroup folderToOpen =
                    SearchAdapterHelper.getFolderInWhichInfoIsLocated(info);
            if (folderToOpen != null) {
                mAppTrayController.locateItem(folderToOpen, new PaneView.PaneMovementListener() {
                    @Override
                    public void onMovementEnd(int pageNr) {
                        openFolder(folderToOpen, LAYER_APPTRAY, true);
                        mFolderController.applyWiggleAnimationOnItem(info);
                    }
                });
            } else {
                mAppTrayController.locateAndWiggleItem(info);
            }
        }
    }

    private void locateAndOpenFolderInAppTray(final InfoGroup folder) {
        if (mAppTrayController != null && mAppTrayController.isOpen()) {
            // The folder opens only after the tray's pane scroll ends, so the icon rect used by
            // openFolder is current.
            mAppTrayController.locateItem(folder, new PaneView.PaneMovementListener() {
                @Override
                public void onMovementEnd(int pageNr) {
                    openFolder(folder, LAYER_APPTRAY, true);
                }
            });
        }
    }

    /**
     * Chooses the requested orientation from two broadcast sources. A connected accessory has
     * priority, then a started wireless display, then mDefaultOrientation. The last state from
     * each source is kept so either broadcast can decide against the other.
     */
    private class OrientationRequestReceiver extends BroadcastReceiver {

        private static final String EXTRA_WIFI_DISPLAY_STATE =
            "com.velnenor.tvout.wifidisplay.intent.extra.WIFI_DISPLAY_STATE";

        private static final String ACTION_WIFI_DISPLAY_STATE_CHANGED =
            "com.velnenor.tvout.wifidisplay.intent.action.WIFI_DISPLAY_STATE_CHANGED";

        private static final int WIFI_DISPLAY_ORIENTATION = 2;
        public static final int WIFI_DISPLAY_STATE_STARTED = 5;
        public static final int WIFI_DISPLAY_STATE_UNKNOWN = -1;

        private static final String EXTRA_ACCESSORY_CONFIGURATION_TYPES =
            "com.sonyericsson.extras.liveware.extra.EXTRA_ACCESSORY_CONFIGURATION_TYPES";
        private static final String EXTRA_ACCESSORY_CONNECTION_STATE =
            "com.sonyericsson.extras.liveware.extra.EXTRA_ACCESSORY_CONNECTION_STATE";
        private static final String ACCESSORY_CONFIGURATION_CHANGE =
            "com.sonyericsson.extras.liveware.ACCESSORY_CONFIGURATION_CHANGE";

        private static final int ACCESSORY_CONNECTION_STATE_DISCONNECTED = 0;
        private static final int ACCESSORY_CONNECTION_STATE_CONNECTED = 1;

        private static final int ACCESSORY_ORIENTATION = 4;
        private static final int ACCESSORY_CONFIGURATION_TYPE_ORIENTATION = 1;

        /**
         * Both states start as disconnected and unknown, so until a broadcast arrives, the default
         * orientation applies.
         */
        private int mAccessoryConnectionState = ACCESSORY_CONNECTION_STATE_DISCONNECTED;
        private int mWifiDisplayState = WIFI_DISPLAY_STATE_UNKNOWN;

        /**
         * Register the receiver to listen for orientation changes.
         */
        public void register() {
            IntentFilter filter = new IntentFilter(ACCESSORY_CONFIGURATION_CHANGE);
            filter.addAction(ACTION_WIFI_DISPLAY_STATE_CHANGED);
            // Registered on the activity for both actions. The pairing with unregister is kept by
            // onStart and onStop.
            HomeActivity.this.registerReceiver(this, filter);
        }

        /**
         * Unregister the receiver.
         */
        public void unregister() {
            HomeActivity.this.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only accessory broadcasts with the orientation bit set in their types change
            // anything. Connected applies ACCESSORY_ORIENTATION. Disconnected falls back to the
            // wireless display orientation if that display started, else to the default.
            if (ACCESSORY_CONFIGURATION_CHANGE.equals(intent.getAction())) {
                Bundle b = intent.getExtras();
                if (b != null) {
                    int types = b.getInt(EXTRA_ACCESSORY_CONFIGURATION_TYPES, 0);
                    if ((types & ACCESSORY_CONFIGURATION_TYPE_ORIENTATION) != 0) {
                        mAccessoryConnectionState = b.getInt(
                                EXTRA_ACCESSORY_CONNECTION_STATE,
                                ACCESSORY_CONNECTION_STATE_DISCONNECTED);

                        if (mAccessoryConnectionState == ACCESSORY_CONNECTION_STATE_CONNECTED) {
                            setRequestedOrientation(ACCESSORY_ORIENTATION);
                        } else if (mAccessoryConnectionState
                                == ACCESSORY_CONNECTION_STATE_DISCONNECTED) {
                            if (mWifiDisplayState == WIFI_DISPLAY_STATE_STARTED) {
                                setRequestedOrientation(WIFI_DISPLAY_ORIENTATION);
                            } else {
                                setRequestedOrientation(mDefaultOrientation);
                            }
                        }
                    }
                }
            } else if (ACTION_WIFI_DISPLAY_STATE_CHANGED.equals(intent.getAction())) {
                // A wireless display change is applied only while no accessory is connected. For
                // example, a start while an accessory is connected is stored and takes effect when
                // the accessory disconnects.
                mWifiDisplayState = intent.getIntExtra(EXTRA_WIFI_DISPLAY_STATE,
                        WIFI_DISPLAY_STATE_UNKNOWN);
                if (mAccessoryConnectionState == ACCESSORY_CONNECTION_STATE_DISCONNECTED) {
                    if (mWifiDisplayState == WIFI_DISPLAY_STATE_STARTED) {
                        setRequestedOrientation(WIFI_DISPLAY_ORIENTATION);
                    } else {
                        setRequestedOrientation(mDefaultOrientation);
                    }
                }
            }
        }
    }
}
