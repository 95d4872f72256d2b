package com.sonyericsson.home.layer.apptray;

import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.animation.Renderer;
import com.sonyericsson.grid.Grid;
import com.sonyericsson.grid.GridSize;
import com.sonyericsson.home.HomeApplication;
import com.sonyericsson.home.R;
import com.sonyericsson.home.SearchResultFullScreen;
import com.sonyericsson.home.bidi.Utils;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.data.SyncHelper;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.layer.Controller;
import com.sonyericsson.home.layer.InfoGroupManager;
import com.sonyericsson.home.layer.PaneIndicator;
import com.sonyericsson.home.layer.ResourceLoaderUtil;
import com.sonyericsson.home.layer.appshare.webservice.ServerMethodException;
import com.sonyericsson.home.layer.appshare.webservice.WebService;
import com.sonyericsson.home.resourceload.PackageLoader;
import com.sonyericsson.home.resourceload.ResourceLoader;
import com.sonyericsson.home.statistics.Statistics;
import com.sonyericsson.home.statistics.TrackingUtil;
import com.sonyericsson.home.transfer.TransferHandler;
import com.sonyericsson.home.transfer.TransferSource;
import com.sonyericsson.paneview.PaneView;
import com.sonyericsson.storage.NodeManager;
import com.sonyericsson.storage.Root;
import com.sonyericsson.storage.Storage;
import com.sonyericsson.util.AccessibilityHelper;
import com.sonyericsson.util.LogUtil;
import com.sonyericsson.util.PagedList;
import com.sonyericsson.util.RectPool;
import com.sonyericsson.util.SpringDynamics;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * A controller class to handle the main tasks of the app tray.
 */
public class AppTrayController implements Controller {

    /**
     * The AppTrayMode enum represents the different app tray modes.
     */
    public static enum AppTrayMode {
        /**
         * Represents the normal mode of the appTray.
         */
        NORMAL(0),
        /**
         * Represents the rearrange mode of the appTray.
         */
        REARRANGE(1),
        /**
         * Represents the share mode of the appTray.
         */
        SHARE(2),
        /**
         * Represents the uninstall mode of the appTray.
         */
        UNINSTALL(3),
        /**
         * Represents a special mode that is not a mode in the appTray
         * itself but the mode used when search is active.
         */
        BACKGROUND(4);

        /**
         * Numeric code of the mode, kept apart from ordinal() so the mapping used by valueOf(int)
         * does not depend on declaration order.
         */
        private final int mValue;

        private AppTrayMode(int value) {
            mValue = value;
        }

        /**
         * Get the value of this enum instance.
         */
        public int value() {
            return mValue;
        }

        /**
         * Return the AppTrayMode instance that matches the provided int value.
         *
         * @param value The int value of the AppTrayMode instance to return.
         * @return The matching AppTrayMode instance or NORMAL if none was
         *         found.
         */
        public static AppTrayMode valueOf(int value) {
            // This overloads the enum's own valueOf(String) and is a linear scan over the five
            // constants.
            for (AppTrayMode mode : AppTrayMode.values()) {
                if (mode.value() == value) {
                    return mode;
                }
            }
            // Unknown codes fall back to NORMAL rather than throwing, so an out-of-range value
            // always yields a usable mode.
            return NORMAL;
        }
    }

    /**
     * The AppTrayControllerListener interface.
     */
    public interface AppTrayControllerListener {
        /**
         * Notifies the listener that the app tray sync is complete.
         */
        void onSyncCompleted();

        /**
         * Notifies the listener that the app tray customization is done.
         */
        void onCustomizationDone();

        /**
         * Notifies the listener that the app tray has opened.
         */
        void onAppTrayOpened();

        /**
         * Notifies the listener that the app tray has closed. When the close animation
         * is run, this method is called once the animation has ended.
         * @param isCloseAnimation The flag to track whether close animation was run or not.
         *
         */
        void onAppTrayClosed(boolean isCloseAnimation);

        /**
         * Notifies the listener that the back to home action has been clicked.
         */
        void onBackToHomeClicked();

        /**
         * Notifies the listener that an info has been clicked.
         *
         * @param info The clicked info
         * @param origin The rect of the clicked view in the application main frame.
         */
        void onInfoClicked(Info info, Rect origin);

        /**
         * Notifies the listener that an info has been removed from the tray. The
         * info may be moved internally in the tray and this will be signaled as
         * a info removed event followed by a info added event.
         *
         * @param info The removed info
         */
        void onInfoRemoved(Info info);

        /**
         * Notifies the listener that an info has been clicked.
         *
         * @param info The clicked info
         */
        void onInfoClickedInEditMode(Info info);

        /**
         * Notifies the listener that an info has been clicked.
         *
         * @param info The clicked info
         */
        void onInfoClickedInShareMode(Info info);

        /**
         * Notifies the listener that the app tray layout is done.
         */
        void onLayoutDone();

        /**
         * Notifies the listener that the selected section in the actionbar changed mode
         */
        void onModeChanged(AppTrayMode mode);

        /**
         * Called when create folder is triggered.
         *
         * @param listener The listener to handle the event.
         * @param restored If true then a previous folder editor is to be restored.
         */
        void onCreateFolder(OnCreateFolderCompletedListener listener, boolean restored);

        /**
         * Called when a navigation link to CUI is clicked.
         */
        void onOpenCuiActionClicked();

        /**
         * Called when an item is picked up from the app tray.
         */
        void onItemPickedUp();

        /**
         * Called when an item is dropped outside the app tray.
         */
        void onItemTransferCanceled();

        /**
         * Called when an item from the app tray is dropped over a transfer area outside the app
         * tray (typically desktop).
         */
        void onItemTransferToDesktop();

        /**
         * Called when the delete zone has been shown as part of a drag action.
         */
        void onDropZoneShown();

        /**
         * Notifies the listener that a search suggestion has been clicked.
         *
         * @param info the selected info
         */
        void onSearchItemClicked(Info info);

        /**
         * Notifies the listener that the user has attempted to uninstall but that there are no
         * uninstallable items.
         */
        void onNoUninstallableItems();

        /**
         * The OnCreateFolderCompletedListener interface.
         *
         */
        interface OnCreateFolderCompletedListener {
            /**
             * Called when the folding process has been canceled (for example tapping outside the
             * folder name dialog to dismiss it).
             */
            void onCanceled();

            /**
             * Called when the folding process has been confirmed.
             *
             * @param name The name of the new folder.
             */
            void onConfirmed(String name);
        }

        /**
         * Notifies the listener before close folder.
         */
        void onCloseFolder();
    }

    /**
     * The listener for AppTrayController events.
     */
    private AppTrayControllerListener mAppTrayControllerListener;

    static final String TAG = "AppTrayController";

    public static final int SORT_FREE = 0;

    public static final int SORT_ALPHABETICAL = 1;

    public static final int SORT_MOSTUSED = 2;

    public static final int SORT_RECENTLYINSTALLED = 3;

    /**
     * Name of the storage entity that holds the free-order model; the same name is used for
     * reading, writing and removing the write callback.
     */
    private static final String STORAGE_ENTITY_NAME = "apptray";

    private static final String STORAGE_VERSION_KEY = "version";

    /**
     * A stored root whose version differs from this value is ignored on read, and the model is
     * rebuilt from the customization files.
     */
    private static final int STORAGE_VERSION_VALUE = 1;

    private static final int VELOCITY_THRESHOLD = 600;

    /**
     * Product default layout file, tried first; if it cannot be applied, the bundled
     * default_settings_apptray resource is used instead.
     */
    private static final String PRODUCT_DEFAULT_SETTINGS_FILE =
            "/etc/customization/settings/com/sonyericsson/home/default_settings_apptray.xml";

    /**
     * Custom layout provider, tried first; if it cannot be applied, the bundled
     * custom_settings_apptray resource is used instead.
     */
    private static final Uri CUSTOM_SETTINGS_PROVIDER = Uri.parse(
            "content://com.sonyericsson.provider.customization/settings/com.sonyericsson.home/custom_settings_apptray.xml");

    private static final String APPTRAY_PREFERENCES = "home_apptray";

    private static final String PREFERENCE_APPTRAY_COUNTER =
            "preference_apptray_counter";

    private static final String PREFERENCE_APPTRAY_SORT_ORDER =
            "preference_apptray_sort_order";

    private static final String PREFERENCE_APPTRAY_SHORTCUT_CREATED =
            "preference_apptray_shortcut_created";

    /**
     * Marker for the nudge counters before they are read from preferences; readNudgeData() loads
     * them only while the counter still holds this value.
     */
    private static final int NOT_INITIALIZED = -1;

    /**
     * The nudge for hint of shortcut creating shows from this number
     * and until this number (included). If the user create a shortcut in
     * this range, don't show it again.
     */
    private final static int APPTRAY_FIRST_NUDGE_TRIGGER = 3;

    /**
     * Together with the first trigger, the hint is shown on the 3rd and the 4th counted open, and
     * never on any other.
     */
    private final static int APPTRAY_SECOND_NUDGE_TRIGGER = 4;

    private static final int SHORTCUT_HINT_ADDED_DURATION = 1000;

    /**
     * Set once the synced model is written, or once no write is needed; it is one of the
     * conditions for onCustomizationDone().
     */
    private boolean mWrittenToStorage = false;

    /**
     * True while the package loader still reports pending packages after the stored model was
     * read; it holds back onCustomizationDone() until onPendingPackagesEmpty().
     */
    private boolean mPendingPackages = false;

    private boolean mDisabledWhileClosing;

    private boolean mOnCustomizationDoneCalled = false;

    private int mAppTrayStartCounter = NOT_INITIALIZED;

    private PaneIndicator mPaneIndicator;

    private int mCurrentPane;

    private boolean mModelChangedDuringPackageSync;

    /**
     * Number of package events whose resources are still being loaded; the model is refreshed only
     * when this falls back to zero.
     */
    private int mPendingPackageSyncCounter = 0;

    private boolean mIsPackageSyncOngoing = false;

    private AppTrayRendererFactory mRendererFactory;

    private PackageLoader mPackageLoader;

    private Storage.OnWriteCompletedCallback mOnWriteCompletedCallback;

    private PackageLoader.OnPackageUpdateListener mOnPackageUpdateListener;

    final private AppTrayModelManager mAppTrayModelManager;

    private Comparator<Info> mAlphabeticalComparator;

    private Comparator<Info> mMostUsedComparator;

    private Comparator<Info> mRecentlyInstalledComparator;

    private Comparator<Info> mCurrentComparator;

    private AppTrayEditor mAppTrayEditor;

    private ShareModeManager mAppShareManager;

    private UninstallModeManager mUninstallModeManager;

    /**
     * Handle of the outstanding storage read, cleared when the read completes, so onDestroy()
     * cancels only a read that is still running.
     */
    private Object mReadHandle;

    /**
     * Becomes true only after syncAndSetup() has inflated the view, so it also means that
     * mPaneView, mPaneIndicator and the editors exist.
     */
    private boolean mSyncCompleted;

    /**
     * Holds the ViewStub until setUp() replaces it with the inflated view; visibility checks
     * before that act on the stub.
     */
    private View mAppTrayView;

    private PaneView mPaneView;

    private InfoGroupManager mInfoGroupManager;
    /**
     * Keeps the tray in step with folder changes made elsewhere; registered in setUp() and
     * unregistered in onDestroy().
     */
    private InfoGroupManager.InfoGroupListener mInfoGroupListener =
            new InfoGroupManager.InfoGroupListener() {
                @Override
                public void onLabelChanged(UUID infoGroupUuid) {
                    // The adapter is final and set in the constructor, so this check never fails
                    // once the listener can be called.
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    // A label change alters persisted folder data, so the model is written; an
                    // icon change below only redraws.
                    writeToStorage();
                }

                @Override
                public void onIconChanged(UUID infoGroupUuid) {
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onContentChanged(final UUID infoGroupUuid) {
                    // The view has been layouted to measured size before the notify is called, but
                    // some views`s data haven't been changed. So create another event post,
                    // onContentChanged(...) will be called later than onInfoChanged(...).
                    mAppTrayView.post(new Runnable() {
                        public void run() {
                            // A folder emptied by an ongoing drag is kept, so the item can still
                            // be dropped back into it.
                            if (!mTransferHandler.isInTransferMode()) {
                                removeEmptyFolder(infoGroupUuid);
                            }
                        }
                    });
                };

                @Override
                public void onSharabilityChanged(UUID infoGroupUuid) {};

                @Override
                public void onGroupRemoved(UUID infoGroupUuid) {
                };
            };
    private Drawable mNormalBackplate;
    private Drawable mDarkBackplate;
    /**
     * Used only for the first sync after a model is built from customization; it places added apps
     * in the first free slot.
     */
    private final SyncHelper.Syncable mCustomizationDoneSyncable;
    private boolean mIsRtl;

    /**
     * Bound to the thread that creates the controller; layout callbacks are posted through it.
     */
    private Handler mHandler = new Handler();

    /**
     * Create and initialize AppTrayController with model data, Open and Close animations
     *
     * @param context The context.
     * @param appTrayViewStub The view that is added to the layer.
     * @param transferHandler The app interface to the dragging functionality
     * @param packageLoader The AppTray will take info data from it and add
     *          it to the model so that the package data can be used.
     * @param resourceLoader The resourceLoader to get resources from.
     * @param adapterHelper Utility functions for the adapter.
     * @param statistics The statistics to use.
     * @param accessibilityHelper Helper to use accessibility.
     * @param isScreenExtraLarge the screen size, need to add the menu item in
     *         One screen in case we are on a tablet (extra large)
     */
    public AppTrayController(Context context, ViewStub appTrayViewStub, TransferHandler
            transferHandler, PackageLoader packageLoader, ResourceLoader resourceLoader,
            AdapterHelper adapterHelper, Statistics statistics, AccessibilityHelper
            accessibilityHelper, ActionBar actionBar, boolean isScreenExtraLarge,
            InfoGroupManager infoGroupManager, View apptrayDropZoneView) {
        mContext = context;
        // The result is discarded; the same preferences file is opened again wherever it is read
        // or written.
        mContext.getSharedPreferences(APPTRAY_PREFERENCES, Context.MODE_PRIVATE);
        mPackageLoader = packageLoader;
        // Still the ViewStub here; it becomes the real view only when setUp() inflates it.
        mAppTrayView = appTrayViewStub;
        mTransferHandler = transferHandler;

        mAccessibilityHelper = accessibilityHelper;
        mInfoGroupManager = infoGroupManager;

        mResourceLoader = resourceLoader;
        mResourceLoaderUtil = new ResourceLoaderUtil(resourceLoader);
        mActionBar = new ApptrayActionBar(context, actionBar, isScreenExtraLarge,
                new ActionBar.OnNavigationListener() {

                    @Override
                    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                        // Maps the navigation list position to a SORT_* constant; the position
                        // must be a valid index into SORT_OPTIONS.
                        int action = ApptrayActionBar.SORT_OPTIONS[itemPosition];
                        // Rearranging needs free order, so picking any other order first leaves
                        // rearrange mode.
                        if (mCurrentMode == AppTrayMode.REARRANGE && action != SORT_FREE) {
                            switchToMode(AppTrayMode.NORMAL);
                        }
                        sort(action);
                        return true;
                    }
                });
        // Must run after mActionBar is created, since the drop zone controller is built with it.
        createDropZoneController(apptrayDropZoneView);
        createComparators(resourceLoader, statistics);
        Resources res = context.getResources();
        int cellRows = res.getInteger(R.integer.apptray_grid_rows);
        int cellCols = res.getInteger(R.integer.apptray_grid_cols);
        int cellWidth = res.getDimensionPixelSize(R.dimen.apptray_cell_width);
        int cellHeight = res.getDimensionPixelSize(R.dimen.apptray_cell_height);
        // Size of a desktop cell; a dragged copy of an app tray icon is measured and laid out at
        // this size.
        mTransferCellWidth = res.getDimensionPixelSize(R.dimen.cell_width);
        mTransferCellHeight = res.getDimensionPixelSize(R.dimen.cell_height);
        GridSize gridSize = new GridSize();
        gridSize.rows = cellRows;
        gridSize.cols = cellCols;
        mGrid = new Grid(cellWidth, cellHeight, gridSize);

        // Create model and adapter
        mAppTrayModelManager = new AppTrayModelManager(mInfoGroupManager);
        // Page size is rows times cols; for example a 4 by 5 grid gives 20 items per pane. This
        // empty model is replaced when a stored or customized model is synced.
        mAppTrayModelManager.setFreeModel(new PagedList<Info>(cellRows * cellCols));
        mAdapter = new AppTrayAdapter(mContext, mAppTrayModelManager, adapterHelper, mGrid,
                accessibilityHelper);

        int screenOrientation = res.getConfiguration().orientation;
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLandscape = true;
            mAdapter.setLandscapeMode(true);
        }
        mIsRtl = Utils.isRtlAlphabet(mContext);
        mAdapter.setDoMirror(mIsRtl);

        AccelerateInterpolator closeAccelerateInterpolator =
                new AccelerateInterpolator(2.5f);
        DecelerateInterpolator openAccelerateInterpolator =
                new DecelerateInterpolator(2.5f);

        // Add close animation
        mCloseAnim = AnimationUtils.loadAnimation(context, R.anim.apptray_close);
        mCloseAnim.setInterpolator(closeAccelerateInterpolator);
        mCloseAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // true tells the listener that the close animation ran to its end.
                onCloseEnd(true);
            }
        });

        // Add open animation
        mOpenAnim = AnimationUtils.loadAnimation(context, R.anim.apptray_open);
        mOpenAnim.setInterpolator(openAccelerateInterpolator);
        mOpenAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mAppTrayControllerListener != null) {
                    mAppTrayControllerListener.onAppTrayOpened();
                }
                // Only animated opens reach this counter; opening without animation never counts
                // toward the hint.
                mAppTrayStartCounter++;
                // The hint is skipped for good once the user has picked up an item, because that
                // flag is persisted with the counter.
                if (!mShortcutCreatedByLongPress
                        && (mAppTrayStartCounter == APPTRAY_FIRST_NUDGE_TRIGGER
                            || mAppTrayStartCounter == APPTRAY_SECOND_NUDGE_TRIGGER)) {
                    //Display 'make shortcut' hint
                    Toast toast = Toast.makeText(context, R.string.home_hint_shortcut_message_txt,
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    // The toast is re-shown so that it stays visible about one second longer than
                    // LENGTH_LONG.
                    showToast(toast, SHORTCUT_HINT_ADDED_DURATION);
                }
            }
        });
        mOnPackageUpdateListener = createOnPackageUpdateListener();
        packageLoader.addOnPackageUpdateListener(mOnPackageUpdateListener);
        ((HomeApplication)mContext.getApplicationContext()).setAppTrayController(this);
    }

    /**
     * Displays the toast with the specified duration
     * @param toast Toast to be displayed
     * @param addedDuration added duration over the standard duration
     */
    private void showToast(final Toast toast, final int addedDuration) {
        // Each show() call keeps the same toast on screen; repeating it while sleeping extends the
        // visible time. With 1000 ms: show, sleep 1000, show. With 1500 ms: show, sleep 1000,
        // show, sleep 500, show.
        Thread t = new Thread() {
            public void run() {
                try {
                    int adds = addedDuration / 1000;
                    for (int i = 0; i < adds; i++) {
                        toast.show();
                        Thread.sleep(1000);
                    }
                    int rest = addedDuration % 1000;
                    if (rest > 0) {
                        toast.show();
                        Thread.sleep(rest);
                    }
                    toast.show();
                } catch (InterruptedException ignore) {
                }
            }
        };
        // A daemon thread never keeps the process alive if it is still sleeping at exit.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Sorts the model.
     * @param method which sort method to use
     */
    public void sort(int method) {
        // An unknown method leaves this null, which is the same as free order.
        Comparator<Info> newComparator = null;
        if (method == SORT_FREE) {
            newComparator = null;
        } else if (method == SORT_ALPHABETICAL) {
            newComparator = mAlphabeticalComparator;
        } else if (method == SORT_MOSTUSED) {
            newComparator = mMostUsedComparator;
        } else if (method == SORT_RECENTLYINSTALLED) {
            newComparator = mRecentlyInstalledComparator;
        }

        // Comparators are compared by identity; choosing the current order again does nothing, and
        // nothing is saved or tracked.
        if (newComparator != mCurrentComparator) {
            mCurrentComparator = newComparator;

            // Needs mPaneView, so this is only valid after setUp().
            int currentPane = mPaneView.getCurrentPane();
            // Offset all panes so that the current side will be pane 0.
            // This is required for sorting of the current side to actually be visible.
            mAdapter.offsetAllPanes(-currentPane);

            // With the current pane shifted to index 0, the view is put there so that the sorted
            // first pane shows up where the user was looking.
            moveToPane(0);
            // Temporarily stop renderer.
            mPaneView.setRendererFactory(null);
            // Renderers are detached for this refresh so that the offset change does not animate
            // items between panes.
            mAdapter.notifyDataSetChanged();
            // Resume renderer.
            mPaneView.setRendererFactory(mRendererFactory);

            try {
                mAppTrayModelManager.sort(mCurrentComparator);
            } catch (Exception e) {
                // Any failure in sorting drops back to free order, so the model stays usable and
                // getCurrentSorting() reports SORT_FREE.
                setFreeSort();
                LogUtil.reportError("apptray", "Sort failed", e);
            }

            // Set back correct offset for rest of items.
            mAdapter.offsetAllPanes(0);
            mAdapter.notifyDataSetChanged();
            saveSortOrder(method);
            mActionBar.updateSortStatus(method);

            // Editing is only possible for a free-order model in normal mode; every other case
            // gets the plain long-press drag.
            if (method == SORT_FREE && mCurrentMode == AppTrayMode.NORMAL) {
                setEditingEnabled(true);
            } else {
                setEditingEnabled(false);
            }
            // Dereferenced without a null check, so a listener must be set before sort() can
            // change the order.
            mAppTrayControllerListener.onCloseFolder();
            TrackingUtil.trackEvent("SortMode", sortModeToString(method), 0);
        }
    }

    /**
     * Unknown methods map to the empty string.
     */
    private static String sortModeToString(int method) {
        String str = "";
        switch (method) {
            case SORT_FREE:
                str = "Free";
                break;
            case SORT_ALPHABETICAL:
                str = "Alphabetical";
                break;
            case SORT_MOSTUSED:
                str = "MostUsed";
                break;
            case SORT_RECENTLYINSTALLED:
                str = "RecentlyInstalled";
                break;
            default:
                break;
        }
        return str;
    }

    private void setEditingEnabled(boolean enable) {
        mAppTrayEditor.setEditingEnabled(enable);
        // When editing is turned off in normal mode, long-press is switched back to the plain drag
        // to desktop; in other modes the listener is left as it is.
        if (!enable && mCurrentMode == AppTrayMode.NORMAL) {
            mPaneView.setOnItemLongClickListener(mStandardLongPressListener);
        }
    }

    private void onCloseEnd(boolean isCloseAnimation) {
        if (mAppTrayControllerListener != null) {
            // The listener is told before the backplates are dropped.
            mAppTrayControllerListener.onAppTrayClosed(isCloseAnimation);
        }
        // Release the backplates so that we don't hold on to the memory
        // (we do not expect any more open/close animations)
        mDarkBackplate = null;
        mNormalBackplate = null;
    }

    // Set by the app interface to define where this component was opened from
    private final Rect mOriginRect = new Rect();

    /**
     * Set rect focus from app tray
     *
     * @param rect The rect of focus
     */
    public void setOriginRect(Rect rect) {
        mOriginRect.set(rect);
    }

    /**
     * @param listener the listener to be set
     */
    public void setAppTrayControllerListener(AppTrayControllerListener listener) {
        mAppTrayControllerListener = listener;
    }

    /**
     * @return true if the app tray view is visible; otherwise false.
     */
    public boolean isOpen() {
        // Before setUp() this reads the visibility of the ViewStub.
        return mAppTrayView.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns whether the appTray is being closed. The flag is set when close is
     * called and cleared the next time the appTray is opened.
     *
     * @return true if the appTray has been closed, otherwise false
     */
    public boolean isDisabledWhileClosing() {
        // Cleared by open(); while set, action bar menu clicks are consumed without effect.
        return mDisabledWhileClosing;
    }

    /**
     * @return current pane
     */
    public int getCurrentPane() {
        return mPaneView.getCurrentPane();
    }

    /**
     * Remember to call this method on application exit to clean up resources.
     */
    public void onDestroy() {
        // Canceling also runs the task's onCancelled(), which drops its hold on the progress
        // indicator.
        if (mInitShareInfoTask != null) {
            mInitShareInfoTask.cancel(true);
            mInitShareInfoTask = null;
        }
        mPackageLoader.removeOnPackageUpdateListener(mOnPackageUpdateListener);
        mInfoGroupManager.unregisterInfoGroupListener(mInfoGroupListener);
        if (mOnWriteCompletedCallback != null) {
            Storage.removeCallback(STORAGE_ENTITY_NAME, mOnWriteCompletedCallback);
            mOnWriteCompletedCallback = null;
        }

        if (mReadHandle != null) {
            Storage.cancelReadRoot(mReadHandle);
        }

        // These views exist only after sync and setup; before that there is nothing to detach.
        if (mSyncCompleted) {
            mPaneView.setOnItemClickListener(null);
            mPaneView.setScrollListener(null);
            mPaneView.setInteractionListener(null);
            mPaneView.stopMovingToPane();
            mPaneIndicator.setOnInactiveTimeoutListener(null);
            mPaneIndicator.removeCallbacks();
            mPaneView.setOnLayoutListener(null);
        }
        // Cleared before saving the nudge data so no listener is called during teardown.
        mAppTrayControllerListener = null;

        saveNudgeData();
        mDropZoneController.onDestroy();
    }

    /**
     * Closes the appTray and releases some resources. Animates the closing according
     * to the input parameter.
     *
     * @param animate if the close animation should be played
     */
    public void close(boolean animate) {
        // Closing an already hidden tray does nothing, so this can be called more than once.
        if (mAppTrayView.getVisibility() == View.VISIBLE) {
            // The current mode is left first so its backplate and editor state are undone before
            // the tray is hidden.
            switchToMode(AppTrayMode.NORMAL);
            mDisabledWhileClosing = true;
            /*
             * Locking input (used mostly while moving between panes) will
             * automatically be reset the next time it's set.
             * Locking here prevents the user from doing anything while closing.
             */
            mPaneView.setTouchLocked(true);
            mPaneView.setOnLayoutListener(null);

            // The view is hidden before the animation starts; the animation end calls
            // onCloseEnd(true), while the non-animated path calls it right away.
            mAppTrayView.setVisibility(View.GONE);
            mAppTrayView.clearAnimation();

            // The counter may have grown by an animated open, so it is saved on each close.
            saveNudgeData();

            if (animate) {
                mAppTrayView.startAnimation(mCloseAnim);
            } else {
                onCloseEnd(false);
            }
            mActionBar.collapseSearchMenuActionView();
            mActionBar.hide();
            mDropZoneController.hide(false);
        }
    }

    /**
     * Helper method for loading the nudge data from shared preferences.
     *
     */
    private void readNudgeData() {
        // Preferences are read only once per controller; later calls keep the in-memory values.
        if (mAppTrayStartCounter == NOT_INITIALIZED) {
            SharedPreferences sp = mContext.getSharedPreferences(
                    APPTRAY_PREFERENCES, Context.MODE_PRIVATE);
            mAppTrayStartCounter = sp.getInt(PREFERENCE_APPTRAY_COUNTER, 0);
            // The saved copy lets saveNudgeData() tell whether the counter has grown since the
            // last write.
            mSavedAppTrayStartCounter = mAppTrayStartCounter;
            mShortcutCreatedByLongPress = sp.getBoolean(
                    PREFERENCE_APPTRAY_SHORTCUT_CREATED, mShortcutCreatedByLongPress);
        }
    }

    /**
     * Helper method for saving the nudge data in the shared preferences.
     *
     */
    private void saveNudgeData() {
        // Writes only after a read, only when the counter grew, and only while the last saved
        // value is at most 5. Saved 5 and counter 6 writes 6; after that, with 6 saved, no more
        // writes happen.
        if (mSavedAppTrayStartCounter != NOT_INITIALIZED
                && mAppTrayStartCounter != NOT_INITIALIZED
                && mSavedAppTrayStartCounter <= 5
                && mAppTrayStartCounter > mSavedAppTrayStartCounter) {
            SharedPreferences sp = mContext.getSharedPreferences(
                    APPTRAY_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(PREFERENCE_APPTRAY_COUNTER, mAppTrayStartCounter);
            edit.putBoolean(PREFERENCE_APPTRAY_SHORTCUT_CREATED, mShortcutCreatedByLongPress);
            edit.apply();
            // Keeps the next call from writing the same value again.
            mSavedAppTrayStartCounter = mAppTrayStartCounter;
        }
    }

    /**
     * Opens the appTray.
     *
     * @param animate if the open animation should be played
     */
    public void open(boolean animate) {
        // Opening a visible tray does nothing.
        if (mAppTrayView.getVisibility() != View.VISIBLE) {
            Resources res = mContext.getResources();

            // The backplates are reloaded here because onCloseEnd() drops them.
            mDarkBackplate = res.getDrawable(R.drawable.home_pane_uninstall_bg);
            mNormalBackplate = res.getDrawable(R.drawable.home_pane_bg);
            mPaneView.setTouchLocked(false);
            mPaneIndicator.show();

            mAppTrayView.setVisibility(View.VISIBLE);
            mAppTrayView.clearAnimation();

            // Cleared before listeners run, so callbacks see the tray as usable.
            mDisabledWhileClosing = false;

            // Must run before the open animation ends, because the animation listener increments
            // the counter.
            readNudgeData();

            if (animate) {
                mAppTrayView.startAnimation(mOpenAnim);
            } else if (mAppTrayControllerListener != null) {
                mAppTrayControllerListener.onAppTrayOpened();
            }

            // The saved order is applied on every open, so a sort order saved while the tray was
            // closed takes effect.
            int sortMode = mContext.getSharedPreferences(APPTRAY_PREFERENCES,
                    Context.MODE_PRIVATE).getInt(PREFERENCE_APPTRAY_SORT_ORDER, SORT_FREE);

            if (sortMode == SORT_FREE) {
                mCurrentComparator = null;
            } else if (sortMode == SORT_ALPHABETICAL) {
                mCurrentComparator = mAlphabeticalComparator;
            } else if (sortMode == SORT_MOSTUSED) {
                mCurrentComparator = mMostUsedComparator;
            } else if (sortMode == SORT_RECENTLYINSTALLED) {
                mCurrentComparator = mRecentlyInstalledComparator;
            }
            // Same fallback as in sort(): a failure leaves the model in free order.
            try {
                mAppTrayModelManager.sort(mCurrentComparator);
            } catch (Exception e) {
                setFreeSort();
                LogUtil.reportError("apptray", "Sort failed", e);
            }
            mDropZoneController.hide(false);
            mActionBar.show();
            mActionBar.updateSortStatus(getCurrentSorting());
            // Always start with fresh listeners since we don't know what view types will be used.
            mPaneView.clearAllRenderers();
            mPaneView.setRendererFactory(null);
            mAdapter.notifyDataSetChanged();
            mPaneView.setRendererFactory(mRendererFactory);
            // This uses the saved value, not the comparator, so if the sort above failed and fell
            // back, editing still follows the saved mode.
            if (sortMode == SORT_FREE) {
                setEditingEnabled(true);
            } else {
                setEditingEnabled(false);
            }
        }
    }

    /**
     * One-shot listener: after the first layout it reports onLayoutDone() once through the handler
     * and then removes itself.
     */
    private void setOnLayoutListener(PaneView paneView) {
        paneView.setOnLayoutListener(new PaneView.OnLayoutListener() {
            @Override
            public void onLayout() {
                // Posted so the callback runs after the current layout pass has finished.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mAppTrayControllerListener != null) {
                            mAppTrayControllerListener.onLayoutDone();
                            mPaneView.invalidate();
                        }
                        if (mPaneView != null) {
                            mPaneView.setOnLayoutListener(null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Selects the pane specified.
     *
     * @param pane The pane to select.
     */
    public void moveToPane(int pane) {
        // Also records the pane so that a later interaction end can tell whether the pane changed.
        mPaneView.setPosition(pane);
        mCurrentPane = pane;
    }

    /**
     * Move to the right hand side pane.
     */
    public void moveToRightPane() {
        // When the view cannot move further, the indicator is shown as feedback.
        if (!mPaneView.moveToRightPane()) {
            mPaneIndicator.show();
        }
    }

    /**
     * Move to the left hand side pane.
     */
    public void moveToLeftPane() {
        if (!mPaneView.moveToLeftPane()) {
            mPaneIndicator.show();
        }
    }

    /**
     * Returns the number of times the user has been in the app tray. The number is counted
     * since installation. A return value of zero means that the user has not been in the
     * app tray.
     *
     */
    public int getAppTrayStartCounter() {
        // Reads the preferences on first use, so this returns the persisted count even before the
        // tray was opened.
        readNudgeData();
        return mAppTrayStartCounter;
    }

    private void createComparators(final ResourceLoader resourceLoader, final Statistics
            statistics) {
        mAlphabeticalComparator = new Comparator<Info>() {
            // A Collator orders labels by the rules of the default locale, not by raw character
            // codes.
            private final Collator mCollator = Collator.getInstance();

            @Override
            public int compare(Info info1, Info info2) {
                // Labels come from the resource cache; an info with no cached entry or label is
                // compared with an empty label.
                ResourceLoader.InfoResources resources1 = resourceLoader.getCacheValue(info1);
                ResourceLoader.InfoResources resources2 = resourceLoader.getCacheValue(info2);
                CharSequence label1 = resources1 != null ? resources1.label : null;
                CharSequence label2 = resources2 != null ? resources2.label : null;
                return mCollator.compare(label1 != null ? label1 : "",
                        label2 != null ? label2 : "");
            }
        };

        mMostUsedComparator = new Comparator<Info>() {

            @Override
            public int compare(Info info1, Info info2) {
                // Only activities are ranked by use; any pair including a folder or other info
                // compares as equal and keeps its relative place.
                if (!(info1 instanceof ActivityInfo) || !(info2 instanceof ActivityInfo)) {
                    return 0;
                }
                // Sort in reverse order so do not change the order of the
                // operands
                return statistics.getStats((ActivityInfo) info2).getStartCount()
                        - statistics.getStats((ActivityInfo) info1).getStartCount();
            }
        };

        mRecentlyInstalledComparator = new Comparator<Info>() {

            @Override
            public int compare(Info info1, Info info2) {
                // As above, only pairs of activities are ordered by install time.
                if (!(info1 instanceof ActivityInfo) || !(info2 instanceof ActivityInfo)) {
                    return 0;
                }
                // Sort in reverse order so do not change the order of the
                // operands
                final long diff = statistics.getStats((ActivityInfo) info2).getInstallTime()
                        - statistics.getStats((ActivityInfo) info1).getInstallTime();
                // The long difference is reduced to its sign; casting it to int could overflow and
                // give the wrong sign.
                if (diff > 0) {
                    return 1;
                } else if (diff < 0) {
                    return -1;
                } else {
                    return 0;
                }
            }
        };
    }

    /**
     * Puts the model back into free order and forgets the comparator, so getCurrentSorting()
     * returns SORT_FREE.
     */
    private void setFreeSort() {
        /*
         * The sorted model can be null which is handled by the sort method and
         * in that case the model is sorted as a free order model.
         */
        mAppTrayModelManager.sort(null);
        mCurrentComparator = null;
    }

    /**
     * Call on resume, must be called at onResume from the app.
     */
    public void onResume() {
        // The factory and view exist only after setUp(), so both are null-checked.
        if (mRendererFactory != null) {
            mRendererFactory.resumeAllStandardAnimators();
        }
        if (mPaneView != null) {
            mPaneView.invalidate();
        }
    }

    /**
     * Call on pause, must be called at onPause from the app.
     */
    public void onPause() {
        if (mRendererFactory != null) {
            mRendererFactory.pauseAllStandardAnimators();
        }
    }

    /**
     * Functionality for leaving rearrange mode.
     */
    public void exitRearrangeMode() {
        // A call in the wrong state is only reported; the exit steps still run.
        if (!mAppTrayEditor.isEditingEnabled()) {
            LogUtil.reportError("AppTrayControler",
                    "exitEditMode() called when editing already was disabled.");
        }
        setEditingEnabled(false);
        // Panes are removed after editing stops, so panes left empty during the rearrangement go
        // away.
        removeEmptyPanes();
        mPaneView.setBackplate(mNormalBackplate);
    }

    /**
     * Removes empty panes, keeping the current pane in view when empty panes to the left
     * of it are removed.
     */
    private void removeEmptyPanes() {
        // Count the panes that are empty to the left of the current pane.
        int removedPanes = 0;
        int currentPane = mPaneView.getCurrentPane();
        // Counts empty panes before the current one. With current pane 3 and panes 0 and 2 empty,
        // the count is 2 and the view moves to pane 1, showing the same content.
        for (int i = 0; i < currentPane; ++i) {
            removedPanes += mAppTrayModelManager.isPaneEmpty(i) ? 1 : 0;
        }
        if (removedPanes != 0) {
            // The adapter offset lets the view jump to the new index without showing the
            // intermediate state.
            mAdapter.offsetAllPanes(-removedPanes);

            moveToPane(currentPane - removedPanes);
            // Temporarily stop renderer.
            mPaneView.setRendererFactory(null);
            mAdapter.notifyDataSetChanged();
            // Resume renderer.
            mPaneView.setRendererFactory(mRendererFactory);
            mAdapter.offsetAllPanes(0);
        }
        // Writes only when the model really lost panes.
        if (mAppTrayModelManager.removeEmptyPanes()) {
            mAdapter.notifyDataSetChanged();
            writeToStorage();
        }
    }

    /**
     * Enters share mode.
     */
    private void enterShareMode() {
        // Editing is turned off before the share manager takes over the tray.
        setEditingEnabled(false);
        if (mAppShareManager.isShareModeEnabled()) {
            LogUtil.reportError("AppTrayControler",
                    "enterShareMode() called when share mode already was enabled.");
        }
        // A new lookup starts only if none was ever started, or if the last one finished and some
        // apps still lack share info; a running lookup is left alone.
        if (mInitShareInfoTask == null
                || (mInitShareInfoTask.getStatus() == AsyncTask.Status.FINISHED
                    && hasShareInfoUninitializedApps())) {
            mInitShareInfoTask = new InitShareInfoTask(mContext, this, mAppTrayModelManager,
                    mInfoGroupManager);
            // Runs on the thread pool so that its network calls do not wait behind other
            // AsyncTasks.
            mInitShareInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        mPaneView.setBackplate(mDarkBackplate);
        mAppShareManager.enableShareMode(true);
    }

    private boolean isDataConnectionAvailable() {
        final ConnectivityManager cm =
                (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only mobile and Wi-Fi count; any other connected network type gives false.
        NetworkInfo mobNwInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNwInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return (mobNwInfo != null && mobNwInfo.isConnected())
                || (wifiNwInfo != null && wifiNwInfo.isConnected());
    }

    /**
     * Functionality for leaving share mode.
     */
    public void exitShareMode() {
        if (!mAppShareManager.isShareModeEnabled()) {
            LogUtil.reportError("AppTrayControler",
                    "exitShareMode() called when share mode already was disabled.");
        }
        // Canceling stops the lookup loop at its next isCancelled() check.
        if (mInitShareInfoTask != null) {
            mInitShareInfoTask.cancel(true);
            mInitShareInfoTask = null;
        }
        mPaneView.setBackplate(mNormalBackplate);
        mAppShareManager.enableShareMode(false);
        // Hidden directly, without going through the reference count.
        mActionBar.setProgressVisibility(false);

        // Saving model data.
        writeToStorage();
    }

    /**
     * Checks, for each app in the tray and in its folders, whether it can be shared, and pushes
     * each result back to the UI thread through onProgressUpdate().
     */
    static private class InitShareInfoTask extends AsyncTask<Void, Object, Void> {
        /**
         * A weak reference, so a running task does not keep the controller alive.
         */
        private final WeakReference<AppTrayController> apptrayCtrlrRef;
        private final Context context;
        private final Collection<Info> infos;
        private final AppTrayModelManager modelMgr;
        private final InfoGroupManager mInfoGroupManager;

        InitShareInfoTask(Context context, AppTrayController apptrayCtrlr,
                AppTrayModelManager modelMgr, InfoGroupManager infoGroupManager) {
            // The application context is kept, not the caller's context, because the task may
            // outlive it.
            this.context = context.getApplicationContext();
            this.apptrayCtrlrRef = new WeakReference<AppTrayController>(apptrayCtrlr);
            // Taken once at construction; apps added later are not checked by this run.
            this.infos = Collections.unmodifiableCollection(modelMgr.getAllActivityInfos());
            this.modelMgr = modelMgr;
            this.mInfoGroupManager = infoGroupManager;
        }

        @Override
        protected void onPreExecute() {
            AppTrayController apptrayCtrlr = apptrayCtrlrRef.get();
            if (apptrayCtrlr != null) {
                // Raises the indicator count by one; onPostExecute() or onCancelled() lowers it
                // again.
                apptrayCtrlr.setShareProgressIndicatorVisibility(true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            WebService webService = new WebService(this.context);
            Iterator<Info> iterator = this.infos.iterator();
            // The cancel flag is checked before each item and inside each folder, so cancel(true)
            // stops the loop within one item.
            while (!isCancelled() && iterator.hasNext()) {
                Info info = iterator.next();
                if (info instanceof ActivityInfo) {
                    resolveSharable((ActivityInfo)info, webService);
                } else if (info instanceof InfoGroup) {
                    InfoGroup infoGroup = (InfoGroup)info;
                    // A folder without a content list is skipped.
                    List<Info> infoGroupInfos = this.mInfoGroupManager.getInfos(infoGroup);
                    if (infoGroupInfos != null) {
                        Iterator<Info> mIterator = infoGroupInfos.iterator();
                        while (!isCancelled() && mIterator.hasNext()) {
                            Info mInfo = mIterator.next();
                            if (mInfo instanceof ActivityInfo) {
                                resolveSharable((ActivityInfo)mInfo, webService);
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            if (values != null) {
                // Values come from resolveSharable() as (info, sharable), in that order.
                boolean sharable = (Boolean) values[1];
                ActivityInfo info = (ActivityInfo) values[0];
                // When the value is unchanged, it is stored again but no observers are notified.
                if (sharable == info.isSharable()) {
                    info.setSharable(sharable);
                } else {
                    info.setSharable(sharable);
                    // A changed value is reported both to the model and to the folder manager, so
                    // tray items and folder contents are redrawn.
                    this.modelMgr.notifyObservers();
                    this.mInfoGroupManager.notifyInfoSharabilityChanged(info);
                }
            }
        }

        @Override
        protected void onCancelled(Void result) {
            // Both end paths lower the indicator count, so the show in onPreExecute() is always
            // matched.
            hideProgressIndicator();
        }

        @Override
        protected void onPostExecute(Void result) {
            hideProgressIndicator();
        }

        private void hideProgressIndicator() {
            AppTrayController apptrayCtrlr = apptrayCtrlrRef.get();
            if (apptrayCtrlr != null) {
                apptrayCtrlr.setShareProgressIndicatorVisibility(false);
            }
        }

        private void resolveSharable(ActivityInfo activityInfo, WebService webService) {
            // Apps whose share info is already known are skipped, so a second run only asks about
            // the rest.
            if (!activityInfo.isShareInfoInitialized()) {
                try {
                    boolean sharable = webService.isAppAvailable(
                            activityInfo.getPackageName());
                    publishProgress(activityInfo, sharable);
                } catch (ServerMethodException e) {
                    Log.w(TAG, "Get sharable failed for " + activityInfo.getPackageName()
                            + " - Error: " + e.getMessage());
                }
            }
        }
    };

    /**
     * Create the AppTrayDropZoneController
     * @param dropZoneView dropZoneView inflated from xml file
     */
    private void createDropZoneController(View dropZoneView) {
        // Needs mActionBar, which the constructor creates before this call.
        mDropZoneController = new AppTrayDropZoneController(mContext, dropZoneView, mActionBar);
        mDropZoneController.setDropZoneEventListener(
                new AppTrayDropZoneController.DropZoneEventListener() {

            @Override
            public void onDropZoneShown() {
                // Events from the drop zone are ignored while the tray is closed.
                if (mAppTrayControllerListener != null && isOpen()) {
                    mAppTrayControllerListener.onDropZoneShown();
                }
            }

            @Override
            public void onDropZoneOverlappedByDraggedItem() {
                if (mAppTrayControllerListener != null && isOpen()) {
                    mAppTrayControllerListener.onItemTransferToDesktop();
                }
            }
        });
    }

    private PaneIndicator setupPaneIndicator(Context context, View appTrayView) {
        final PaneIndicator paneIndicator = (PaneIndicator)appTrayView.findViewById(
                R.id.apptray_pane_indicator);

        TypedValue sizePercent = new TypedValue();
        // The size is read as a raw float resource, not as a dimension.
        context.getResources().getValue(R.raw.pane_indicator_size, sizePercent, false);
        Bitmap leftArrow = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.home_arrow_left);
        Bitmap rightArrow = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.home_arrow_right);
        paneIndicator.setAppearance(sizePercent.getFloat(), leftArrow, rightArrow);

        boolean fadeWhenInactive = mContext.getResources()
                .getBoolean(R.bool.apptray_indicator_timeout_fade);
        // Fading is an option from resources; without it the indicator has no timeout listener and
        // stays visible.
        if (fadeWhenInactive) {
            paneIndicator.setOnInactiveTimeoutListener(new PaneIndicator
                    .InactiveTimeoutListener() {

                @Override
                public void onInactiveTimeout() {
                    paneIndicator.hide(true);
                }
            });
        }
        return paneIndicator;
    }

    private PaneView.ScrollListener createScrollListener(final PaneIndicator paneIndicator) {
        return new PaneView.ScrollListener() {
            @Override
            public void onScroll(float percent, int currentPane) {
                paneIndicator.setPosition(percent, currentPane);
            }
        };
    }

    private AdapterView.OnItemClickListener createOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Nothing happens without a listener; in REARRANGE and BACKGROUND a click does
                // nothing.
                if (mAppTrayControllerListener != null) {
                    Info info = (Info)parent.getAdapter().getItem(position);
                    switch (mCurrentMode) {
                        case UNINSTALL:
                            mAppTrayControllerListener.onInfoClickedInEditMode(info);
                            break;
                        case SHARE:
                            mAppTrayControllerListener.onInfoClickedInShareMode(info);
                            break;
                        case NORMAL:
                            // The rect is taken from the pool and filled with the clicked view's
                            // screen bounds before it is handed on.
                            Rect origin = RectPool.obtainRect();
                            view.getGlobalVisibleRect(origin);
                            mAppTrayControllerListener.onInfoClicked(info, origin);
                            break;
                        default: // Do nothing
                    }
                }
            }
        };
    }

    private PaneView.PaneViewTouchListener createPaneViewTouchListener() {
        return new PaneView.PaneViewTouchListener() {
            @Override
            public boolean onLongPress(int x, int y) {
                // Return false in order not to enter rearrange mode
                return false;
            }

            @Override
            public void onClick(int x, int y) {
            }

            @Override
            public void onSecondaryClick(int x, int y) {
            }
        };
    }

    /**
     * Long-press in normal mode when editing is off: shows the drop zone and starts dragging a
     * copy of the item toward the desktop.
     */
    private AdapterView.OnItemLongClickListener mStandardLongPressListener =
            new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, final View view, int position,
                long id) {
            mDropZoneController.show(true);
            // A fresh view is made for the drag, so the grid item itself stays in place.
            View copy = parent.getAdapter().getView(position, null, null);
            // Each measure spec is EXACTLY combined with a pixel size, so the copy gets exactly
            // the desktop cell size.
            copy.measure(View.MeasureSpec.EXACTLY | mTransferCellWidth,
                    View.MeasureSpec.EXACTLY | mTransferCellHeight);
            copy.layout(view.getLeft(), view.getTop(),
                    view.getLeft() + mTransferCellWidth,
                    view.getTop() + mTransferCellHeight);
            // In landscape the label of the copy may wrap to two lines.
            if (mLandscape) {
                TextView tv = (TextView)copy.findViewById(R.id.icon_label);
                tv.setSingleLine(false);
                tv.setMaxLines(2);
            }
            if (mAppTrayControllerListener != null) {
                mAppTrayControllerListener.onItemPickedUp();
                // Marks that the user has found the long-press shortcut, so the nudge hint is no
                // longer shown.
                mShortcutCreatedByLongPress = true;
            }
            mTransferHandler.transferView(new TransferSource() {
                @Override
                public void onTransferCompleted() {
                    // The drop zone is hidden only if the tray is still open.
                    if (isOpen()) {
                        mDropZoneController.hide(true);
                    }
                }

                @Override
                public Renderer onTransferCanceled(View sourceView, Renderer renderer) {
                    if (mAppTrayControllerListener != null) {
                        mAppTrayControllerListener.onItemTransferCanceled();
                        // A canceled drag does not count as a created shortcut, so the hint can
                        // still appear.
                        mShortcutCreatedByLongPress = false;
                    }
                    if (isOpen()) {
                        mDropZoneController.hide(true);
                    }
                    // The dragged view is put back at the origin rect set by setOriginRect().
                    sourceView.layout(mOriginRect.left, mOriginRect.top, mOriginRect.right,
                            mOriginRect.bottom);
                    if (renderer != null) {
                        renderer.sendCommand("reset_closest_vertex", 0, 0, null);
                        renderer.sendCommand("set_alpha", 0, 0, null);
                    }
                    return renderer;
                }

                @Override
                public boolean requestCopy() {
                    // Always asks the transfer handler for a copy of the view.
                    return true;
                }

            }, copy, parent);
            return true;
        }
    };

    private Storage.OnReadCompletedCallback createOnReadCompletedCallback() {
        return new Storage.OnReadCompletedCallback() {
            @Override
            public void onReadCompleted(final Root root) {
                // Cleared first, so onDestroy() no longer cancels a read that has ended.
                mReadHandle = null;
                // The model is built only after the package loader has loaded, because syncing
                // needs the installed package set.
                mPackageLoader.addOnLoadCompletedCallback(new Runnable() {
                    @Override
                    public void run() {
                        PagedList<Info> model = null;
                        // A missing root or a version other than STORAGE_VERSION_VALUE means the
                        // stored data is not used.
                        if (root != null && root.getInt(STORAGE_VERSION_KEY, -1)
                                == STORAGE_VERSION_VALUE) {
                            model = (PagedList<Info>) NodeManager.fromNode(PagedList.class,
                                    root.getFirstChild(PagedList.class));
                        }

                        if (model == null) {
                            int cellRows = mContext.getResources().getInteger(
                                    R.integer.apptray_grid_rows);
                            final int cellCols = mContext.getResources().getInteger(
                                    R.integer.apptray_grid_cols);

                            // A fresh model from customization, with one pane holding rows times
                            // cols items.
                            model = new PagedList<Info>(cellCols * cellRows);

                            AppTrayCustomization customization = new AppTrayCustomization(mContext,
                                    model, mPackageLoader, mInfoGroupManager);

                            // Defaults are applied first and then the custom settings on top, each
                            // with a bundled fallback.
                            if (!customization.applyCustomization(PRODUCT_DEFAULT_SETTINGS_FILE,
                                    false)) {
                                customization.applyCustomization(R.xml.default_settings_apptray,
                                        false);
                            }

                            if (!customization.applyCustomization(CUSTOM_SETTINGS_PROVIDER, true)) {
                                customization.applyCustomization(R.xml.custom_settings_apptray,
                                        true);
                            }

                            if (!mPackageLoader.getPendingPackageSet().isEmpty()) {
                                mPendingPackages = true;
                            }

                            // The sort order from the customization becomes the saved order that
                            // open() applies.
                            saveSortOrder(customization.getSortingMode());

                            mPackageLoader.storePendingPackageChanges();
                            // A model built from customization is always written, and it uses the
                            // syncable that places new apps in the first free slot.
                            syncAndSetup(model, mCustomizationDoneSyncable, true);
                        } else {
                            if (!mPackageLoader.getPendingPackageSet().isEmpty()) {
                                mPendingPackages = true;
                            }
                            // A stored model is written only if syncing changed it.
                            syncAndSetup(model, mSyncable, false);
                        }
                    }
                });
            }
        };
    }

    /**
     * Load stored model from storage asynchronously.
     */
    public void loadStoredModel() {
        // Reading is asynchronous; setup happens in the callback, and the handle allows
        // onDestroy() to cancel it.
        mReadHandle = Storage.readRoot(mContext, STORAGE_ENTITY_NAME, createOnReadCompletedCallback());
    }

    /**
     * @param model Sets the model to be used by the AppTray
     */
    public void setRetainedModel(Object model) {
        // The object must be a PagedList<Info>, such as the one returned by getFreeModel(); the
        // model is synced but not written unless the sync changed it.
        syncAndSetup(((PagedList<Info>)model), mSyncable, false);
    }

    /**
     * @return The model used by the AppTray.
     */
    public Object getFreeModel() {
        return mAppTrayModelManager.getFreeModel();
    }

    private Rect getPaneViewPadding(PaneView paneView) {
        Rect padding = new Rect();
        padding.left = paneView.getPaddingLeft();
        padding.right = paneView.getPaddingRight();
        padding.top = paneView.getPaddingTop();
        padding.bottom = paneView.getPaddingBottom();
        return padding;
    }

    private void setUp() {
        // Replaces the stub with the real view; everything below relies on the inflated layout,
        // and this can only happen once.
        mAppTrayView = ((ViewStub)mAppTrayView).inflate();
        mPaneIndicator = setupPaneIndicator(mContext, mAppTrayView);

        // Create different functionalities for AppTray: normal mode, uninstall
        // mode, share mode

        Resources resources = mContext.getResources();

        mPaneView = (PaneView)mAppTrayView.findViewById(R.id.apptray_pane_view);
        mPaneView.setOnItemClickListener(createOnItemClickListener());
        mPaneView.setPaneViewTouchListener(createPaneViewTouchListener());
        mPaneView.setPaneDynamics(createDynamics(mContext));
        // The resource holds a percentage: 5 gives a margin of 0.05.
        float paneMargin = resources.getInteger(R.integer.pane_margin) / 100.0f;
        mPaneView.setPaneMargin(paneMargin);
        mPaneView.setSelectedItemDrawable(resources.getDrawable(R.drawable
                .homescreen_menu_item_pressed));
        mPaneView.setFocusedItemDrawable(resources.getDrawable(R.drawable.focus_highlight));
        mPaneView.setBackplate(resources.getDrawable(R.drawable.home_pane_bg));
        int orientation = resources.getConfiguration().orientation;
        int backplateOnScreenWidth = resources.getDimensionPixelSize(R.dimen
                .apptray_backplate_width);
        Rect paneViewPadding = getPaneViewPadding(mPaneView);

        int backplateOffsetX = resources.getDimensionPixelSize(R.dimen.apptray_backplate_offsetx);
        // Gap between the backplate edge and the icons, kept when the backplate is moved. Padding
        // 60 and offset 20 give 40.
        int paddingFromBackplateToIcons = paneViewPadding.left - backplateOffsetX;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int screenWidth = resources.getDisplayMetrics().widthPixels;
            // In landscape the backplate is centered: a 1280 px screen and an 800 px backplate
            // give an offset of 240, and with a 40 px gap the left padding becomes 280.
            backplateOffsetX = (screenWidth - backplateOnScreenWidth) / 2;

            mPaneView.setPadding(backplateOffsetX + paddingFromBackplateToIcons,
                    paneViewPadding.top, paneViewPadding.right, paneViewPadding.bottom);
        }

        mPaneView.setBackplateModifiers(backplateOffsetX, backplateOnScreenWidth);

        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int left = backplateOffsetX;
            int screenWidth = resources.getDisplayMetrics().widthPixels;
            // Matches the space right of the centered backplate: 1280 - (240 + 800) = 240, so
            // focus stays on the backplate.
            int right = screenWidth - (backplateOffsetX + backplateOnScreenWidth);
            int top = 0;
            int bot = 0;
            mPaneView.setFocusPadding(left, top, right, bot);
        }

        mPaneView.setAdapter(mAdapter);
        mPaneView.setScrollListener(createScrollListener(mPaneIndicator));
        mPaneView.setVelocityThreshold(VELOCITY_THRESHOLD);
        mPaneView.setInteractionListener(mPaneViewInteractionListener);

        // The renderer factory must exist before the editor and the mode managers, which are built
        // with it.
        mRendererFactory = new AppTrayRendererFactory(mAdapter, mPackageLoader);
        mPaneView.setRendererFactory(mRendererFactory);

        mAppTrayEditor = createAppTrayEditor(mContext, mTransferHandler, mAppTrayView,
                mAppTrayModelManager, mGrid);

        mAppShareManager = new ShareModeManager(mContext, mAppTrayView, mRendererFactory,
                mAdapter, mPackageLoader);

        mUninstallModeManager = new UninstallModeManager(mContext, mAppTrayView, mRendererFactory,
                mAdapter, mPackageLoader);

        mAppTrayEditor.setDoMirror(mIsRtl);
        mPaneIndicator.setDoMirror(mIsRtl);
        mPaneView.setDoMirror(mIsRtl);
        // Starts with the plain long-press drag; open() and sort() then enable editing if the
        // order is free.
        mPaneView.setOnItemLongClickListener(mStandardLongPressListener);

        // Registered before the first layout, so the listener gets onLayoutDone() once setup is
        // drawn.
        setOnLayoutListener(mPaneView);
        mInfoGroupManager.registerInfoGroupListener(mInfoGroupListener);
        mAdapter.notifyDataSetChanged();
        moveToPane(0);
    }

    private void saveSortOrder(int sortModeId) {
        SharedPreferences sp = mContext.getSharedPreferences(APPTRAY_PREFERENCES,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(PREFERENCE_APPTRAY_SORT_ORDER, sortModeId);
        // apply() writes the preference in the background and does not report failures.
        edit.apply();

    }

    private void syncAndSetup(PagedList<Info> model, SyncHelper.Syncable syncable,
            boolean writeToStorage) {
        // The model is set before sync, because the sync works on the model manager's activity
        // infos.
        mAppTrayModelManager.setFreeModel(model);

        boolean modelChanged = SyncHelper.sync(syncable, mAppTrayModelManager
                .getAllActivityInfos(), mPackageLoader);
        // Cleanup runs after sync, so gaps, empty folders and empty panes left by removed apps are
        // gone before the first draw.
        mAppTrayModelManager.removeGaps();
        mAppTrayModelManager.removeEmptyFolders();
        mAppTrayModelManager.removeEmptyPanes();

        // Inflates the view; this happens only after the model is ready.
        setUp();

        // Set after setUp() and before the write below, because writeToStorageAsync() does nothing
        // while this is false.
        mSyncCompleted = true;

        // In safe mode nothing is written, but the model still counts as written, so
        // onCustomizationDone() is not blocked.
        if (writeToStorage || modelChanged || mPackageLoader.isSafeMode()) {
            if (!mPackageLoader.isSafeMode()) {
                // Save the model, but only if we are not in safe mode.
                if (mOnWriteCompletedCallback == null) {
                    mOnWriteCompletedCallback = new Storage.OnWriteCompletedCallback() {

                        @Override
                        public void onWriteCompleted(Root root) {
                            mWrittenToStorage = true;
                            checkCustomizationDone();
                        }
                    };
                }
                writeToStorageAsync(mOnWriteCompletedCallback);
            } else {
                mWrittenToStorage = true;
                checkCustomizationDone();
            }
        } else {
            // Model not changed, nothing needs to be written.
            mWrittenToStorage = true;
            checkCustomizationDone();
        }

        // Reported whether or not the write has finished.
        if (mAppTrayControllerListener != null) {
            mAppTrayControllerListener.onSyncCompleted();
        }
        mActionBar.updateSortStatus(getCurrentSorting());
    }

    private void checkCustomizationDone() {
        // Fires at most once, and only when a listener is set, no packages are pending and the
        // model has been written.
        if (!mOnCustomizationDoneCalled && mAppTrayControllerListener != null
                && !mPendingPackages && mWrittenToStorage) {
            mAppTrayControllerListener.onCustomizationDone();
            mOnCustomizationDoneCalled = true;
        }
    }

    private PackageLoader.OnPackageUpdateListener createOnPackageUpdateListener() {
        return new PackageLoader.OnPackageUpdateListener() {

            @Override
            public void onPackagesUnavailable(String[] packages) {
                // Ignore
            }

            @Override
            public void onPackagesAvailable(String[] packages) {
                // Ignore
            }

            // Last of the three conditions for onCustomizationDone().
            @Override
            public void onPendingPackagesEmpty() {
                mPendingPackages = false;
                checkCustomizationDone();
            }

            @Override
            public void onPackageRemoved(final String packageName) {
                // Counted before the asynchronous wait, so events that overlap are refreshed
                // together.
                initializePackageSync();
                // The sync waits until the resources are loaded, so labels and icons are ready
                // when the model is sorted.
                mResourceLoaderUtil.waitForResourcesLoaded(new
                        ResourceLoaderUtil.ResourceLoaderUtilListener() {
                    @Override
                    public void onResourcesLoaded() {
                        finalizePackageSync(SyncHelper.syncPackageRemoved(mSyncable, mAppTrayModelManager
                                .getAllActivityInfos(), packageName));
                    }
                });
            }

            @Override
            public void onPackageChanged(final String componentName) {
                initializePackageSync();
                mResourceLoaderUtil.waitForResourcesLoaded(mPackageLoader.getActivityInfoSet
                        (componentName),
                        new ResourceLoaderUtil.ResourceLoaderUtilListener() {
                    @Override
                    public void onResourcesLoaded() {
                        finalizePackageSync(SyncHelper.syncPackageChanged(mSyncable,
                                mAppTrayModelManager.getAllActivityInfos(), mPackageLoader,
                                componentName));
                    }
                });
            }

            @Override
            public void onPackageAdded(final String componentName) {
                initializePackageSync();
                mResourceLoaderUtil.waitForResourcesLoaded(mPackageLoader.getActivityInfoSet
                        (componentName),
                        new ResourceLoaderUtil.ResourceLoaderUtilListener() {
                    @Override
                    public void onResourcesLoaded() {
                        finalizePackageSync(SyncHelper.syncPackageAdded(mSyncable,
                                mAppTrayModelManager.getAllActivityInfos(),
                                mPackageLoader.getActivityInfoSet(componentName)));
                    }
                });
            }
        };
    }

    private void initializePackageSync() {
        // The counter starts again from zero only when the ongoing flag is clear.
        if (!mIsPackageSyncOngoing) {
            mPendingPackageSyncCounter = 0;
        }
        mIsPackageSyncOngoing = true;
        mPendingPackageSyncCounter++;
    }

    private void finalizePackageSync(boolean modelChanged) {
        mIsPackageSyncOngoing = mPendingPackageSyncCounter > 1;
        // Changes from every event in the batch are kept until the last one ends.
        mModelChangedDuringPackageSync |= modelChanged;
        mPendingPackageSyncCounter--;

        // With two events in progress the counter is 2; the first end leaves 1 and does nothing,
        // the second leaves 0 and refreshes once.
        if (mPendingPackageSyncCounter == 0) {
            if (mModelChangedDuringPackageSync) {
                // If the model changed, just update it and refresh adapter.
                refreshModel();
                mModelChangedDuringPackageSync = false;
            } else {
                /*
                 * We need to update the adapter so that the app icons in the
                 * model will get the correct package icons if they changed.
                 * This must also be done when model is unchanged because the
                 * apps may have changed their icons with the same package name.
                 */
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void refreshModel() {
        // Sort model if necessary and save model to storage.
        if (mCurrentComparator != null) {
            mAppTrayModelManager.sort(mCurrentComparator);
        }
        /*
         * Do not remove empty panes if the controller is
         * in editing mode so that an empty app tray can be
         * edited.
         */
        if (mAppTrayEditor == null
                || !mAppTrayEditor.isEditingEnabled()) {
            mAppTrayModelManager.removeEmptyPanes();
        }
        // Written before the refresh, so storage holds the changed model even if drawing fails.
        writeToStorage();
        mAdapter.notifyDataSetChanged();
    }

    private SpringDynamics createDynamics(Context context) {
        TypedValue damping = new TypedValue();
        TypedValue stiffness = new TypedValue();
        // Both values are read as raw floats and passed as stiffness and damping, in that order.
        context.getResources().getValue(R.raw.pane_dynamics_stiffness, stiffness, false);
        context.getResources().getValue(R.raw.pane_dynamics_damping, damping, false);
        SpringDynamics paneDynamics = new SpringDynamics();
        paneDynamics.setSpring(stiffness.getFloat(), damping.getFloat());
        return paneDynamics;
    }

    private AppTrayEditor createAppTrayEditor(final Context context, final TransferHandler
            transferHandler, final View appTrayView, final AppTrayModelManager appTrayModelManager,
            final Grid grid) {
        // Must be called after mRendererFactory and mDropZoneController are created, since both
        // are passed here.
        AppTrayEditor appTrayEditor = new AppTrayEditor(context, appTrayView, appTrayModelManager,
                mRendererFactory, transferHandler, grid, mDropZoneController, mInfoGroupManager);
        appTrayEditor.setEditorListener(new AppTrayEditor.AppTrayEditorListener() {
            @Override
            public void onEditStarted() {
            }

            @Override
            public void onEditEnd() {
                // Empty panes left by the edit are removed before the model is saved.
                removeEmptyPanes();
                writeToStorage();
            }

            @Override
            public void onEditCanceled() {
            }

            @Override
            public void onNudgeHint() {
                mPaneIndicator.show();
            }

            @Override
            public void onCreateFolder(
                    AppTrayControllerListener.OnCreateFolderCompletedListener listener,
                    boolean restored) {
                // No null check here; a listener must be set before folders are created.
                mAppTrayControllerListener.onCreateFolder(listener, restored);
            }

            @Override
            public void onItemPickedUp() {
                // Picking up an item in edit mode also stops the nudge hint.
                mShortcutCreatedByLongPress = true;
            }
        });
        return appTrayEditor;
    }

    private void writeToStorage() {
        writeToStorageAsync(null);
    }

    private void writeToStorageAsync(Storage.OnWriteCompletedCallback callback) {
        // Before sync there is no model to save, and in safe mode nothing is ever written; in both
        // cases the callback is never called.
        if (mSyncCompleted) {
            if (!mPackageLoader.isSafeMode()) {
                Root root = new Root(STORAGE_ENTITY_NAME);
                // The version is stored with the model so that reads can reject data of another
                // format.
                root.put(STORAGE_VERSION_KEY, STORAGE_VERSION_VALUE);
                PagedList<Info> freeModel = mAppTrayModelManager
                        .getFreeModel();
                root.addChild(freeModel.getClass(), NodeManager
                        .toNode(freeModel));
                Storage.write(mContext, root, callback);
            }
        }
    }

    /**
     * @return True if sync is completed, false if not.
     */
    public boolean isSyncCompleted() {
        return mSyncCompleted;
    }

    /**
     * Gets the current sorting.
     * @return the sort mode of this appTray
     */
    public int getCurrentSorting() {
        // Identity checks against the three comparators; anything else, including null, is free
        // order.
        return (mCurrentComparator == mAlphabeticalComparator ? SORT_ALPHABETICAL :
                (mCurrentComparator == mMostUsedComparator ? SORT_MOSTUSED :
                (mCurrentComparator == mRecentlyInstalledComparator ? SORT_RECENTLYINSTALLED :
                SORT_FREE)));
    }

    /**
     * A callback method that should be called when the user presses the back
     * key.
     *
     * @return True if back was consumed by the AppTray, otherwise false.
     */
    public boolean onBackPressed() {
        boolean back = false;
        switch (mCurrentMode) {
            // Rearrange and uninstall are not left before sync completes, so back goes to the
            // caller.
            case REARRANGE:
            case UNINSTALL:
                if (!isSyncCompleted()) {
                    return false;
                }
                // Fall through
            case SHARE:
                // Back is consumed only when leaving rearrange, uninstall or share; NORMAL and
                // BACKGROUND return false.
                back = true;
                switchToMode(AppTrayMode.NORMAL);
                break;
            default:
        }
        return back;
    }

    @Override
    public void notifyChangedInfo(Info info) {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void notifyChangedInfos() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Set Onclick listener for menuItems and notify the adapter that something
     * has changed so it updates the menu
     *
     * @param menu The menu that is getting the menu items
     * @param isAppShareEnabled boolean flag that indicates whether shareMode
     *            menu item should be displayed.
     */
    public void onActionBarCreated(Menu menu, boolean isAppShareEnabled) {
        mActionBar.onMenuItemsCreated(mContext, menu, isAppShareEnabled);
        mActionBar.setOnSearchExpandListener(mOnSearchExpandListener);
        mActionBar.setOnQueryTextListener(mOnQueryTextListener);
    }

    public void onActionBarPrepared() {
        mActionBar.updateSortStatus(getCurrentSorting());
    }

    /**
     * Internally handles clicks for the actionbar overflow menu
     *
     * @param menuItemid The menu item ID of the clicked button
     * @return true if the event is handled
     */
    public boolean onActionBarMenuItemClicked(int menuItemid) {
        boolean consumed = true;
        // While the tray is closing, every item is reported as consumed but nothing is done.
        if (!isDisabledWhileClosing()) {
            switch (menuItemid) {
                case R.id.uninstall_menu_item:
                    // Switch to Uninstall mode
                    if (mCurrentMode == AppTrayMode.UNINSTALL) {
                        switchToMode(AppTrayMode.NORMAL);
                    } else {
                        switchToMode(AppTrayMode.UNINSTALL);
                    }
                    break;
                case R.id.share_menu_item: // Go to Share Mode
                    if (mCurrentMode == AppTrayMode.SHARE) {
                        switchToMode(AppTrayMode.NORMAL);
                    } else {
                        // Share mode needs a mobile or Wi-Fi connection; without one only a toast
                        // is shown and the mode stays the same.
                        if (!isDataConnectionAvailable()) {
                            Toast.makeText(mContext,
                                    R.string.appdialog_toast_no_network, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            switchToMode(AppTrayMode.SHARE);
                        }
                    }
                    break;
                case R.id.cui_menu_item:
                    // No null check; a listener must be set for these items.
                    mAppTrayControllerListener.onOpenCuiActionClicked();
                    break;
                case R.id.home_menu_item:
                    mAppTrayControllerListener.onBackToHomeClicked();
                    break;
                default:
                    consumed = false;
            }
        }
        return consumed;
    }

    /**
     * Utility method to switch to a provided AppTrayMode.
     *
     * @param mode The mode to switch to.
     */
    public void switchToMode(AppTrayMode mode) {
        // A null mode or the current mode is ignored, so listeners only hear real changes.
        if (mode != null && mCurrentMode != mode) {
            // The old mode is left before the new one is entered, so each mode's backplate and
            // managers are undone first.
            switch (mCurrentMode) {
                case UNINSTALL:
                    exitUninstallMode();
                    break;
                case SHARE:
                    exitShareMode();
                    break;
                case REARRANGE:
                    exitRearrangeMode();
                    break;
                case BACKGROUND: // Release the "lock" of the background mode
                    enableBackgroundMode(false);
                    break;
                case NORMAL: // Do nothing
                default: // ignore ...
                    break;
            }
            switch (mode) {
                case UNINSTALL:
                    enableUninstallMode();
                    break;
                case SHARE:
                    enterShareMode();
                    break;
                case REARRANGE:
                    enableRearrangeMode();
                    break;
                case BACKGROUND: // "Lock" the background mode
                    enableBackgroundMode(true);
                    break;
                case NORMAL: // Do nothing
                default: // ignore ...
                    // Free order lets normal mode edit.
                    if (mCurrentComparator == null) {
                        setEditingEnabled(true);
                    } else {
                        // Disable edit mode
                        mPaneView.setOnItemLongClickListener(mStandardLongPressListener);
                    }
                    break;
            }
            // The action bar accepts input only in normal mode.
            mActionBar.setEnable(mode == AppTrayMode.NORMAL);
            // The mode is stored only after both exit and enter have run, so those steps still see
            // the previous mode.
            mCurrentMode = mode;
            if (mAppTrayControllerListener != null) {
                mAppTrayControllerListener.onModeChanged(mode);
            }
        }
    }

    private void enableBackgroundMode(boolean enable) {
        if (enable) {
            // Every position reports disabled, so no item reacts while search is open.
            mAdapter.setEnabledChecker(new AppTrayAdapter.AdaptorEnabledChecker() {
                @Override
                public boolean isEnabled(int position) {
                    return false;
                }
            });
            mPaneView.setBackplate(mDarkBackplate);
            // All items are disabled through the enabled checker set above.
            mPaneView.setEnableStandardRenderers(true);
        } else {
            // Null removes the checker and enables items again.
            mAdapter.setEnabledChecker(null);
            mPaneView.setBackplate(mNormalBackplate);
            mPaneView.setEnableStandardRenderers(false);
        }
    }

    private void enableUninstallMode() {
        // Runs while mCurrentMode is still the old mode; from NORMAL this also restores the
        // long-press drag.
        setEditingEnabled(false);

        // Mark all uninstallable infos
        for (Info info : mAppTrayModelManager.getActivityModel()) {
            if (AppTrayModelManager.isUninstallable(mPackageLoader, info)) {
                mAdapter.addUninstallableInfo(info);
            }
        }
        mPaneView.setBackplate(mDarkBackplate);
        mUninstallModeManager.setUninstallModeEnabled(true);

        // If the current pane has no uninstallable items then notify.
        if (!mPaneView.hasEnabledItems(mPaneView.getCurrentPane())
            && mAppTrayControllerListener != null) {
            mAppTrayControllerListener.onNoUninstallableItems();
        }
    }

    private void exitUninstallMode() {
        // Clear the infos that were marked as uninstallable when entering uninstall mode.
        mAdapter.clearUninstallableInfos();
        mUninstallModeManager.setUninstallModeEnabled(false);
        mPaneView.setBackplate(mNormalBackplate);
    }

    private void enableRearrangeMode() {
        // Rearranging needs free order; otherwise editing stays off and the mode is still set by
        // switchToMode().
        if (mCurrentComparator == null) {
            mAppTrayEditor.setEditingEnabled(true);
        } else {
            Log.w(TAG, "Cannot edit app order when not in free sort");
        }
    }

    /**
     * @return The current mode.
     */
    public AppTrayMode getCurrentMode() {
        return mCurrentMode;
    }

    /**
     * @return True is currently in "normal mode".
     */
    public boolean isNormalMode() {
        return mCurrentMode == AppTrayMode.NORMAL;
    }

    private SearchCursorAdapter mSearchAdapter;

    private MenuItem.OnActionExpandListener mOnSearchExpandListener =
            new MenuItem.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            boolean handled = false;
            // Search is ignored until the tray is set up.
            if (mPaneView != null) {
                mActionBar.setEnable(false);
                if (mAppTrayControllerListener != null) {
                    // Need to remove mFolderView from layer before transitioning
                    // to search mode
                    // which will hide mFolderView manually.
                    mAppTrayControllerListener.onCloseFolder();
                }
                initSearchAdapter();
                // BACKGROUND disables the tray items while suggestions are shown.
                switchToMode(AppTrayMode.BACKGROUND);
                handled = true;
            }
            return handled;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            boolean handled = true;
            if (mPaneView == null) {
                handled = false;
            } else {
                mActionBar.setEnable(true);
                // The adapter is dropped on collapse, so the model snapshot is cleared until the
                // next search.
                closeSearchAdapter();
                switchToMode(AppTrayMode.NORMAL);
            }
            return handled;
        }
    };

    private SearchView.OnQueryTextListener mOnQueryTextListener =
            new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning true means the search view does not handle the submit itself.
            launchSearchFullScreen(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            startSearchQuery(newText);
            // Returning false lets the search view also handle the change in its usual way.
            return false;
        }
    };

    private ResourceLoader mResourceLoader;
    private ResourceLoaderUtil mResourceLoaderUtil;

    private ApptrayActionBar mActionBar;

    private final int mTransferCellWidth;

    private final int mTransferCellHeight;

    private PaneView.InteractionListener mPaneViewInteractionListener =
            new PaneView.InteractionListener() {

        @Override
        public void onInteractionStart() {
        }

        @Override
        public void onInteractionEnd() {
            int currentPane = getCurrentPane();
            // Only a real change of pane is announced for accessibility.
            if (currentPane != mCurrentPane) {
                mCurrentPane = currentPane;
                if (mAccessibilityHelper.isEnabled()) {
                    String text = String.format(
                            mContext.getString(R.string.home_accessibility_apptray_pane_switched),
                            currentPane + 1, mAdapter.getNumberOfPanes());
                    mAccessibilityHelper.sendEvent(AccessibilityEvent.TYPE_VIEW_SCROLLED,
                            text);
                }
            }
        }
    };

    private Context mContext;

    private Grid mGrid;

    private Animation mOpenAnim;

    private Animation mCloseAnim;

    private final AppTrayAdapter mAdapter;

    private InitShareInfoTask mInitShareInfoTask;
    private TransferHandler mTransferHandler;
    private AppTrayDropZoneController mDropZoneController;

    private AccessibilityHelper mAccessibilityHelper;

    private boolean mLandscape;

    /**
     * Every mode change goes through switchToMode(), which runs the exit and enter steps.
     */
    private AppTrayMode mCurrentMode = AppTrayMode.NORMAL;

    /**
     * Persisted with the nudge counter; once true and saved, the hint never shows again.
     */
    private boolean mShortcutCreatedByLongPress = false;

    private int mSavedAppTrayStartCounter = NOT_INITIALIZED;

    /**
     * Balance of share lookups that are showing the progress indicator.
     */
    private int mShareProgressIndicatorRefCnt;

    /**
     * Default sync rules: adds follow the model manager, and each removal is also reported to the
     * listener.
     */
    private final SyncHelper.Syncable mSyncable = new SyncHelper.Syncable() {
        @Override
        public boolean addDuringSync(Info info) {
            return mAppTrayModelManager.getSyncable().addDuringSync(info);
        }

        @Override
        public boolean removeDuringSync(Info info) {
            mAppTrayModelManager.getSyncable().removeDuringSync(info);
            if (mAppTrayControllerListener != null) {
                mAppTrayControllerListener.onInfoRemoved(info);
            }
            // Always reports a removal, whatever the model manager returned.
            return true;
        }
    };

    {
        // Runs as an instance initializer, before the constructor body, so the final field is set
        // before any code can use it.
        mCustomizationDoneSyncable = new SyncHelper.Syncable() {
            @Override
            public boolean addDuringSync(Info info) {
                // Apps added during the first sync after customization go to the first free slot.
                mAppTrayModelManager.addInFirstAvailableLocation(info);
                return true;
            }

            @Override
            public boolean removeDuringSync(Info info) {
                mAppTrayModelManager.getSyncable().removeDuringSync(info);
                if (mAppTrayControllerListener != null) {
                    mAppTrayControllerListener.onInfoRemoved(info);
                }
                return true;
            }
        };
    }

    private void initSearchAdapter() {
        // The model snapshot and adapter are made once per search session and dropped in
        // closeSearchAdapter().
        if (mSearchAdapter == null) {
            SearchAdapterHelper.storeModel(mAppTrayModelManager, mResourceLoader, mInfoGroupManager);
            mSearchAdapter = new SearchCursorAdapter(mAppTrayView.getContext(), null);
            mSearchAdapter.setOnSuggestionListener(new SearchCursorAdapter.OnSuggestionListener() {
                @Override
                public void onSuggestionClick(Info info) {
                    // A click with no info is ignored.
                    if (mAppTrayControllerListener != null && info != null) {
                        mAppTrayControllerListener.onSearchItemClicked(info);
                    }
                }
            });
            mActionBar.setSuggestionsAdapter(mSearchAdapter);
        }
    }

    private void closeSearchAdapter() {
        if (mSearchAdapter != null) {
            mSearchAdapter.setOnSuggestionListener(null);
            mSearchAdapter = null;
            mActionBar.setSuggestionsAdapter(null);
            // Cleared last, after the adapter is detached, so no suggestion query uses a cleared
            // model.
            SearchAdapterHelper.clearModel();
        }
    }

    private void launchSearchFullScreen(String query) {
        mActionBar.collapseSearchMenuActionView();
        // Closing clears the search model, so it is stored again for the full-screen search.
        closeSearchAdapter();
        SearchAdapterHelper.storeModel(mAppTrayModelManager, mResourceLoader, mInfoGroupManager);
        Intent i = new Intent(mContext, SearchResultFullScreen.class);
        // Needed because mContext may not be an Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(SearchManager.QUERY, query);
        mContext.startActivity(i);
    }

    /**
     * Call to get search suggestions for a given query.
     *
     * @param query The query (can be null).
     */
    public void startSearchQuery(String query) {
        // Ignored unless a search session is open.
        if (mSearchAdapter != null) {
            mSearchAdapter.notifyQueryChanged(query);
        }
    }

    private PagedList.Location mHighlightedLocation;

    /**
     * Animate view from given location.
     * @param pos location
     */
    void animateItem(int pos) {
        View animView = mPaneView.getItemView(pos);
        if (animView != null) {
            Animation animation =
                    AnimationUtils.loadAnimation(mContext, R.anim.jump);
            animView.startAnimation(animation);
        }
        // Cleared after the item is found, whether or not the view was there to animate.
        mHighlightedLocation = null;
    }

    /**
     * Wiggle item to indicate search result.
     *
     * @param info the info to wiggle
     */
    public void locateAndWiggleItem(final Info info) {
        if (info != null) {
            // Collapse search view and animate highlighted item
            mActionBar.collapseSearchMenuActionView();
            mHighlightedLocation = mAppTrayModelManager.getLocation(info);
            if (mHighlightedLocation != null && mPaneView != null) {
                final int targetPane = mHighlightedLocation.pageIndex;
                // A pane index outside the view's panes is only reported, and nothing moves.
                if (targetPane >= 0 && targetPane < mPaneView.getNumberOfPanes()) {
                    if (getCurrentPane() != targetPane) {
                        mPaneView.moveToPane(targetPane, new PaneView.PaneMovementListener() {
                            @Override
                            public void onMovementEnd(int currentPane) {
                                //Prevent showing of old animViews in case the user scrolls fast
                                if (targetPane == currentPane) {
                                    animateItem(mHighlightedLocation.pageLocation);
                                }
                            }
                        }, true);
                    } else {
                        animateItem(mHighlightedLocation.pageLocation);
                    }
                } else {
                    LogUtil.reportError(TAG, "Invalid pane index: " + targetPane);
                }
            }
        }
    }

    /**
     * Scroll to the searched item. Similar to locateAndWiggleItem, but will not play any animation.
     */
    public void locateItem(final Info info, final PaneView.PaneMovementListener listener) {
        if (info != null) {
            // Collapse search view
            mActionBar.collapseSearchMenuActionView();
            mHighlightedLocation = mAppTrayModelManager.getLocation(info);
            if (mHighlightedLocation != null && mPaneView != null) {
                final int targetPane = mHighlightedLocation.pageIndex;
                if (targetPane >= 0 && targetPane < mPaneView.getNumberOfPanes()) {
                    if (getCurrentPane() != targetPane) {
                        mPaneView.moveToPane(targetPane, new PaneView.PaneMovementListener() {
                            @Override
                            public void onMovementEnd(int currentPane) {
                                //Prevent notifying for old movements in case the user scrolls fast
                                if (targetPane == currentPane) {
                                    // The listener must not be null; it is called only when the
                                    // move ends on the target pane.
                                    listener.onMovementEnd(targetPane);
                                }
                            }
                        }, true);
                    } else {
                        listener.onMovementEnd(targetPane);
                    }
                } else {
                    LogUtil.reportError(TAG, "Invalid pane index: " + targetPane);
                }
            }
        }
    }

    void setShareProgressIndicatorVisibility(boolean visibilityOn) {
        // Each show adds one and each hide takes one away. Two lookups show it, count 2; the first
        // ends, count 1, still shown; the second ends, count 0, hidden.
        mShareProgressIndicatorRefCnt += (visibilityOn ? 1 : -1);
        // Show the indicator directly, but only hide it once the ref count has reached zero.
        if (visibilityOn || mShareProgressIndicatorRefCnt <= 0) {
            mActionBar.setProgressVisibility(mShareProgressIndicatorRefCnt > 0);
        }
    }

    private boolean hasShareInfoUninitializedApps() {
        for (Info info : mAppTrayModelManager.getActivityModel()) {
            // True as soon as one app has no share info yet; folders are not looked into here.
            if (info instanceof ActivityInfo && !((ActivityInfo)info).isShareInfoInitialized()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the bounds of the icon view of a folder.
     *
     * @param folderUniqueId The unique id of the folder info.
     * @param outRect The rectangle where the bounds will be stored.
     * @return True if out rect was set, otherwise false.
     */
    public boolean getIconRect(long folderUniqueId, Rect outRect) {
        // Null when the folder has no view, for example when its pane is not shown; outRect is
        // then left unchanged.
        View folderView = mPaneView.getView(folderUniqueId);
        if (folderView != null) {
            View iconView = folderView.findViewById(R.id.icon_image);
            if (iconView != null) {
                iconView.getGlobalVisibleRect(outRect);
                return true;
            }
        }
        return false;
    }

    public void setActionBarEnabled(boolean enabled) {
        mActionBar.setEnable(enabled);
    }

    /**
     * @return True if in create folder mode, false if not.
     */
    public boolean isCreatingFolder() {
        // False before setUp(), when there is no editor.
        return mAppTrayEditor != null ? mAppTrayEditor.isCreatingFolder() : false;
    }

    public void emptyFolderInAppTray(InfoGroup infoGroup) {
        mAppTrayModelManager.emptyFolderInAppTray(infoGroup);
        // Emptying a folder can leave its pane empty, so empty panes are removed and the model is
        // saved.
        removeEmptyPanes();
    }

    /**
     * Display or hide drop zone
     *
     * @param enable If we should show or hide the drop zone.
     */
    public void setDropZoneEnabled(boolean enable) {
        // Ignored while the tray is closed.
        if (isOpen()) {
            if (enable) {
                mDropZoneController.show(true);
            } else {
                mDropZoneController.hide(true);
            }
        }
    }

    private void removeEmptyFolder(UUID infoGroupUuid) {
        // Observers are notified and the model is saved only when a folder was really removed.
        if (mAppTrayModelManager.removeEmptyFolder(infoGroupUuid)) {
            mAppTrayModelManager.notifyObservers();
            writeToStorage();
        }
    }
}
