/*
 * Drives the multi-pane home screen desktop: it builds the item model, syncs it with installed
 * packages, places, moves and removes items, and saves every change through writeToStorageAsync.
 * The constructor loads the model in two steps: it reads the stored root, then waits for the
 * package loader to finish. The state then moves from UNINITIALIZED to MODEL_INITIALIZED and any
 * queued sync-completed callbacks run. bind() attaches the views and queues a callback that
 * creates the adapter, resize-frame and auto-move helpers and sets INITIALIZED; unbind() releases
 * them and drops back to MODEL_INITIALIZED. New items are placed by PaneSearcher walking a
 * DistanceBasedPaneSequence outward from a start pane, shrinking resizable widgets or growing the
 * desktop by a pane when nothing fits. Drag and drop runs through the TransferSource field and a
 * DesktopTransferTarget that shares this controller's hint and drop fields.
 */
package com.sonyericsson.home.layer.desktop;

import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.FloatMath;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sonyericsson.animation.BounceRenderer;
import com.sonyericsson.animation.Renderer;
import com.sonyericsson.grid.Grid;
import com.sonyericsson.grid.GridLocation;
import com.sonyericsson.grid.GridRect;
import com.sonyericsson.grid.GridSize;
import com.sonyericsson.home.HomeActivity;
import com.sonyericsson.home.R;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.AdvWidgetInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.data.ResizeFrameInfo;
import com.sonyericsson.home.data.ShortcutInfo;
import com.sonyericsson.home.data.SyncHelper;
import com.sonyericsson.home.data.WidgetInfo;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.layer.Controller;
import com.sonyericsson.home.layer.HintInfo;
import com.sonyericsson.home.layer.HintView;
import com.sonyericsson.home.layer.InfoGroupManager;
import com.sonyericsson.home.layer.PaneIndicator;
import com.sonyericsson.home.layer.cui.CuiController;
import com.sonyericsson.home.networkname.NetworkNameManager;
import com.sonyericsson.home.resourceload.PackageLoader;
import com.sonyericsson.home.resourceload.ResourceLoader;
import com.sonyericsson.home.transfer.TransferHandler;
import com.sonyericsson.home.transfer.TransferSource;
import com.sonyericsson.home.transfer.TransferTarget;
import com.sonyericsson.home.transfer.TransferView;
import com.sonyericsson.home.widget.AdvWidgetManager;
import com.sonyericsson.home.widget.AdvWidgetRoot;
import com.sonyericsson.home.widget.HomeAppWidgetHost;
import com.sonyericsson.home.widget.OnWidgetConfigured;
import com.sonyericsson.home.widget.WidgetManager;
import com.sonyericsson.paneview.DesktopPaneView;
import com.sonyericsson.paneview.PaneView;
import com.sonyericsson.storage.NodeManager;
import com.sonyericsson.storage.Root;
import com.sonyericsson.storage.Storage;
import com.sonyericsson.util.AccessibilityHelper;
import com.sonyericsson.util.AppWidgetManagerCompat;
import com.sonyericsson.util.DeferredHandler;
import com.sonyericsson.util.LogUtil;
import com.sonyericsson.util.MathUtil;
import com.sonyericsson.util.RectPool;
import com.sonyericsson.util.SpringDynamics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The desktop controller handles the desktop (icons, widgets, folders, other objects, etcetera)
 * and performs configuration.
 */
public class DesktopController implements Controller, OnWidgetConfigured,
        InterceptingRelativeLayout.OnInterceptTouchListener {

    /**
     * Name of the private SharedPreferences file; the constructor and setContextDependentData hand
     * it to DesktopConfig, and customizeWidgets and the bind callback keep the
     * widget-customization flag in the same file.
     */
    private static final String DESKTOP_PREFERENCES = "desktop_preferences";

    /**
     * Boolean shortcut extra read by addShortcutAsync; when the sender omits it the default is
     * true, so duplicates are refused only when the extra is explicitly false.
     */
    private static final String EXTRA_SHORTCUT_DUPLICATE = "duplicate";

    /**
     * onScaleEnd reports a pinch only when the final scale factor is below this value, so the
     * fingers must close by more than one percent: a factor of 0.95 fires onPinch, while 0.995 or
     * any spread above 1.0 does not.
     */
    private static final float PINCH_SCALE_FACTOR = 0.99f;
    /**
     * Fling velocity handed to mPaneView.setVelocityThreshold in bind.
     */
    private static final int VELOCITY_THRESHOLD = 600;
    /**
     * Delay in milliseconds before the runnable posted by animateItemToCurrentPane gives the
     * transfer renderer to the renderer factory and stops it.
     */
    private static final long TRANSFER_DURATION_MILLIS = 100;
    private static final long INVALID_TIME = -1;

    /**
     * Duration in milliseconds of the vertical pane indicator slide run by enterPreview and
     * reversed by exitPreview.
     */
    private static final long INDICATOR_ANIM_DURATION = 250L;

    /**
     * Vertical wallpaper offset sent on every scroll; only the horizontal offset follows the pane
     * position, so the wallpaper stays centred vertically.
     */
    private static final float WALLPAPER_CENTER_Y = 0.5f;

    /**
     * Tag compared by findSmartSliderViewRec against clickable leaf views inside the pane view.
     */
    private static final String SMART_SLIDER_TAG = "com.sonyerisson.home.SMART_SLIDER_ENABLED";

    /**
     * Wallpaper command action that onAirTouchEvent sends through the worker thread.
     */
    private static final String WALLPAPER_COMMAND_AIRTOUCH_HOVER =
            "com.sonyericsson.wallpaper.hover";

    /**
     * Product layout file applied on first run, when no usable stored model exists; if
     * applyCustomization reports failure for it, the bundled R.xml.default_settings_desktop
     * resource is applied instead.
     */
    private static final String PRODUCT_DEFAULT_SETTINGS_FILE = "/etc/customization/settings/"
            + "com/sonyericsson/home/default_settings_desktop.xml";

    /**
     * Provider URI for the second customization step, applied after the defaults; if it fails, the
     * bundled R.xml.custom_settings_desktop resource is used.
     */
    private static final Uri CUSTOM_SETTINGS_PROVIDER = Uri.parse(
            "content://com.sonyericsson.provider.customization" +
            "/settings/com.sonyericsson.home/custom_settings_desktop.xml");

    /**
     * Preference key that customizeWidgets sets to true; the bind callback applies widget
     * customizations and caches folder shortcuts only while it is still false, so that work
     * happens once per preference file.
     */
    private static final String PREFERENCE_DESKTOP_WIDGET_CUSTOMIZATION_DONE =
            "preference_desktop_widget_customization_done";

    /**
     * Lifecycle of the controller: UNINITIALIZED until the model is built after package loading,
     * MODEL_INITIALIZED while a model exists but no views are bound (unbind also returns here),
     * INITIALIZED after bind's sync callback created the adapter and helpers. addItem requires
     * INITIALIZED; addInfo, registerWidget, addShortcutAsync and clearDesktop only require that
     * the model exists.
     */
    enum State {
        UNINITIALIZED,
        MODEL_INITIALIZED,
        INITIALIZED,
    }

    private State mState = State.UNINITIALIZED;

    /**
     * One background thread shared by all controllers and started in the static initializer; in
     * this class it is used only to send wallpaper tap and hover commands off the calling thread.
     */
    private static final HandlerThread sWorkerThread = new HandlerThread("desktop worker");

    // Delay before an unregistered widget is registered again
    private static final long REGISTER_WIDGET_DELAY_MILLIS = 1000;

    /**
     * Handler on sWorkerThread's looper, or on the class-loading thread when that looper is
     * unavailable.
     */
    private static Handler sWorker;

    /**
     * True while the package loader still reports pending packages after the initial load;
     * onPendingPackagesEmpty clears it, and checkCustomizationDone waits for that.
     */
    private boolean mPendingPackages = false;
    /**
     * Becomes true when the initial model has been written, or right away when no write was needed
     * or safe mode blocks writes; checkCustomizationDone waits for it.
     */
    private boolean mWrittenToStorage;
    /**
     * Number of widget items that had an invalid app widget id when the model was loaded, counted
     * even when registration was deferred for a pending package; each completed registration
     * callback in registerWidget(WidgetInfo) lowers it, and customization is reported done only at
     * zero.
     */
    private int mUnRegisteredWidgets;
    /**
     * Ensures onCustomizationDone reaches a listener at most once; setDesktopControllerListener
     * resets it so a newly set listener can also receive it.
     */
    private boolean mOnCustomizationDoneCalled = false;

    static {
        // The thread must be started before getLooper, which blocks until the looper exists and
        // returns null if the thread is not alive.
        sWorkerThread.start();
        Looper looper = sWorkerThread.getLooper();
        if (looper != null) {
            sWorker = new Handler(looper);
        } else {
            LogUtil.reportError("DesktopController", "Worker thread is not alive!");
            // The no-argument Handler binds to the looper of the thread running the static
            // initializer, so wallpaper commands then run on that thread instead of in the
            // background.
            sWorker = new Handler(); // handler on the current thread
        }
    }

    /**
     * Callback queued by bind; kept so unbind can withdraw it if the model is still loading when
     * the activity goes away.
     */
    private Runnable mBindSyncCompletedCallback;
    /**
     * Callbacks waiting for the model; the constructor's load callback runs them in order and then
     * sets the list to null, which is why removeOnSyncCompletedCallback checks for null.
     */
    private LinkedList<Runnable> mOnSyncCompletedCallbacks = new LinkedList<Runnable>();

    final Context mContext;
    TransferHandler mTransferHandler;
    DesktopConfig mConfig;
    int mNumberOfPanes;
    CuiController.OnDropInfoListener mOnDropInfoListener;
    private Activity mOwner;
    AdvWidgetManager mAdvWidgetManager;
    AccessibilityHelper mAccessibilityHelper;
    private ViewGroup mDesktopView;
    private View mActionBar;
    private ImageButton mAddButton;
    private boolean mIsScreenExtraLarge;
    private boolean mIsOrientationLandscape;
    private InterceptingRelativeLayout mInterceptingView;
    private HintView mLeftNudge;
    private HintView mRightNudge;
    private DesktopPaneIndicator mPaneIndicator;
    InfoGroupManager mInfoGroupManager;
    boolean mFirstHint = true;
    /**
     * Handler on the thread that created the controller; used to post resize-frame work, layout
     * notifications, delayed widget registration and transfer hand-offs back to that thread.
     */
    private Handler mHandler = new Handler();

    final HintInfo mDesktopHintInfo;
    final GridSize mGridSize;

    /**
     * Drop target rectangle and renderer prepared before a widget drop; dropWidget consumes both
     * and sets them back to null.
     */
    DesktopRect mDropDesktopRect;
    Renderer mDropRenderer;
    /**
     * Transfer state shared with DesktopTransferTarget; mIntersectedItem is an item taken out of
     * the model during hinting and put back by restoreIntersectedItem.
     */
    DesktopItem mDroppedAtItem;
    DesktopRect mHintDesktopRect;
    DesktopItem mIntersectedItem;
    /**
     * Last finger position passed to a hint; onInteractionEnd reuses it to repeat the hint once
     * the pane under the finger has changed.
     */
    int mLatestHintX;
    int mLatestHintY;
    View mViewInTransfer;
    /**
     * Item whose view should get a resize frame the first time it is rendered; set by
     * animateItemToCurrentPane and dropWidget, cleared by onViewRendered once the view appears.
     */
    protected DesktopItem mResizeAllowedItem;

    /**
     * Keeps the desktop in step with folder changes: label and icon changes refresh the adapter,
     * and label changes are also saved because the label is part of the stored model.
     */
    private InfoGroupManager.InfoGroupListener mInfoGroupListener =
            new InfoGroupManager.InfoGroupListener() {

                @Override
                public void onLabelChanged(UUID infoGroupUuid) {
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    writeToStorageAsync(null);

                }

                @Override
                public void onIconChanged(UUID infoGroupUuid) {
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onContentChanged(final UUID infoGroupUuid) {
                    // Posted so that removing an emptied folder happens after the current dispatch
                    // has finished; the listener is unregistered in unbind before mDesktopView
                    // becomes null.
                    mDesktopView.post(new Runnable() {

                        @Override
                        public void run() {
                            // While a transfer is active the folder is kept, so a folder whose
                            // last item is being dragged out does not vanish in the middle of the
                            // drag.
                            if (!mTransferHandler.isInTransferMode()) {
                                removeEmptyFolder(infoGroupUuid);
                            }
                        }
                    });
                }

                @Override
                public void onGroupRemoved(UUID infoGroupUuid) {
                }

                @Override
                public void onSharabilityChanged(UUID infoGroupUuid) {
                }
            };
    protected DesktopItem mPickedUpItem;

    boolean mPreview;
    boolean mCreatingFolder;
    private boolean mIsPaneViewInteractable = true;
    private AppWidgetHost mAppWidgetHost;
    private AppWidgetManager mAppWidgetManager;
    /**
     * Syncable used for package change and removal syncs: items are never added during a sync
     * (addDuringSync returns false), while each removal takes the info out of the model, notifies
     * the listener and reports success.
     */
    private SyncHelper.Syncable mSyncable = new SyncHelper.Syncable() {
        @Override
        public boolean addDuringSync(Info info) {
            return false;
        }

        @Override
        public boolean removeDuringSync(Info info) {
            mModelManager.remove(info);
            if (mListener != null) {
                mListener.onInfoRemoved(info);
            }
            return true;
        }
    };
    /**
     * Reacts to package events from the package loader; it is registered in the constructor's load
     * callback, after the model manager exists.
     */
    private final PackageLoader.OnPackageUpdateListener mOnPackageUpdateListener =
            new PackageLoader.OnPackageUpdateListener() {

                @Override
                public void onPackageAdded(String pkg) {
                    // Widgets stored with an invalid app widget id from the newly added package
                    // get their registration now, through the one-second delay in performRegister.
                    Collection<Info> infos = mModelManager.getAllInfos();
                    for (Info info : infos) {
                        if (info instanceof WidgetInfo && info.getPackageName().equals(pkg) &&
                                ((WidgetInfo)info).getId()
                                        == AppWidgetManager.INVALID_APPWIDGET_ID) {
                            performRegister((WidgetInfo)info);
                        }
                    }
                }

                @Override
                public void onPackageChanged(String pkg) {
                    Collection<Info> allInfos = mModelManager.getAllInfos();
                    // Syncs the model with the changed package, saves only if items were dropped
                    // or altered, then clears the cached widget views of that package so they are
                    // rebuilt with the new package contents.
                    boolean modelChanged = SyncHelper.syncPackageChanged(mSyncable, allInfos,
                            mPackageLoader, pkg);
                    if (modelChanged) {
                        writeToStorageAsync(null);
                    }
                    //Invalidate cache on changed.
                    if (mWidgetManager != null) {
                        for (Info info : allInfos) {
                            if (info instanceof WidgetInfo && info.getPackageName().equals(pkg)) {
                                mWidgetManager.clearCache(((WidgetInfo)info).getId());
                            }
                        }
                    }
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onPackageRemoved(String pkg) {
                    // Removes all items of the uninstalled package through mSyncable; saving and
                    // refreshing happen only when something was actually removed.
                    boolean modelChanged = SyncHelper.syncPackageRemoved(mSyncable,
                            mModelManager.getAllInfos(), pkg);

                    if (modelChanged) {
                        writeToStorageAsync(null);
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onPackagesAvailable(String[] packageNames) {
                    //Ignore
                }

                @Override
                public void onPackagesUnavailable(String[] packageNames) {
                    boolean modelChanged = false;
                    for (String pkg : packageNames) {
                        // Uses the model manager's widget syncable instead of mSyncable and calls
                        // no writeToStorageAsync, so only the in-memory model and the adapter
                        // change.
                        boolean modelChangedInternal = SyncHelper.syncPackageRemoved(
                                mModelManager.getWidgetSyncable(), mModelManager.getAllInfos(), pkg);
                        // The sync result is kept in its own variable before the OR, so every
                        // package in the array is synced; writing modelChanged || sync(...) would
                        // skip the sync after the first change.
                        modelChanged = modelChanged || modelChangedInternal;
                    }

                    if (modelChanged && mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onPendingPackagesEmpty() {
                    // The last pending package has been handled, which may be the final condition
                    // checkCustomizationDone is waiting for.
                    mPendingPackages = false;
                    checkCustomizationDone();
                }
            };

    /**
     * Keeps the pane indicator, the wallpaper offset and advanced widgets in step with pane
     * scrolling.
     */
    private final PaneView.ScrollListener mPaneViewScrollListener =
            new PaneView.ScrollListener() {
                @Override
                public void onScroll(float panePosition, int nbrOfPanes) {
                    mPaneIndicator.setPosition(panePosition, nbrOfPanes);
                    // The first scroll records the pane count, so mPrevMaxScroll is -1 only before
                    // any scroll has happened.
                    if (-1 == mPrevMaxScroll) {
                        mPrevMaxScroll = nbrOfPanes;
                    }

                    float paneOffset;
                    // When the pane count changes (for example 5 to 6), the offset stays based on
                    // the old count while it lies strictly between 0 and 1: position 2 gives 2/4 =
                    // 0.5. At position 4 it clamps to 1.0, so it switches to the new count, 4/5 =
                    // 0.8, and records 6. This keeps the wallpaper from jumping in mid-scroll.
                    if (mPrevMaxScroll != nbrOfPanes) {
                        // Keep the previous range while the offset stays strictly inside it
                        paneOffset = MathUtil.clamp(panePosition / (mPrevMaxScroll - 1), 0.0f,
                                1.0f);
                        if (!(paneOffset > 0.0f) || !(paneOffset < 1.0f)) {
                            paneOffset = MathUtil.clamp(panePosition / (nbrOfPanes - 1), 0.0f,
                                    1.0f);
                            mPrevMaxScroll = nbrOfPanes;
                        }
                    } else {
                        paneOffset = MathUtil.clamp(panePosition / (nbrOfPanes - 1), 0.0f, 1.0f);
                    }
                    // setWallpaperOffsets needs a window token, which is null while the pane view
                    // is not attached to a window; in that case only the indicator and widgets are
                    // updated.
                    IBinder windowToken = mPaneView.getWindowToken();
                    if (windowToken != null) {
                        mWallpaperManager.setWallpaperOffsets(windowToken, paneOffset,
                                WALLPAPER_CENTER_Y);
                    }
                    mAdvWidgetManager.onScrolled();
                }
            };

    /**
     * Forwards taps on items to the listener, together with the item's info and its adapter index.
     */
    private final AdapterView.OnItemClickListener mItemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {

                    if (mListener != null) {
                        DesktopItem desktopItem = mAdapter.getItem(index);
                        Info info = desktopItem.getInfo();

                        // Folders may only be opened if the current pane is not offset
                        if (!(info instanceof InfoGroup)
                                || (mPaneView.getPaneRelativeOffset(
                                        mPaneView.getCurrentPane()) == 0)) {
                            mListener.onInfoClicked(info, index);
                        }
                    }
                }
            };

    /**
     * Starts dragging an item on long press, provided no transfer is running and the pane view is
     * interactable.
     */
    private final AdapterView.OnItemLongClickListener mItemLongClickListener =
            new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(
                        AdapterView<?> adapterView, View view, int index, long id) {

                    if (!mTransferHandler.isInTransferMode() && mIsPaneViewInteractable) {
                        // Must run before the model removal below, because onViewRemoved reads
                        // mModelManager.get(index) to stop an advanced widget.
                        mPaneViewItemViewListener.onViewRemoved(index, view);
                        // The view leaves the pane because it is being carried, so the next delete
                        // renderer is skipped and no removal animation is played.
                        mRendererFactory.ignoreNextGetDeleteRenderer(1);
                        mPickedUpItem = mModelManager.remove(index);
                        mAdapter.notifyDataSetChanged();
                        // In preview mode the view's bounds are in full-size pane coordinates, so
                        // each edge is mapped into preview coordinates before the transfer starts
                        // from that rectangle.
                        if (mPreview) {
                            // map the view bounds to preview coordinates
                            int left = view.getLeft();
                            int top = view.getTop();
                            int l = (int) mPaneView.mapToPreviewCoordX(left);
                            int t = (int) mPaneView.mapToPreviewCoordY(top);
                            int r = (int) mPaneView.mapToPreviewCoordX(view.getRight());
                            int b = (int) mPaneView.mapToPreviewCoordY(view.getBottom());
                            // The rectangle is borrowed from RectPool and returned right after
                            // transferView, so it must not be kept.
                            Rect rect = RectPool.obtainRect();
                            rect.set(l, t, r, b);
                            mTransferHandler.transferView(mTransferSource, view, rect, mPaneView);
                            RectPool.recycleRect(rect);
                        } else {
                            mTransferHandler.transferView(mTransferSource, view, mPaneView);
                        }
                        if (mListener != null) {
                            mListener.onItemPickedUp();
                        }
                    }
                    // The long press is always reported as consumed, even when ignored during a
                    // transfer.
                    return true;
                }
            };

    /**
     * Refreshes the desktop when the auto-move manager moves, restores or saves items; after a
     * move, the freed rectangle becomes the model's free hint and the edge hint is hidden.
     */
    final DesktopAutoMoveManager.Listener mAutoMoveListener =
            new DesktopAutoMoveManager.Listener() {
                @Override
                public void onItemsMoved(DesktopRect rect) {
                    mModelManager.setFreeHint(rect);
                    hidePaneHint();
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onItemsRestored(boolean firstTransfer) {
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onItemsSaved(int pane) {
                    mAdapter.notifyDataSetChanged();
                }
            };

    private final TransferTarget mTransferTarget = new DesktopTransferTarget(this);
    /**
     * Source side of drags started by the long-click listener; a cancel puts the picked-up item
     * back where it came from.
     */
    private final TransferSource mTransferSource = new TransferSource() {

        @Override
        public Renderer onTransferCanceled(View v, Renderer renderer) {
            // To reinsert at the original cell, a hint is added if none exists, pointed at the
            // item's old location, used by addItemAtHint and then removed; removeHint runs even
            // when a hint was already active.
            if (!mModelManager.isHinting()) {
                mModelManager.addHint(mDesktopHintInfo);
            }
            mModelManager.setHint(null, mPickedUpItem.getLocation());
            mModelManager.addItemAtHint(mPickedUpItem);
            mModelManager.removeHint();
            mPaneView.setSrcBlit(true);
            // The re-added view is not animated out first, and the cancel renderer, reset and
            // shifted by the current pane's absolute offset into pane coordinates, is registered
            // for the item's index so the view animates back from where the drag ended.
            mRendererFactory.ignoreNextGetDeleteRenderer(1);
            int index = mModelManager.indexOf(mPickedUpItem);
            mAdapter.setLatestAddedPosition(index);
            if (renderer != null) {
                renderer.sendCommand("reset_closest_vertex", 0, 0, null);
                renderer.offset(
                        mPaneView.getPaneAbsoluteOffset(mPaneView.getCurrentPane()), 0,
                        SystemClock.uptimeMillis());
                mRendererFactory.setNextAddRenderer(renderer, mModelManager.indexOf(mPickedUpItem));
            }
            // Clears all drag state and hides the nudges and edge hint; the renderer is given to
            // the factory, so null is returned.
            mPickedUpItem = null;
            mViewInTransfer = null;
            mAdapter.notifyDataSetChanged();
            hideNudge();
            hidePaneHint();
            mFirstHint = true;
            return null;
        }

        // The transfer finished elsewhere; the pick-up state is cleared and the resulting model is
        // saved.
        @Override
        public void onTransferCompleted() {
            mPickedUpItem = null;
            mViewInTransfer = null;
            writeToStorageAsync(null);
        }

        // Always answers false: items dragged from the desktop are moved, never copied.
        @Override
        public boolean requestCopy() {
            return false;
        }
    };

    /**
     * Pane count that the wallpaper offset was last computed with; -1 until the first scroll.
     */
    int mPrevMaxScroll = -1;

    /**
     * Ties item views to widget life cycles: advanced widgets start as their views are added, stop
     * as views are removed, and rendering is used to place or refresh resize frames.
     */
    private final PaneView.ItemViewListener mPaneViewItemViewListener =
            new PaneView.ItemViewListener() {
                @Override
                public void onViewAdded(int index, android.view.View view) {
                    resumeWidget(index);
                }

                @Override
                public void onViewRemoved(int index, View view) {
                    // Only advanced widget roots need stopping; the index still refers to the item
                    // in the model when this runs.
                    if (view instanceof AdvWidgetRoot) {
                        AdvWidgetInfo info =
                                (AdvWidgetInfo)mModelManager.get(index).getInfo();
                        mAdvWidgetManager.stopWidget(info);
                    }
                }

                @Override
                public void onViewRendered(int index, final View view) {
                    // Resize frames are handled only when the view exists and the pane view is not
                    // being dragged or flung.
                    if (view != null && !mPaneView.isInteracting()) {
                        if (mResizeFrameController.hasResizeFrameAssociatedToView(view)) {
                            mResizeFrameController.updateResizeFrame();
                        } else if (mResizeAllowedItem != null &&
                                mResizeAllowedItem.getInfo().equals(
                                        AdapterHelper.getInfoFromView(view))) {

                            // The item that was just placed gets at most one chance for a frame:
                            // the marker is cleared on its first render, and the frame is added in
                            // a posted runnable, after the current render pass.
                            mResizeAllowedItem = null;
                            if (mResizeFrameController.isViewResizeable(view)) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mResizeFrameController
                                                .addResizeFrameToViewIfNeeded(view);
                                    }
                                });
                            }
                        }
                    }
                }
            };

    /**
     * Reacts to the user dragging or flinging the panes.
     */
    private final PaneView.InteractionListener mPaneViewInteractionListener =
            new PaneView.InteractionListener() {

                @Override
                public void onInteractionStart() {
                    // Advanced widgets lose focus while panes move and regain it at the end, but
                    // only outside preview mode.
                    if (!mPreview) {
                        mAdvWidgetManager.defocus();
                    }
                    hideNudge();
                    hidePaneHint();
                }

                @Override
                public void onInteractionEnd() {
                    if (!mPreview) {
                        mAdvWidgetManager.focus();
                    }
                    // Announces a pane switch once per change, with a 1-based pane number: ending
                    // on pane index 2 of 5 panes sends "3" and "5" into the format string.
                    int currentPane = getCurrentPane();
                    if (currentPane != mCurrentPane) {
                        mCurrentPane = currentPane;
                        if (mAccessibilityHelper != null && mAccessibilityHelper.isEnabled()) {
                            String msg = String.format(
                                    mContext.getString(
                                            R.string.home_accessibility_desktop_pane_switched),
                                            currentPane + 1,
                                            mNumberOfPanes);
                            mAccessibilityHelper.sendEvent(AccessibilityEvent.TYPE_VIEW_SCROLLED,
                                    msg);
                        }
                    }

                    // Hint in transfer mode, after move (to folder view for instance).
                    if (mTransferHandler.isInTransferMode() && mTransferHandler.isThisViewInTransfer(
                            mViewInTransfer)) {
                        mTransferTarget.hint(mViewInTransfer, mLatestHintX, mLatestHintY, null);
                    }
                }
            };

    /**
     * Handles touches on empty desktop space; screen points are turned into grid cells by removing
     * the pane view's padding first.
     */
    private PaneView.PaneViewTouchListener mPaneViewTouchListener =
            new PaneView.PaneViewTouchListener() {
                @Override
                public boolean onLongPress(int x, int y) {
                    if (mListener != null) {
                        GridLocation outLocation = new GridLocation();
                        mGrid.calculateGridLocation(x - mPaneView.getPaddingLeft(),
                                y - mPaneView.getPaddingTop(), outLocation);
                        mListener.onLongPress(outLocation);
                    }
                    return true;
                }

                @Override
                public void onClick(int x, int y) {
                    // performClick consumes preview-mode taps on pane buttons first; other taps
                    // reach the listener, unless the pane view is still animating in, and are
                    // always sent to the wallpaper as a tap through the worker thread.
                    if (!performClick(x, y)) {
                        if (mListener != null && !mPaneView.isAnimatingIn()) {
                            GridLocation outLocation = new GridLocation();
                            mGrid.calculateGridLocation(x - mPaneView.getPaddingLeft(),
                                    y - mPaneView.getPaddingTop(), outLocation);
                            mListener.onClick(outLocation);
                        }
                        sendWallpaperCommand(WallpaperManager.COMMAND_TAP,
                                x, y, 0);
                    }
                }

                @Override
                public void onSecondaryClick(int x, int y) {
                    // Unlike the primary tap, the secondary tap is sent to the wallpaper directly
                    // on the calling thread.
                    mWallpaperManager.sendWallpaperCommand(mPaneView.getWindowToken(),
                            WallpaperManager.COMMAND_SECONDARY_TAP, x, y, 0,
                                    null);
                }
            };
    DesktopControllerListener mListener;

    private final PackageLoader mPackageLoader;

    DesktopModelManager mModelManager;
    DesktopAdapter mAdapter;
    DesktopRendererFactory mRendererFactory;
    /**
     * Pane view found in bind and set to null in unbind; many public methods use it without a null
     * check, so they need a bound controller.
     */
    DesktopPaneView mPaneView;
    /**
     * Grid mapping cells to pixels; bind creates it with the minimum cell width and the
     * size-change listener replaces it.
     */
    Grid mGrid;
    private int mCellHeight;
    private int mMinCellWidth;
    private int mDisplayWidth;
    private int mDisplayHeight;

    /**
     * Edge margins and nudge offset in pixels, loaded by setContextDependentData;
     * showNudgeIfNeeded builds its edge thresholds from them.
     */
    int mPaneSwitchMarginLeft;
    int mPaneSwitchMarginRight;
    private int mPaneSwitchNudgeOffset;
    int mMinPaneSwitchDuration;
    int mFirstPaneSwitchWaitDuration;
    private Animation mNudgeShow;
    private Animation hideAnim;
    private Animation showAnim;

    private Animation mFadeIn;
    private Animation mFadeOut;

    private ScaleGestureDetector mScaleGestureDetector;

    private WidgetManager mWidgetManager;

    DesktopAutoMoveManager mAutoMoveManager;

    /**
     * Pane index last announced or moved to; onInteractionEnd compares the pane view's current
     * pane with it to detect a real switch.
     */
    private int mCurrentPane;

    private final WallpaperManager mWallpaperManager;

    private DesktopResizeFrameController mResizeFrameController;

    private ResourceLoader mResourceLoader;
    /**
     * Distance the pane indicator slides up on entering preview and back on leaving it;
     * adjustPaneIndicator sets it only when the indicator sits at the bottom, and 0 turns the
     * slide off.
     */
    private int mIndicatorAnimOffsetATT = 0;

    /**
     * Constructor.
     * @param context A reference to the application context
     * @param packageLoader PackageLoader instance
     * @param infoGroupManager InfoGroupManager instance
     */
    public DesktopController(final Context context, final PackageLoader packageLoader,
            InfoGroupManager infoGroupManager) {

        mContext = context;
        // The configuration is created at once so the pane count is known before the model manager
        // is built, long before bind.
        mConfig = new DesktopConfig(context.getResources(), context.getSharedPreferences(
                DESKTOP_PREFERENCES, Context.MODE_PRIVATE));
        mPackageLoader = packageLoader;
        mInfoGroupManager = infoGroupManager;

        Resources res = mContext.getResources();

        mWallpaperManager = WallpaperManager.getInstance(mContext);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        HomeAppWidgetHost appWidgetHost = new HomeAppWidgetHost(context, HomeActivity.APPWIDGET_HOST_ID);
        // A separate widget manager with its own host, used only by registerWidget(WidgetInfo), so
        // stored widgets without an id can be registered without a bound activity.
        mWidgetManagerForRegister = new WidgetManager(context, appWidgetManager, appWidgetHost);

        mDesktopHintInfo = new HintInfo();
        mGridSize = new GridSize();
        // Grid dimensions come from resources; setContextDependentData reads them again on every
        // bind, when the configuration may differ.
        mGridSize.rows = res.getInteger(R.integer.desktop_grid_rows);
        mGridSize.cols = res.getInteger(R.integer.desktop_grid_cols);

        mNumberOfPanes = mConfig.getNumberOfPanes();

        // Add a custom gesture detector for scaling.
        mScaleGestureDetector = new ScaleGestureDetector(mContext,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public void onScaleEnd(ScaleGestureDetector s) {
                        if (!mPaneView.isTouchLocked()) {
                            if (s.getScaleFactor() < PINCH_SCALE_FACTOR) {
                                mListener.onPinch();
                            }
                        }
                    }
                });

        // Loading takes two asynchronous steps: the stored root is read first, and the model is
        // built only after the package loader is done, so the sync sees the full list of installed
        // packages.
        Storage.readRoot(mContext, STORAGE_ENTITY_NAME, new Storage.OnReadCompletedCallback() {
            @Override
            public void onReadCompleted(final Root root) {
                // The model is created once the package loader has completed loading.
                mPackageLoader.addOnLoadCompletedCallback(new Runnable() {
                    @Override
                    public void run() {
                        // Create the desktop-specific model based on the InfoGroup model
                        mModelManager = new DesktopModelManager(mContext, mGridSize, mNumberOfPanes,
                                mInfoGroupManager);

                        // Register a reference to ourself for package update callbacks
                        packageLoader.addOnPackageUpdateListener(mOnPackageUpdateListener);

                        // Create our "sync-aware" model from the stored root and contents
                        // of installed packages.
                        ArrayList<DesktopItem> model = null;
                        boolean modelChanged = false;
                        if (root != null) {
                            // A stored root counts only if its version matches
                            // STORAGE_VERSION_VALUE; a missing or different version leaves model
                            // null and triggers the first-run customization below.
                            if (root.getInt(STORAGE_VERSION_KEY, -1) == STORAGE_VERSION_VALUE) {
                                model = NodeManager.fromNode(ArrayList.class,
                                        root.getFirstChild(ArrayList.class));
                            }
                        }

                        mAppWidgetManager = AppWidgetManager.getInstance(context);
                        mAppWidgetHost = new HomeAppWidgetHost(context, HomeActivity.APPWIDGET_HOST_ID);
                        // First-run path: deleteHost releases all widget ids of this host id
                        // before the layout is rebuilt from the product file and the customization
                        // provider, each with a bundled fallback. The result is marked changed so
                        // it is saved.
                        if (model == null) {
                            model = new ArrayList<DesktopItem>();
                            mAppWidgetHost.deleteHost();
                            DesktopCustomization customization = new DesktopCustomization(
                                    mContext, model, mInfoGroupManager, mAppWidgetManager,
                                    mAppWidgetHost, mPackageLoader);
                            if (!customization.applyCustomization(
                                    PRODUCT_DEFAULT_SETTINGS_FILE, false)) {
                                // read fall back resource if product settings are not working
                                customization.applyCustomization(R.xml.default_settings_desktop,
                                            false);
                            }

                            if (!customization.applyCustomization(CUSTOM_SETTINGS_PROVIDER, true)) {
                                // read fall back resource if customization provider not working
                                customization
                                        .applyCustomization(R.xml.custom_settings_desktop, true);
                            }

                            modelChanged = true;
                            mPackageLoader.storePendingPackageChanges();
                        }
                        // Pending packages delay onCustomizationDone until onPendingPackagesEmpty.
                        if (!mPackageLoader.getPendingPackageSet().isEmpty()) {
                            mPendingPackages = true;
                        }

                        // The empty-folder cleanup and the package sync run on the model that was
                        // just set; the |= keeps the changed flag from the first-run path.
                        mModelManager.setModel(model);

                        // Remove empty folders
                        mModelManager.removeEmptyFolders();

                        // Update model based on currently installed packages
                        modelChanged |= SyncHelper.sync(mModelManager.getSyncable(),
                                mModelManager.getAllInfos(), mPackageLoader);

                        // Widget items with an invalid id are counted in mUnRegisteredWidgets;
                        // registration starts now unless their package is still pending, in which
                        // case onPackageAdded starts it later.
                        int widgetsSize = mModelManager.size();
                        for (int i = 0; i < widgetsSize; i++) {
                            DesktopItem desktopItem = mModelManager.get(i);
                            Info info = desktopItem.getInfo();
                            if (info instanceof WidgetInfo) {
                                WidgetInfo wi = (WidgetInfo)info;
                                int id = wi.getId();
                                if (id == AppWidgetManager.INVALID_APPWIDGET_ID) {
                                    if (!mPackageLoader.getPendingPackageSet().contains(
                                            wi.getPackageName())) {
                                        performRegister(wi);
                                    }
                                    mUnRegisteredWidgets++;
                                }
                            }
                        }

                        // Normally still null here, because bind's callback, which creates the
                        // adapter, runs only from the queue below.
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }

                        // The saved state is confirmed in the write callback, so
                        // checkCustomizationDone can fire only after the first save completes;
                        // without a write, the flag is set at once.
                        if (modelChanged && !packageLoader.isSafeMode()) {
                            mWrittenToStorage = false;
                            writeToStorageAsync(new Storage.OnWriteCompletedCallback() {
                                @Override
                                public void onWriteCompleted(Root root) {
                                    mWrittenToStorage = true;
                                    checkCustomizationDone();
                                }
                            });
                        } else {
                            mWrittenToStorage = true;
                            checkCustomizationDone();
                        }

                        // The state changes before the queued callbacks run, so a callback added
                        // during this loop runs immediately through addOnSyncCompletedCallback
                        // instead of changing the list being iterated.
                        mState = State.MODEL_INITIALIZED;

                        // run and clear pending callbacks
                        for (Runnable callback : mOnSyncCompletedCallbacks) {
                            callback.run();
                        }
                        mOnSyncCompletedCallbacks = null;
                    }

                });
            }
        });
    }

    /**
     * Called from each event it waits for (listener set, pending packages gone, first write done,
     * last widget registered), so whichever comes last fires onCustomizationDone, once.
     */
    private void checkCustomizationDone() {
        if (!mOnCustomizationDoneCalled && mListener != null && !mPendingPackages
                && mWrittenToStorage && mUnRegisteredWidgets == 0) {
            mListener.onCustomizationDone();
            mOnCustomizationDoneCalled = true;
        }
    }

    /**
     * End of hiding, reached from the hide animation or directly: widget auto-advance stops,
     * advanced widgets pause and stop, then the listener is told.
     */
    private void onHideFinished(boolean doHideInfos) {
        enableWidgetAutoAdvance(false);
        mAdvWidgetManager.pause();
        mAdvWidgetManager.stop();
        if (mListener != null) {
            mListener.onDesktopHidden(doHideInfos);
        }
    }

    /**
     * End of showing: auto-advance restarts, the desktop becomes visible, advanced widgets regain
     * focus outside preview, and the listener is told.
     */
    private void onShowFinished() {
        enableWidgetAutoAdvance(true);
        mDesktopView.setVisibility(View.VISIBLE);
        if (!mPreview) {
            mAdvWidgetManager.focus();
        }
        if (mListener != null) {
            mListener.onDesktopShown();
        }
    }

    /**
     * Reloads values that depend on the current configuration; bind calls it on every bind, before
     * any view setup that uses the pane count or grid size.
     */
    private void setContextDependentData() {
        final Resources res = mContext.getResources();
        mPaneSwitchMarginLeft = res.getDimensionPixelOffset(
                R.dimen.desktop_pane_switch_margin_left);
        mPaneSwitchMarginRight = res.getDimensionPixelOffset(
                R.dimen.desktop_pane_switch_margin_right);
        mPaneSwitchNudgeOffset = res.getDimensionPixelOffset(
                R.dimen.desktop_pane_switch_nudge_offset);
        mMinPaneSwitchDuration = res.getInteger(R.integer.min_pane_switch_duration);
        mFirstPaneSwitchWaitDuration = res.getInteger(
                R.integer.desktop_first_pane_switch_wait_duration);
        mNudgeShow = AnimationUtils.loadAnimation(mContext, R.anim.pane_nudge_show);
        mNudgeShow.setFillAfter(true);

        mGridSize.rows = res.getInteger(R.integer.desktop_grid_rows);
        mGridSize.cols = res.getInteger(R.integer.desktop_grid_cols);

        // The configuration is created only if missing, so preferences loaded by the constructor
        // are reused.
        if (null == mConfig) {
            mConfig = new DesktopConfig(res, mContext.getSharedPreferences(DESKTOP_PREFERENCES,
                    Context.MODE_PRIVATE));
        }
        mNumberOfPanes =  mConfig.getNumberOfPanes();

        // The hide animation's end listener always passes true, because this animation runs only
        // when an animated hide was requested.
        hideAnim = AnimationUtils.loadAnimation(mContext, R.anim.desktop_hide);
        hideAnim.setInterpolator(new AccelerateInterpolator(2.5f));
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onHideFinished(true);
            }
        });
        showAnim = AnimationUtils.loadAnimation(mContext, R.anim.desktop_show);
        showAnim.setInterpolator(new DecelerateInterpolator(2.5f));

        showAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onShowFinished();
            }
        });
    }

    /**
     * Applies the stored customization to all advanced widgets and marks the widget
     * customization as done.
     */
    private void customizeWidgets() {
        if (mAdvWidgetManager == null || mModelManager == null) {
            return;
        }
        // Each advanced widget with a stored string map receives it as a Bundle of string extras;
        // widgets without a map are skipped. The done flag is written even when no widget was
        // customized.
        Collection<Info> infos = mModelManager.getAllInfos();
        for (Info info : infos) {
            if (info instanceof AdvWidgetInfo) {
                HashMap<String, String> custMap =
                        ((AdvWidgetInfo)info).getCustomization();
                if (null != custMap) {
                    Bundle extra = new Bundle();
                    for (Map.Entry<String, String> entry : custMap.entrySet()) {
                        extra.putString(entry.getKey(), entry.getValue());
                    }
                    mAdvWidgetManager.customize((AdvWidgetInfo) info, extra);
                }
            }
        }
        SharedPreferences prefs = mContext.getSharedPreferences(DESKTOP_PREFERENCES,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFERENCE_DESKTOP_WIDGET_CUSTOMIZATION_DONE, true);
        // apply() writes the preference asynchronously, without blocking the calling thread.
        editor.apply();
    }

    /**
     * Clears the desktop of all items. This method requires that desktop has
     * been explicitly initialized before being called.
     * <p/>
     * Item removal cannot assumed to be in any particular order and callers
     * must take actions to avoid any null pointer exceptions resulting from
     * this.
     */
    public void clearDesktop() {
        // Before the model exists there is nothing to clear, so the call returns without effect.
        if (mState == State.UNINITIALIZED) {
            return;
        }

        if (mAdvWidgetManager != null) {
            mAdvWidgetManager.cleanupPendingWidgets();
        }

        // Each item type is cleaned up before it leaves the model: shortcut bitmaps are deleted
        // from storage, app widget ids released, advanced widgets stopped and removed, a resize
        // frame removal posted, and folders removed from the group manager. Shortcuts and folders
        // are also evicted from the resource loader.
        Collection<Info> infos = mModelManager.getAllInfos();
        for (Info info : infos) {
            boolean removeFromResourceLoader = false;
            if (info instanceof ShortcutInfo) {
                removeFromResourceLoader = true;
                String resourceName = ((ShortcutInfo)info).getBitmapResourceName();
                if (resourceName != null) {
                    Storage.removeBitmap(mContext, resourceName);
                }
            } else if (info instanceof WidgetInfo && mWidgetManager != null) {
                int appWidgetId = ((WidgetInfo)info).getId();
                mWidgetManager.deleteAppWidgetId(appWidgetId);
            } else if (info instanceof AdvWidgetInfo && mAdvWidgetManager != null) {
                AdvWidgetInfo advWidgetInfo = (AdvWidgetInfo)info;
                mAdvWidgetManager.stopWidget(advWidgetInfo);
                mAdvWidgetManager.widgetRemoved(advWidgetInfo);
            } else if (info instanceof ResizeFrameInfo) {
                removeResizeFrameIfNeeded();
            } else if (info instanceof InfoGroup) {
                removeFromResourceLoader = true;
                mInfoGroupManager.remove((InfoGroup)info);
            }

            if (removeFromResourceLoader && mResourceLoader != null) {
                mResourceLoader.remove(info);
            }
            mModelManager.remove(info);
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        // The empty model is saved so the cleared desktop persists.
        writeToStorageAsync(null);
    }

    /**
     * Initializes the desktop. The actual initialization will not be performed
     * until loading of the PackageManager has been completed.
     * @param owner The owner of the desktop view
     * @param desktopView The desktop view
     * @param transferHandler A transfer handler for managing transfers
     * @param resourceLoader interface to retrieve resources on demand, this
     *                       resource loader is cache managed
     * @param adapterHelper instance of a AdapterHelper
     * @param widgetManager instance of a WidgetManager
     * @param advWidgetManager instance of a AdvWidgetManager
     * @param accessibilityHelper instance of an AccessibilityHelper
     * @param densityScaleFactor the scale factor for the current density
     * @param isScreenExtraLarge whether extra large screen support is enabled
     */
    public void bind(final Activity owner, View desktopView, TransferHandler transferHandler,
            final ResourceLoader resourceLoader, final AdapterHelper adapterHelper,
            WidgetManager widgetManager, AdvWidgetManager advWidgetManager,
            AccessibilityHelper accessibilityHelper, float densityScaleFactor,
            boolean isScreenExtraLarge) {

        // Rebinding first releases the previous owner's listeners and views, so none stay attached
        // to an old activity.
        if (mOwner != null) {
            unbind(mOwner);
        }
        mOwner = owner;

        mIsScreenExtraLarge = isScreenExtraLarge;
        final Resources res = mContext.getResources();
        mIsOrientationLandscape = Configuration.ORIENTATION_LANDSCAPE == res.getConfiguration()
                .orientation;

        // Must run before the views are set up below, which use the pane count, grid size and
        // nudge animation it loads.
        setContextDependentData();

        mTransferHandler = transferHandler;
        mResourceLoader = resourceLoader;
        mWidgetManager = widgetManager;
        mAdvWidgetManager = advWidgetManager;
        mAccessibilityHelper = accessibilityHelper;

        // The given view must contain desktop_master_layer, which in turn contains desktop_layer
        // with the pane view, indicator and nudges.
        mInterceptingView = (InterceptingRelativeLayout)desktopView.findViewById(
                R.id.desktop_master_layer);
        mDesktopView = (ViewGroup)mInterceptingView.findViewById(R.id.desktop_layer);
        mInterceptingView.setOnInterceptTouchListener(this);

        setupPaneIndicator(mDesktopView);

        // The action bar exists only on extra-large screens; showActionBar and hideActionBar use
        // the same flag to avoid touching a missing bar.
        if (mIsScreenExtraLarge) {
            setupActionBar();
            showActionBar();
        }

        // Set up nudge layouts
        mLeftNudge = (HintView)mDesktopView.findViewById(R.id.desktop_nudge_left);
        mRightNudge = (HintView)mDesktopView.findViewById(R.id.desktop_nudge_right);
        mLeftNudge.setHintType(HintView.HINT_TYPE_FREE);
        mRightNudge.setHintType(HintView.HINT_TYPE_FREE);

        SpringDynamics dynamics = createDynamics();
        mRendererFactory = new DesktopRendererFactory();
        // The resource stores a percentage, so a value of 5 gives a pane margin of 0.05.
        float paneMargin = res.getInteger(R.integer.pane_margin) / 100.0f;
        mPaneView = (DesktopPaneView)mDesktopView.findViewById(R.id.desktop_pane_view);
        mPaneView.setMaxNumberOfPanes(mConfig.getMaxNumberOfPanes());
        mPaneView.setHomePane(getHomePane());
        mPaneView.setPaneDynamics(dynamics);
        mPaneView.setPaneMargin(paneMargin);
        mPaneView.setFocusPadding(0, 0, res.getDimensionPixelSize(R.dimen.desktop_padding_right),
                res.getDimensionPixelSize(R.dimen.desktop_padding_bottom));
        if (mIsOrientationLandscape) {
            mPaneView.setPreferExternalFocus(true);
        }
        mPaneView.setRendererFactory(mRendererFactory);
        mPaneView.setOnItemClickListener(mItemClickListener);
        mPaneView.setOnItemLongClickListener(mItemLongClickListener);
        // The transfer target is stored as a weak reference in the view tag, so the tag alone does
        // not keep the target reachable.
        mPaneView.setTag(TransferView.TRANSFER_TARGET_TAG,
                new WeakReference<TransferTarget>(mTransferTarget));

        // Set the position to that of the home pane, after the pane parameters have been set.
        moveToPane(getHomePane(), false);

        mPaneView.setInteractionListener(mPaneViewInteractionListener);
        mPaneView.setItemViewListener(mPaneViewItemViewListener);
        mPaneView.setPaneViewTouchListener(mPaneViewTouchListener);
        mPaneView.setSelectedItemDrawable(res.getDrawable(
                R.drawable.homescreen_menu_item_pressed));
        mPaneView.setFocusedItemDrawable(res.getDrawable(R.drawable.focus_highlight));
        mPaneView.setVelocityThreshold(VELOCITY_THRESHOLD);
        mPaneView.setSrcBlit(true);
        mMinCellWidth = res.getDimensionPixelSize(R.dimen.cell_width);
        mCellHeight = res.getDimensionPixelSize(R.dimen.cell_height);
        // Provisional grid with the minimum cell width; the size-change listener replaces it once
        // the real width is known.
        mGrid = new Grid(mMinCellWidth, mCellHeight, mGridSize);

        // Display bounds used below to ignore sizes that are empty or larger than the screen.
        mDisplayWidth = res.getDisplayMetrics().widthPixels;
        mDisplayHeight = res.getDisplayMetrics().heightPixels;

        // Set a listener so that we can adjust the desktop layout when the view is resolved.
        mInterceptingView.setOnSizeChangedListener(new InterceptingRelativeLayout.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h, int oldW, int oldH) {

                // Ignore sizes outside of the display bounds
                if (w <= 0 || w > mDisplayWidth || h <= 0 || h > mDisplayHeight) {
                    return;
                }

                int left = mPaneView.getPaddingLeft();
                int right = mPaneView.getPaddingRight();

                // calc max width of cells, determined by minimum col-size.
                int gridWidth = w - left - right;
                // The grid never gets narrower than the minimum cell width times the column count,
                // even on a narrow view.
                gridWidth = Math.max(gridWidth, mMinCellWidth * mGridSize.cols);

                int top;
                int bottom;

                top = mPaneView.getPaddingTop();
                // Center the desktop vertically if there is space left over for it
                // and the top padding is not 0
                int stageCellHeight = res.getDimensionPixelSize(R.dimen.stage_cell_height);
                int heightDiff = h - stageCellHeight - mCellHeight * mGridSize.rows;

                // Vertical centring needs spare height and a nonzero top padding from the layout;
                // otherwise both paddings drop to 0.
                if (heightDiff > 0 && top > 0) {
                    int paneIndicatorHeight = res.getDimensionPixelSize(
                            R.dimen.desktop_pane_indicator_height);

                    // On extra-large screens the stage row is at the top, so the grid is centred
                    // between it and the bottom: with the numbers above, top=(100+800-480)/2=210
                    // and bottom=110.
                    int paddingForStage = mIsScreenExtraLarge ? stageCellHeight : 0;
                    int bottomRegionHeight = mIsScreenExtraLarge ? h : h - stageCellHeight;
                    int verticalPadding = mCellHeight * mGridSize.rows;

                    top = center(verticalPadding, paddingForStage, bottomRegionHeight);
                    bottom = h - top - verticalPadding;

                    // Vertical align pane indicator with grid (center).
                    if (!mIsScreenExtraLarge) {
                        adjustPaneIndicator(top, bottom, paneIndicatorHeight, stageCellHeight);
                    }
                } else {
                    top = 0;
                    bottom = 0;
                }

                // set new values and reset focus padding to ensure that everything gets
                // updated if the padding change
                mPaneView.setPadding(left, top, right, bottom);
                mPaneView.setFocusPadding(left, top, right, bottom);

                // Extra-large screens keep the minimum cell width; other screens stretch the cells
                // across the available width.
                if (mIsScreenExtraLarge) {
                    mGrid = new Grid(mMinCellWidth, mCellHeight, mGridSize);
                } else {
                    mGrid = new Grid(gridWidth / mGridSize.cols, mCellHeight, mGridSize);
                }
                // The resize controller and adapter exist only once bind's callback has run, which
                // may come before or after the first size change.
                if (mResizeFrameController != null) {
                    mResizeFrameController.setGrid(mGrid);
                }
                if (mAdapter != null) {
                    mAdapter.setGrid(mGrid);
                }
            }

            // Returns the start of a block of size paddingForGrid centred in the span from
            // paddingForStage to bottomRegionHeight, since (a+b-g)/2 equals a+((b-a)-g)/2.
            private int center(int paddingForGrid, int paddingForStage,
                    int bottomRegionHeight) {

                return (paddingForStage + bottomRegionHeight - paddingForGrid) / 2;
            }

            // Places the indicator either centred in the top padding or, when the network name is
            // shown, centred in the bottom padding above the stage row.
            private void adjustPaneIndicator(int top, int bottom, int paneIndicatorHeight,
                    final int stageCellHeight) {

                final boolean paginationAtBottom = NetworkNameManager.showNetworkName();
                if (!paginationAtBottom) {
                    int indicatorTop = 0;
                    // Example for the top case: top 110 and indicator 30 give a top margin of 40;
                    // a top padding no taller than the indicator gives margin 0.
                    if (top > paneIndicatorHeight) {
                        indicatorTop = center(paneIndicatorHeight, 0, top);
                    }

                    RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)mPaneIndicator
                            .getLayoutParams();
                    rp.setMargins(0, indicatorTop, 0, 0);
                } else {
                    // Example for the bottom case: bottom 210 minus stage 100 leaves 110, so the
                    // indicator sits 40 above that region and its bottom margin is 140; the slide
                    // offset becomes cui_pane_height_large minus 140. Only the local copy of
                    // bottom changes.
                    bottom -= stageCellHeight;
                    int indicatorBottom = 0;
                    if (bottom > paneIndicatorHeight) {
                        indicatorBottom = center(paneIndicatorHeight, 0, bottom);
                    }

                    RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)mPaneIndicator
                            .getLayoutParams();
                    indicatorBottom += stageCellHeight;
                    rp.setMargins(0, 0, 0, indicatorBottom);

                    Resources res = mContext.getResources();
                    int cmzTop = res.getDimensionPixelSize(R.dimen.cui_pane_height_large);
                    mIndicatorAnimOffsetATT = cmzTop - indicatorBottom;
                }
            }
        });


        // Work that needs both the model and the views; it runs at once if the model is already
        // loaded, otherwise after loading completes.
        mBindSyncCompletedCallback = new Runnable() {

            @Override
            public void run() {

                // Apply widget customizations as long as the flag is not set.
                boolean widgetCustomizationDone = mContext.getSharedPreferences(
                        DESKTOP_PREFERENCES, Context.MODE_PRIVATE).getBoolean(
                        PREFERENCE_DESKTOP_WIDGET_CUSTOMIZATION_DONE, false);
                if (!widgetCustomizationDone) {
                    customizeWidgets();
                    mInfoGroupManager.cacheShortcuts(mResourceLoader);
                }

                // The adapter takes whichever grid is current, the provisional one or one already
                // replaced by a size change.
                mAdapter = new DesktopAdapter(mContext, mModelManager,
                        mResourceLoader, adapterHelper,
                        mWidgetManager, mAdvWidgetManager, mGrid);
                mPaneView.setAdapter(mAdapter);
                mPaneView.setScrollListener(mPaneViewScrollListener);

                mRendererFactory.setModelManager(mModelManager);

                // The auto-move manager uses the platform touch slop in its move decisions.
                mAutoMoveManager = new DesktopAutoMoveManager(mModelManager, mGrid, mGridSize,
                        ViewConfiguration.get(mContext).getScaledTouchSlop());

                mResizeFrameController =
                        new DesktopResizeFrameController(mAdapter, mModelManager,
                                mAutoMoveManager, mGrid, mPaneView, mRendererFactory,
                                mAdvWidgetManager);

                Collection<Info> infos = mModelManager.getAllInfos();
                mResourceLoader.preCacheShortcuts(infos);
                // Folder change callbacks touch the adapter, so the listener is registered only
                // once the adapter exists; unbind unregisters it.
                mInfoGroupManager.registerInfoGroupListener(mInfoGroupListener);

                // Widget preloading is queued before the state becomes INITIALIZED, and only then
                // is addItem accepted.
                preCacheWidgets(infos);
                mState = State.INITIALIZED;
                // The listener hears about the first layout that follows binding.
                setOnLayoutListener(mPaneView);
            }
        };
        addOnSyncCompletedCallback(mBindSyncCompletedCallback);
    }

    /**
     * Reports only the first layout after binding: the report is posted to run after the layout
     * pass, and it removes the layout listener so later layouts are ignored.
     */
    private void setOnLayoutListener(final PaneView paneView) {
        paneView.setOnLayoutListener(new PaneView.OnLayoutListener() {
            @Override
            public void onLayout() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onLayoutDone();
                        }

                        if (paneView != null) {
                            paneView.setOnLayoutListener(null); // We are only interested
                                                                // in this event once.
                        }
                    }
                });
            }
        });
    }

    /**
     * Should be called when the desktop is no longer bound to its host view.
     * @param owner The owner of the desktop view
     */
    public void unbind(Activity owner) {
        // Only the activity currently bound can unbind; a late call from an older activity is
        // ignored.
        if (mOwner != owner || null == mOwner) {
            return;
        }
        mOwner = null;

        // The model stays loaded, but addItem refuses work until the next bind completes.
        if (mState == State.INITIALIZED) {
            mState = State.MODEL_INITIALIZED;
        }

        if (mResizeFrameController != null) {
            mResizeFrameController.onDestroy();
            mResizeFrameController = null;
        }
        if (mAutoMoveManager != null) {
            mAutoMoveManager.reset();
            mAutoMoveManager = null;
        }

        mActionBar = null;
        mFadeIn = null;
        mFadeOut = null;
        mAddButton = null;

        // Withdraws bind's callback in case the model is still loading; otherwise it would later
        // run against views that are gone.
        removeOnSyncCompletedCallback(mBindSyncCompletedCallback);
        mBindSyncCompletedCallback = null;

        mInterceptingView.setOnTouchListener(null);
        mInterceptingView.setOnInterceptTouchListener(null);
        mInterceptingView.setOnSizeChangedListener(null);
        mInterceptingView = null;

        mInfoGroupManager.unregisterInfoGroupListener(mInfoGroupListener);

        mPaneIndicator.setOnInactiveTimeoutListener(null);
        mPaneIndicator.removeCallbacks();
        mPaneIndicator = null;

        mPaneView.setScrollListener(null);
        mPaneView.setRendererFactory(null);
        mPaneView.setOnItemClickListener(null);
        mPaneView.setOnItemLongClickListener(null);
        mPaneView.setInteractionListener(null);
        mPaneView.setItemViewListener(null);
        mPaneView.setPaneViewTouchListener(null);
        mPaneView.setOnLayoutListener(null);
        mPaneView.setTag(TransferView.TRANSFER_TARGET_TAG, null);
        mPaneView.setAdapter(null);
        mPaneView.stopMovingToPane();

        // Queued widget preloads are cancelled and waiting callbacks dropped; the completion flag
        // is reset so the next bind preloads again.
        mWidgetLoadHandler.cancel();
        mOnWidgetsLoadedCallbacks.clear();
        mIsWidgetLoadCompleted = false;

        mTransferHandler = null;
        mResourceLoader = null;
        mWidgetManager = null;
        mAdvWidgetManager = null;
        mAccessibilityHelper = null;
        mAdapter = null;
        mRendererFactory = null;
        mDesktopView = null;
        mLeftNudge = null;
        mRightNudge = null;
        mGrid = null;
        mViewInTransfer = null;
        mPaneView = null;
        mResizeAllowedItem = null;
    }

    /**
     * Notify the desktop controller of different events related to the desktop. See
     * {@link DesktopControllerListener} for specific events.
     * @param listener desktop events listener
     */
    public void setDesktopControllerListener(DesktopControllerListener listener) {
        // Resetting the once-flag and checking right away lets a listener that arrives after all
        // conditions were met still receive onCustomizationDone.
        mListener = listener;
        mOnCustomizationDoneCalled = false;
        checkCustomizationDone();
    }

    /**
     * Adds a callback to be run when all synchronization has been completed. Callbacks are never
     * executed more than once. If state is already initialized the callback will be run
     * immediately (synchronously), otherwise it is added to a list that will be run by
     * the creating thread when initialization has been completed.
     * @param callback Runnable to be run when sync completed
     */
    public void addOnSyncCompletedCallback(Runnable callback) {
        // Once the model exists the list has been set to null, so callbacks are never added after
        // that point.
        if (mState != State.UNINITIALIZED) {
            callback.run();
        } else {
            mOnSyncCompletedCallbacks.add(callback);
        }
    }

    /**
     * Removes a callback to be as soon as synchronization has been completed.
     * @param callback Runnable to be removed from on sync completed
     */
    public void removeOnSyncCompletedCallback(Runnable callback) {
        if (mOnSyncCompletedCallbacks != null) {
            mOnSyncCompletedCallbacks.remove(callback);
        }
    }

    /**
     * Hide the desktop
     * @param doHideInfos Whether to animate the hiding of the desktop
     */
    public void hide(boolean doHideInfos) {
        // Only acts when visible. Touch is locked so pane gestures and pinches are ignored while
        // hidden; without animation onHideFinished runs at once with false.
        if (mDesktopView.getVisibility() == View.VISIBLE) {
            mDesktopView.setVisibility(View.GONE);
            mDesktopView.clearAnimation();
            if (doHideInfos) {
                mDesktopView.startAnimation(hideAnim);
            } else {
                onHideFinished(doHideInfos);
            }

            mPaneView.setTouchLocked(true);
        }
    }

    /**
     * Show desktop.
     * @param doShowInfos Whether or not to animate the showing of the desktop
     */
    public void show(boolean doShowInfos) {
        // Only acts when not visible: touch is unlocked, the indicator shown, and visible advanced
        // widgets resumed; the view becomes visible in onShowFinished, immediately or at the end
        // of the show animation.
        if (mDesktopView.getVisibility() != View.VISIBLE) {
            mDesktopView.clearAnimation();
            mPaneView.setTouchLocked(false);
            mPaneIndicator.show();

            if (doShowInfos) {
                mDesktopView.startAnimation(showAnim);
            } else {
                onShowFinished();
            }

            resumeWidgets();
        }
    }

    /**
     * Add a widget with a given widget id to the desktop.
     * @param appWidgetId The id of the app widget to add
     * @return true on success, false on fail
     */
    public boolean addWidget(int appWidgetId) {
        boolean result = false;
        // The WidgetInfo is built from the provider component of the id; an unknown id leaves the
        // result false and adds nothing.
        AppWidgetProviderInfo appWidgetInfo = mWidgetManager.getWidgetInfo(appWidgetId);
        if (null != appWidgetInfo) {
            WidgetInfo widgetInfo = new WidgetInfo(
                    appWidgetId,
                    appWidgetInfo.provider.getClassName(),
                    appWidgetInfo.provider.getPackageName());
            result = addItem(widgetInfo);
        }
        return result;
    }

    /**
     * Add a legacy advanced widget.
     * @param packageName The package name of the widget to add
     * @return true on success, false on fail
     */
    public boolean addAdvWidgetLegacy(String packageName) {
        // When the manager returns null nothing is added here and true is still returned; the
        // controller is passed as the OnWidgetConfigured callback through which onWidgetConfigured
        // adds the info.
        boolean result = true;
        AdvWidgetInfo info = mAdvWidgetManager.addNewWidgetLegacy(packageName, this);
        if (info != null) {
            result = addItem(info);
            // if addItem fails, widget wont be added to model and thus must be cleaned up
            if (!result) {
                mAdvWidgetManager.cleanupWidget(info);
            }
        }
        return result;
    }

    /**
     * Add a AW-Wiget
     * @param packageName the package name of the AW-Widget
     * @param className The class name of the AW-Widget to add
     * @return true on success, false on fail
     */
    public boolean addAdvWidget(String packageName, String className) {
        boolean result = true;
        // Same flow as addAdvWidgetLegacy, but for a widget named by package and class.
        AdvWidgetInfo info = mAdvWidgetManager.addNewWidget(packageName, className, this);
        if (info != null) {
            result = addItem(info);
            // if addItem fails, widget wont be added to model and thus must be cleaned up
            if (!result) {
                mAdvWidgetManager.cleanupWidget(info);
            }
        }
        return result;
    }

    /**
     * Remove a previously added advWidget indicated by info
     * @param advWidetInfo The AdvWidgetInfo to remove
     */
    public void removeAdvWidget(AdvWidgetInfo advWidetInfo) {
        // Removes the item from the model and refreshes the view only; no storage write happens
        // here.
        mModelManager.remove(advWidetInfo);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Callback from AdvWidgetManager, when a Adv-Widget is configured
     * Adds the info to the model
     * @param info the AdvWidgetInfo
     * @return true on success, false on fail
     */
    @Override
    public boolean onWidgetConfigured(AdvWidgetInfo info) {
        // Only reached through the widget manager; failure means no free space was found, which
        // the user is told with a toast.
        boolean result = addItem(info);
        if (!result) {
            Toast.makeText(mContext, R.string.home_error_all_desktop_full_txt,
                    Toast.LENGTH_SHORT).show();
        }
        return result;
    }
    /**
     * Called when iGroup has been added to on the desktop.
     * @param iGroup the group that has been added to
     */
    public void itemAddedTo(InfoGroup iGroup) {
        // A folder not found on the desktop is left alone.
        DesktopItem item = mModelManager.get(iGroup);
        if (item != null) {
            // set a new unique id to force update of opened and modified icon groups
            iGroup.setNewUniqueID();

            // Force a update even if this is already the top most item.
            mRendererFactory.ignoreNextGetDeleteRenderer(1);
            mRendererFactory.setNextAddRenderer(new BounceRenderer(),
                    mModelManager.indexOf(item));
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Add an empty folder to the desktop.
     * @param folderName Name of the folder to add
     * @return false if granularity does not suffice
     */
    public boolean addFolder(String folderName) {
        InfoGroup iGroup = new InfoGroup(folderName);
        return addItem(iGroup);
    }

    /**
     * Add an activity to the desktop.
     * @param activityInfo info representing the activity to add (copy constructor)
     * @return false if granularity does not suffice
     */
    public boolean addActivity(ActivityInfo activityInfo) {
        // The activity info is copied, so later changes to the caller's object do not affect the
        // desktop item.
        ActivityInfo info = new ActivityInfo(activityInfo);
        return addItem(info);
    }

    /**
     * Add a shortcut to the desktop.
     * @param shortcutData Shortcut data (intent, name and icon)
     * @return false if granularity does not suffice
     */
    public boolean addShortcut(Bundle shortcutData) {
        boolean result = true;
        // A null from ShortcutInfo.create and a failed placement both give false; only after a
        // successful add is the icon bitmap stored under the info's resource name and cached, and
        // a null bitmap is cached as null.
        ShortcutInfo info = ShortcutInfo.create(shortcutData);
        if (info == null || !addItem(info)) {
            result = false;
        } else {
            Bitmap bmp = mResourceLoader.getShortcutBitmap(shortcutData);
            if (bmp != null) {
                Storage.write(mContext, info.getBitmapResourceName(), bmp, true);
            }
            mResourceLoader.add(info, bmp);
        }
        return result;
    }

    /**
     * Falls back to the real pane range when no pane view is bound; a bound pane view may report a
     * wider range in preview, where -1 and mNumberOfPanes stand for the edge positions that
     * performClick and exitPreview handle.
     */
    private int minPaneIndex() {
        return null != mPaneView ? mPaneView.minPaneIndex() : 0;
    }

    private int maxPaneIndex() {
        return null != mPaneView ? mPaneView.maxPaneIndex() : mNumberOfPanes - 1;
    }

    /**
     * Add a shortcut to the desktop asynchronously, notifying after successful write operation or
     * update the view.
     * @param shortcutData Shortcut data (intent, name and icon)
     * @param callback Called when items has been added and written to storage. No callback will be
     *            executed if no addition was performed. This method never executes the callback
     *            synchronously, i.e. execution is always performed on the main thread.
     * @return false if the shortcut is a disallowed duplicate or if granularity does not suffice
     * @throws IllegalStateException if the desktop has not been initialized
     */
    public boolean addShortcutAsync(Bundle shortcutData,
            final Storage.OnWriteCompletedCallback callback) {
        // Unlike addItem, this works without bound views: the model is required, while resource
        // caching and the adapter refresh are skipped unless the state is INITIALIZED.
        if (mState == State.UNINITIALIZED) {
            // Controller must be initialized before this method can be called
            throw new IllegalStateException();
        }

        boolean result = false;
        boolean allowDuplicateShortcuts =
                shortcutData.getBoolean(EXTRA_SHORTCUT_DUPLICATE, true);
        final ShortcutInfo shortcutInfo = ShortcutInfo.create(shortcutData);
        if (shortcutInfo != null) {
            if (allowDuplicateShortcuts || mModelManager.get(shortcutInfo) == null) {
                final DesktopRect desktopRect = new DesktopRect();
                final DesktopItem desktopItem = new DesktopItem(shortcutInfo, desktopRect);
                // Searches only real panes 0 to mNumberOfPanes-1, starting at the home pane and
                // stepping left first: with 5 panes and home 2, the order is 2, 1, 3, 0, 4, and
                // each pane is tried with a 1x1 cell.
                PaneSequence sequence = new DistanceBasedPaneSequence(0, mNumberOfPanes - 1,
                        getHomePane(), -1);
                boolean found = new PaneSearcher(sequence) {
                    @Override
                    boolean match(int pane) {
                        return mModelManager.getFirstEmptyLocation(1, 1, pane,
                                desktopItem.getLocation());
                    }
                }.search();
                if (found) {
                    mModelManager.addItem(desktopItem);
                    // The static bitmap lookup is used because mResourceLoader may be null before
                    // bind.
                    Bitmap shortcutBmp = ResourceLoader.getShortcutBitmap(mContext, shortcutData);
                    // writeToStorageAsync ignores its callback in safe mode, so the callback is
                    // posted here with a null root, keeping the promise that it runs later on the
                    // handler thread.
                    if (!mPackageLoader.isSafeMode()) {
                        if (shortcutBmp != null) {
                            Storage.write(mContext, shortcutInfo.getBitmapResourceName(),
                                    shortcutBmp, true);
                        }
                        writeToStorageAsync(callback);
                    } else if (callback != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onWriteCompleted(null);
                            }
                        });
                    }
                    if (mState == State.INITIALIZED) {
                        mResourceLoader.add(shortcutInfo, shortcutBmp);
                        mAdapter.notifyDataSetChanged();
                    }
                    result = true;

                    // Notify user of successful add
                    Toast.makeText(mContext, mContext.getString(
                            R.string.home_shortcut_created_txt, shortcutInfo.getLabel()),
                            Toast.LENGTH_SHORT).show();
                }
                if (!result) {
                    Toast.makeText(mContext, R.string.home_error_all_desktop_full_txt,
                        Toast.LENGTH_SHORT).show();
                }
            } else {
                // Notify user of duplicate entry
                Toast.makeText(mContext, mContext.getString(
                        R.string.home_shortcut_already_exists_txt, shortcutInfo.getLabel()),
                        Toast.LENGTH_SHORT).show();
            }
        }
        return result;
    }

    /**
     * Removes a shortcut from the desktop.
     * @param shortcutData ShortcutData
     * @return true if shortcut was successfully removed, false otherwise
     * @throws IllegalStateException if the desktop has not been initialized
     */
    public boolean removeShortcutSync(Bundle shortcutData) {
        if (mState == State.UNINITIALIZED) {
            // Controller must be initialized before this method can be called
            throw new IllegalStateException();
        }

        // A matching key is built from the name and intent extras; removeAll's count decides
        // success, and every matching item is removed, not only the first.
        String name = shortcutData.getString(Intent.EXTRA_SHORTCUT_NAME);
        Intent intent = (Intent) shortcutData.getParcelable(Intent.EXTRA_SHORTCUT_INTENT);
        ShortcutInfo info = new ShortcutInfo(name, intent, null, null);
        boolean successful = mModelManager.removeAll(info) > 0;
        if (successful) {
            // Notify user
            Toast.makeText(mContext, mContext.getString(R.string.home_shortcut_removed_txt,
                    info.getLabel()), Toast.LENGTH_SHORT).show();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            if (mResourceLoader != null) {
                mResourceLoader.remove(info); // Clean up resource loader
            }
        }
        return successful;
    }

    /**
     * Check to see if a resize frame is being displayed.
     * @return true if there's a resize frame presented to the user.
     */
    public boolean hasResizeFrame() {
        // False whenever the resize controller does not exist, which is the case before bind's
        // callback and after unbind.
        return mResizeFrameController != null && mResizeFrameController.hasResizeFrame();
    }

    /**
     * Removes the resize frame if the user has interacted with the desktop.
     */
    public void removeResizeFrameIfNeeded() {
        if (hasResizeFrame()) {
            // The removal is posted and the controller checked again when it runs, because unbind
            // may have cleared it in between.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mResizeFrameController != null) {
                        mResizeFrameController.removeResizeFrameIfNeeded();
                    }
                }
            });
        }
    }

    /*
     * The send-off is done on the worker thread.
     */
    final void sendWallpaperCommand(final String action, final int x, final int y, final int z) {
        // The window token is read on the calling thread, where the pane view is still valid; the
        // worker only uses the captured token.
        final IBinder windowToken = mPaneView.getWindowToken();
        sWorker.post(new Runnable() {
            @Override
            public void run() {
                mWallpaperManager.sendWallpaperCommand(windowToken, action, x, y, z, null);
            }
        });
    }

    /**
     * Forwards an air touch event to the wallpaper as a hover command.
     */
    public void onAirTouchEvent(int action, int x, int y, int pressure) {
        // The pressure is sent as the command's z value, the coordinates as x and y.
        sendWallpaperCommand(WALLPAPER_COMMAND_AIRTOUCH_HOVER, x, y, pressure);
    }

    private SpringDynamics createDynamics() {
        TypedValue stiffness = new TypedValue();
        TypedValue damping = new TypedValue();
        // Stiffness and damping are float values kept in raw resources and read through TypedValue
        // without resolving references.
        mContext.getResources().getValue(R.raw.pane_dynamics_stiffness, stiffness, false);
        mContext.getResources().getValue(R.raw.pane_dynamics_damping, damping, false);
        SpringDynamics dynamics = new SpringDynamics();
        dynamics.setSpring(stiffness.getFloat(), damping.getFloat());
        return dynamics;
    }

    /**
     * Shrinks the rect symmetrically so that it does not exceed the given size.
     */
    protected static void cropRect(Rect hintRect, int width, int height) {
        // Cuts the same amount from both sides, one more pixel than half the excess: width 100
        // into 90 gives dx=6 and width 88; width 101 into 100 gives dx=1 and width 99. The result
        // is never wider or taller than the limit.
        if (hintRect.width() > width) {
            int dx = (hintRect.width() - width) / 2 + 1;
            hintRect.left += dx;
            hintRect.right -= dx;
        }
        if (hintRect.height() > height) {
            int dy = (hintRect.height() - height) / 2 + 1;
            hintRect.top += dy;
            hintRect.bottom -= dy;
        }
    }

    private void setupPaneIndicator(ViewGroup desktopView) {
        mPaneIndicator = (DesktopPaneIndicator)desktopView.findViewById(
                R.id.desktop_pane_indicator);
        // The indicator marks the configured home pane and takes its size from a raw float
        // resource.
        mPaneIndicator.setHomePane(mConfig.getHomePane());
        TypedValue indicatorSize = new TypedValue();
        mContext.getResources().getValue(R.raw.pane_indicator_size, indicatorSize, false);
        mPaneIndicator.setAppearance(indicatorSize.getFloat(), null, null);
        // The fade-on-timeout setting comes from a different resource when the network name is
        // shown; when enabled, the indicator hides itself with animation after inactivity.
        boolean timeoutFade = NetworkNameManager.showNetworkName()
                ? mContext.getResources().getBoolean(R.bool.desktop_indicator_timeout_fade_att)
                : mContext.getResources().getBoolean(R.bool.desktop_indicator_timeout_fade);
        if (timeoutFade) {
            mPaneIndicator.setOnInactiveTimeoutListener(
                    new PaneIndicator.InactiveTimeoutListener() {
                        @Override
                        public void onInactiveTimeout() {
                            mPaneIndicator.hide(true);
                        }
                    });
        }
    }

    void launchGoogleSearch() {
        // Starts the global search intent from the owner activity; without an owner nothing
        // happens, and a missing handler is only logged.
        try {
            if (mOwner != null) {
                Intent intent = new Intent("android.search.action.GLOBAL_SEARCH");
                mOwner.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            LogUtil.reportError("DesktopController", "Google search application is not found.", e);
        }
    }

    void launchVoiceSearch() {
        // Same pattern as launchGoogleSearch, for the web search speech intent.
        try {
            if (mOwner != null) {
                Intent intent = new Intent("android.speech.action.WEB_SEARCH");
                mOwner.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            LogUtil.reportError("DesktopController",
                    "Google vioce search application is not found.", e);
        }
    }

    private void setupActionBar() {
        // Wires the action bar's search, voice search and add buttons; the add button asks the
        // listener to open the customization UI.
        mActionBar = mDesktopView.findViewById(R.id.desktop_action_bar);
        mActionBar.findViewById(R.id.google_search_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchGoogleSearch();
                    }
                });
        mActionBar.findViewById(R.id.voice_search_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchVoiceSearch();
                    }
                });
        mAddButton = (ImageButton)mActionBar.findViewById(R.id.desktop_add_button);
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onLaunchCmzUiClicked();
                }
            }
        });
        mFadeIn = AnimationUtils.loadAnimation(mContext, R.anim.desktop_actionbar_fadein);
        mFadeOut = AnimationUtils.loadAnimation(mContext, R.anim.desktop_actionbar_fadeout);
        // The fade-out only hides the bar when it ends; the bar may already be released by unbind,
        // hence the null check.
        mFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mActionBar != null) {
                    mActionBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Shows the action bar on extra large screens.
     */
    public void showActionBar() {
        // The extra-large check comes first, so mActionBar, which exists only on such screens, is
        // never read elsewhere.
        if (mIsScreenExtraLarge && mActionBar.getVisibility() != View.VISIBLE) {
            mActionBar.setVisibility(View.VISIBLE);
            mActionBar.startAnimation(mFadeIn);
        }
    }

    /**
     * Hides the action bar on extra large screens.
     * @param animate true if the hiding should be animated
     */
    public void hideActionBar(boolean animate) {
        if (mIsScreenExtraLarge && mActionBar.getVisibility() == View.VISIBLE) {
            // With animation, the bar stays visible until the fade-out's end listener hides it.
            if (animate) {
                mActionBar.startAnimation(mFadeOut);
            } else {
                mActionBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows a pane nudge if the position is close to the left or right edge.
     * @return true if a nudge is shown, false otherwise
     */
    final boolean showNudgeIfNeeded(int x) {
        // On extra-large landscape screens outside preview, nudges appear on every side that has a
        // neighbouring pane, whatever x is, and true is returned.
        boolean shown = true;
        int currentPane = mPaneView.getCurrentPane();
        if (!mPreview && mIsScreenExtraLarge && mIsOrientationLandscape) {
            mPaneIndicator.show();
            if (currentPane > mPaneView.minPaneIndex()) {
                mLeftNudge.setVisibility(View.VISIBLE);
            }
            if (currentPane < mPaneView.maxPaneIndex()) {
                mRightNudge.setVisibility(View.VISIBLE);
            }
        } else {
            // Elsewhere x is compared to edge thresholds. Normal mode example: margins 20, offset
            // 10 and right edge 480 give thresholds 30 and 450, so x=25 on pane 2 shows the left
            // nudge. On the leftmost pane only the indicator appears and the result is false.
            int showNudgeThresholdLeft;
            int showNudgeThresholdRight;
            if (mPreview) {
                // In preview the finger position is first mapped out of preview coordinates, and
                // the pane view draws the nudge itself instead of the nudge views.
                x = (int)mPaneView.mapFromPreviewCoordX(x);
                showNudgeThresholdLeft = mPaneSwitchNudgeOffset;
                showNudgeThresholdRight = mPaneView.getIntrinsicRight() - mPaneSwitchNudgeOffset;
            } else {
                showNudgeThresholdLeft = mPaneSwitchMarginLeft + mPaneSwitchNudgeOffset;
                showNudgeThresholdRight = mPaneView.getRight()
                        - (mPaneSwitchMarginRight + mPaneSwitchNudgeOffset);
            }
            if (x < showNudgeThresholdLeft) {
                mPaneIndicator.show();
                if (currentPane > mPaneView.minPaneIndex()) {
                    if (mPreview) {
                        mPaneView.nudgeLeftPane();
                        return shown;
                    }
                    if (mLeftNudge.getVisibility() != View.VISIBLE) {
                        mLeftNudge.setVisibility(View.VISIBLE);
                        mLeftNudge.startAnimation(mNudgeShow);
                    }
                    return shown;
                }
            } else if (x > showNudgeThresholdRight) {
                mPaneIndicator.show();
                if (currentPane < mPaneView.maxPaneIndex()) {
                    if (mPreview) {
                        mPaneView.nudgeRightPane();
                        return shown;
                    }
                    if (mRightNudge.getVisibility() != View.VISIBLE) {
                        mRightNudge.setVisibility(View.VISIBLE);
                        mRightNudge.startAnimation(mNudgeShow);
                    }
                    return shown;
                }
            }
            shown = false;
        }
        return shown;
    }

    /**
     * Hides whichever edge cue is in use: the pane view's nudge in preview, otherwise both nudge
     * views with their animations stopped.
     */
    void hideNudge() {
        if (mPreview) {
            mPaneView.clearPaneNudge();
        } else {
            mLeftNudge.setVisibility(View.GONE);
            mLeftNudge.clearAnimation();
            mRightNudge.setVisibility(View.GONE);
            mRightNudge.clearAnimation();
        }
    }

    /**
     * Same as hideNudge outside preview; in preview it clears the pane view's hint rather than its
     * nudge.
     */
    void hidePaneHint() {
        if (mPreview) {
            mPaneView.clearPaneHint();
        } else {
            mLeftNudge.setVisibility(View.GONE);
            mLeftNudge.clearAnimation();
            mRightNudge.setVisibility(View.GONE);
            mRightNudge.clearAnimation();
        }
    }

    /**
     * Interface definition to be implemented for desktop events callback
     */
    public interface DesktopControllerListener {

        /**
         * Called when an info item is the desktop is clicked
         * @param info Info object of the item that was clicked
         * @param position the position in the model where the item is
         */
        void onInfoClicked(Info info, int position);

        /**
         * Called when an info item is dropped onto the desktop
         * @param info Info object of the item that was dropped
         */
        void onInfoDropped(Info info);

        /**
         * A long press event on the desktop
         * @param location The grid location of the event
         */
        void onLongPress(GridLocation location);

        /**
         * A click event on the desktop
         * @param location The grid location of the event
         */
        void onClick(GridLocation location);

        /**
         * A pinch event on the desktop
         */
        void onPinch();

        /**
         * Called when customization is done
         */
        void onCustomizationDone();

        /**
         * Called when layout is done.
         */
        void onLayoutDone();

        /**
         * Indicates that something is picked up.
         */
        void onItemPickedUp();

        /**
         * Called when the desktop is shown
         */
        void onDesktopShown();

        /**
         * Called when the desktop is hidden
         * @param doHideInfos true if the desktop was hidden with an animation
         */
        void onDesktopHidden(boolean doHideInfos);

        /**
         * Callback for creating a folder
         * @param listener Listener for completion and cancelling of the creation
         * @param doAnimate true of transition should be animated
         */
        void onCreateFolder(OnCreateFolderCompletedListener listener,
                boolean doAnimate);

        /**
         * Called when an info is removed from the desktop
         * @param info The info that was removed
         */
        void onInfoRemoved(Info info);

        /**
         * Called when an hint is requested.
         * @param draggedInfo the dragged item
         * @param gridRect the grid rect of the hint
         * @param span the span of the dragged item
         * @return true when hint is allowed, false otherwise
         */
        boolean isHintAllowed(Info draggedInfo, DesktopRect gridRect, GridSize span);

        /**
         * Callback for deleting a empty pane
         */
        void onDeletePaneButtonClicked();

        /**
         * Callback for launching the CMZ UI
         */
        void onLaunchCmzUiClicked();

        /**
         * Callback on completion of folder creation
         */
        public interface OnCreateFolderCompletedListener {

            /**
             * Called when the user confirms the creation of a folder.
             * @param folderName The name of the folder to create
             */
            void onConfirmed(String folderName);

            /**
             * Called when the user cancels the creation of a folder.
             */
            void onCanceled();
        }
    }

    /**
     * Register a widget to the app widget host if it was not previously
     * registered
     * @param packageName The package name of the app that owns the widget
     * @param className The class name of the widget
     * @return The app widget id that was registered to the host
     */
    public int registerWidget(String packageName, String className) {
        int appWidgetId;
        // Before the model exists no id is allocated and INVALID_APPWIDGET_ID is returned.
        if (mState == State.UNINITIALIZED) {
            appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        } else {
            ComponentName cmp = new ComponentName(packageName, className);
            // If binding the new id to the component throws, the id is released before the
            // exception is rethrown, so no allocated id is left unbound.
            appWidgetId = mAppWidgetHost.allocateAppWidgetId();
            try {
                AppWidgetManagerCompat.bindAppWidgetId(mAppWidgetManager, appWidgetId, cmp);
            } catch (RuntimeException e) {
                mAppWidgetHost.deleteAppWidgetId(appWidgetId);
                throw e;
            }
        }

        return appWidgetId;
    }

    /**
     * Check if an activity is installed
     * @param packageName The package name
     * @param className The class name
     * @return true if the activity is installed and false if it isn't
     */
    public boolean isPackageInstalled(String packageName, String className) {
        // Delegates to the package loader's record of installed activities.
        return mPackageLoader.isActivityInstalled(packageName, className);
    }

    public boolean addInfo(DesktopItem desktopItem) {
        // Adds with an adapter refresh; see the two-argument form for the rules.
        return addInfo(desktopItem, true);
    }

    final boolean addInfo(DesktopItem desktopItem, boolean notifyChange) {
        boolean result = true;
        // Needs only the model, not the views. The item is saved right away; with notifyChange the
        // adapter is refreshed, and with accessibility on, a delayed 300 ms announcement follows
        // for anything but a folder.
        if (mState == State.UNINITIALIZED) {
            result = false;
        } else {
            if (mModelManager.addItem(desktopItem)) {
                writeToStorageAsync(null);
                if (notifyChange && mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                if (mAccessibilityHelper != null && mAccessibilityHelper.isEnabled()
                        && !(desktopItem.getInfo() instanceof InfoGroup)) {

                    String msg = mContext.getString(
                            R.string.home_accessibility_added_to_home_screen);
                    mAccessibilityHelper.sendEventDelayed(
                            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, msg, 300);
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    boolean isPaneViewChanged(PaneView paneView) {
        // Asynchronous callbacks capture the pane view they started with; a different current view
        // means a rebind or unbind happened in between.
        return paneView != mPaneView;
    }

    boolean isPaneViewMovableAndOperational(PaneView paneView) {
        // True only when the captured view is still current and is neither scrolling nor changing
        // pane indices, the condition for safely adding a pane.
        return !isPaneViewChanged(paneView)
                && !paneView.isMoving() && !paneView.isChangingPaneIndex();
    }

    /**
     * Adds to desktop.
     *
     * Adding to desktop is determined by the type of the supplied Info
     * @param info
     *            the Info to add
     * @return true when info was added successfully, false otherwise
     */
    private boolean addItem(Info info) {

        // Needs fully bound views, unlike addInfo, because placement uses the grid and pane view.
        if (mState != State.INITIALIZED) {
            LogUtil.reportError("DesktopController", "Add info called before controller " +
                    "initialized.");
            return false;
        }

        if (mPaneView != null && mPaneView.isChangingPaneIndex()) {
            // Nothing is added while the pane view is changing pane index;
            // true is reported anyway.
            return true;
        }

        // Platform widgets are sized by dividing their pixel size by the smaller minimum cell
        // dimension and rounding up: a 294x72 widget with a 74 px border takes 4x1 cells. Advanced
        // widgets report their spans; other items take 1x1.
        int desktopWidth = 1;
        int desktopHeight = 1;
        if (info instanceof WidgetInfo) {
            int appWidgetId = ((WidgetInfo)info).getId();
            Resources res = mContext.getResources();
            int minWidth = res.getDimensionPixelSize(R.dimen.min_cell_width);
            int minHeight = res.getDimensionPixelSize(R.dimen.min_cell_height);
            int border = Math.min(minWidth, minHeight);
            desktopWidth = (int)Math.ceil(mWidgetManager.getWidgetWidth(appWidgetId) / (float)border);
            desktopHeight = (int)Math.ceil(mWidgetManager.getWidgetHeight(appWidgetId) / (float)border);
        } else if (info instanceof AdvWidgetInfo) {
            int[] xy = mAdvWidgetManager.getSpanXY((AdvWidgetInfo) info);
            desktopWidth = xy[0];
            desktopHeight = xy[1];
        }

        final DesktopRect desktopRect = new DesktopRect();
        desktopRect.colSpan = desktopWidth;
        desktopRect.rowSpan = desktopHeight;

        // If no pane fits, a resizable widget is shrunk one step at a time and the search repeated
        // until it fits or reaches its minimum size.
        boolean result = findFirstFreeDesktopRect(desktopRect);

        if (!result) {
            ResizeInfo ri = getResizeInfo(info);
            if (ri.isResizeable()) {
                while (!result && resize(ri, desktopRect)) {
                    result = findFirstFreeDesktopRect(desktopRect);
                }
            }
        }

        if (result) {
            final DesktopItem item = new DesktopItem(info, desktopRect);
            // A pane index inside the real range is used directly: the item is added without an
            // adapter refresh and animated in after scrolling to its pane.
            if (0 <= desktopRect.pane && desktopRect.pane < mNumberOfPanes) {
                result = addInfo(item, false);
                animateItemToTargetPane(item, desktopRect);
            } else {
                // Otherwise the free space was found on an edge position (-1 or mNumberOfPanes),
                // so a new pane must be created there first; true is returned now while the item
                // is added only later, and nothing happens if the pane view is already moving.
                final DesktopPaneView paneView = mPaneView;
                if (paneView != null && !isPaneViewChanged(paneView)) {
                    if (-1 == desktopRect.pane) { // Add new pane to the left
                        // Scrolls to the left edge; once movement ends, pane creation is posted
                        // and rechecked because the view may have been replaced or may have
                        // started moving meanwhile.
                        if (!paneView.isMoving()) {
                            paneView.moveToPane(-1,
                                    new PaneView.PaneMovementListener() {
                                        @Override
                                        public void onMovementEnd(int pane) {
                                            // Post the add pane operation
                                            if (!isPaneViewChanged(paneView)) {
                                                paneView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Sanity check before adding any panes
                                                        if (isPaneViewMovableAndOperational(paneView)
                                                                && paneView.isAddingPaneAllowed()) {
                                                            prependPane(
                                                                    new DesktopPaneView.OnPanePrependListener() {
                                                                        @Override
                                                                        public void onPanePrepended() {
                                                                            if (!isPaneViewChanged(paneView)) {
                                                                                mConfig.setNumberOfPanes(
                                                                                        mNumberOfPanes);
                                                                                // After prepending, the new pane is index 0 and all
                                                                                // older panes shift right, so the item's pane is set
                                                                                // to 0 before it is added.
                                                                                desktopRect.pane = 0;
                                                                                addInfo(item, false);
                                                                                animateItemToCurrentPane(item,
                                                                                        desktopRect);
                                                                            }
                                                                        }
                                                                    });
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }, true);
                        }
                    } else { // Add new pane to the right
                        if (!paneView.isMoving()) {
                            // For appending, the found index equals the old pane count, which
                            // becomes the new last pane after appendPane, so the rectangle needs
                            // no change.
                            paneView.moveToPane(mNumberOfPanes,
                                    new PaneView.PaneMovementListener() {
                                        @Override
                                        public void onMovementEnd(int pane) {
                                            // Post the add pane operation
                                            if (!isPaneViewChanged(paneView)) {
                                                paneView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (isPaneViewMovableAndOperational(paneView)
                                                                && paneView.isAddingPaneAllowed()) {
                                                            appendPane(
                                                                    new DesktopPaneView.OnPaneAppendListener() {
                                                                        @Override
                                                                        public void onPaneAppended() {
                                                                            if (!isPaneViewChanged(paneView)) {
                                                                                mConfig.setNumberOfPanes(
                                                                                        mNumberOfPanes);
                                                                                addInfo(item, false);
                                                                                animateItemToCurrentPane(item,
                                                                                        desktopRect);
                                                                            }
                                                                        }
                                                                    });
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }, true);
                        }
                    }
                } else {
                    // No bound pane view, or one replaced meanwhile, means no pane can be created
                    // and the add fails.
                    result = false;
                }
            }
        }
        return result;
    }

    private void animateItemToTargetPane(final DesktopItem item, final DesktopRect desktopRect) {
        // The item is animated in only if the scroll ends on its pane and the controller still
        // uses the same pane view.
        final DesktopPaneView paneView = mPaneView;
        mPaneView.moveToPane(desktopRect.pane,
                new PaneView.PaneMovementListener() {
                    @Override
                    public void onMovementEnd(int pane) {
                        if (pane == desktopRect.pane && paneView == mPaneView) {
                            animateItemToCurrentPane(item, desktopRect);
                        }
                    }
                }, false);
    }

    void animateItemToCurrentPane(final DesktopItem item, final DesktopRect desktopRect) {
        // Marks the item for a resize frame, builds a detached view for it and lays it out at its
        // grid rectangle so the transfer renderer can draw it.
        mResizeAllowedItem = item;
        Rect rect = RectPool.obtainRect();
        mGrid.calculateRect(desktopRect, rect);
        final int index = mModelManager.indexOf(item);

        if (-1 != index) {
            View view = mAdapter.getView(index, null, mPaneView);
            // Ors the size with EXACTLY, which equals MeasureSpec.makeMeasureSpec(size, EXACTLY)
            // since the size fits the low bits.
            int wMeasureSpec = rect.width() | View.MeasureSpec.EXACTLY;
            int hMeasureSpec = rect.height() | View.MeasureSpec.EXACTLY;
            view.measure(wMeasureSpec, hMeasureSpec);
            view.layout(rect.left, rect.top, rect.right, rect.bottom);
            if (mPreview) {
                mPaneView.mapToPreviewRect(rect);
            }
            final Renderer renderer = mTransferHandler.startTransferRenderer(view, rect);
            RectPool.recycleRect(rect);
            final PaneView paneView = mPaneView;
            // After the transfer delay the renderer, moved to the target pane's absolute offset,
            // is set for the item's current index, since the index may have changed; the adapter
            // then shows the real view and the transfer renderer stops.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only proceed if the pane view is still the same one
                    // that requested the transfer.
                    if (mPaneView == paneView) {
                        if (renderer != null) {
                            renderer.sendCommand("reset_closest_vertex", 0, 0, null);
                            renderer.offset(
                                    mPaneView.getPaneAbsoluteOffset(desktopRect.pane), 0,
                                    SystemClock.uptimeMillis());
                            int position = mModelManager.indexOf(item);
                            mRendererFactory
                                    .setNextAddRenderer(renderer, position);
                            mAdapter.setLatestAddedPosition(position);
                        }
                        mAdapter.notifyDataSetChanged();
                        mTransferHandler.stopTransferRenderer();
                    }
                }
            }, TRANSFER_DURATION_MILLIS);
        }
    }

    final void writeToStorageAsync(Storage.OnWriteCompletedCallback callback) {
        // Saves a root named STORAGE_ENTITY_NAME holding the version and one list of storable
        // items, the layout the constructor reads back. In safe mode nothing is written and the
        // callback never runs, so callers that need it handle safe mode themselves.
        if (!mPackageLoader.isSafeMode()) {
            Root root = new Root(STORAGE_ENTITY_NAME);
            root.put(STORAGE_VERSION_KEY, STORAGE_VERSION_VALUE);
            ArrayList<DesktopItem> model = mModelManager.getStorableModel();
            root.addChild(model.getClass(), NodeManager.toNode(model));
            Storage.write(mContext, root, callback);
        }
    }

    /**
     * @return true if a folder is being created.
     */
    public boolean isCreatingFolder() {
        return mCreatingFolder;
    }

    /**
     * Moves to to specified pane immediately or with animation
     * depending on the animate boolean
     * @param paneIndex Pane index
     * @param animate true when animating, else false
     *
     */
    public void moveToPane(int paneIndex, boolean animate) {
        // Jumps without animation when animate is false; either way mCurrentPane is updated so
        // onInteractionEnd does not announce this move as a user switch.
        if (animate) {
            mPaneView.moveToPane(paneIndex);
        } else {
            mPaneView.setPosition(paneIndex);
        }
        mCurrentPane = paneIndex;
    }

    /**
     * Move one pane left
     */
    public void moveToLeftPane() {
        // The pane view returns false when no move is possible; showing the indicator then tells
        // the user they are at the end.
        if (!mPaneView.moveToLeftPane()) {
            mPaneIndicator.show();
        }
    }

    /**
     * Move one pane to right
     */
    public void moveToRightPane() {
        if (!mPaneView.moveToRightPane()) {
            mPaneIndicator.show();
        }
    }

    /**
     * @return the index of the current pane.
     */
    public int getCurrentPane() {
        return mPaneView.getCurrentPane();
    }

    /**
     * Checks if the specified pane is empty
     * @param pane the pane index of the pane to check
     * @return true if the pane is empty, false otherwise
     */
    public boolean isPaneEmpty(int pane) {
        // Checks a rectangle covering the whole pane; false when no model exists yet.
        DesktopRect desktopRect = new DesktopRect();
        desktopRect.col = 0;
        desktopRect.row = 0;
        desktopRect.colSpan = mGridSize.cols;
        desktopRect.rowSpan = mGridSize.rows;
        desktopRect.pane = pane;
        return mModelManager != null ? mModelManager.isLocationEmpty(desktopRect) : false;
    }

    public boolean hasAnyEmptyLocation(int colSpan, int rowSpan) {
        boolean hasLocation = false;
        if (mModelManager != null) {
            DesktopRect outRect = new DesktopRect();
            // Scans the model's panes from 0 upward and stops at the first pane with room for the
            // span.
            int numNrPanes = mModelManager.getNbrOfPanes();
            for (int i = 0; i < numNrPanes; i++) {
                hasLocation = mModelManager.getFirstEmptyLocation(colSpan, rowSpan, i, outRect);
                if (hasLocation) {
                    return hasLocation;
                }
            }
        }
        return hasLocation;
    }

    /**
     * Finds the view of an item with a specified unique id and saves the icon rect (global
     * visible rect) to a specified rect object.
     * @param id id of the item to find
     * @param out the rect to save to, calculations will be saved to this rect object
     * @return true if the operation was successful
     */
    public boolean getIconRect(long id, Rect out) {
        // Looks up the item's view by id and reports the global visible rectangle of its
        // icon_image child; false when either is missing.
        View view = mPaneView.getView(id);
        if (view != null) {
            View icon = view.findViewById(R.id.icon_image);
            if (icon != null) {
                icon.getGlobalVisibleRect(out);
                return true;
            }
        }
        return false;
    }

    /**
     * Calculate a rectangle out of a specified grid rect and saves the calculation
     * result to a specified rect object.
     * @param rectIndex the index of the first item to calculate the rect for
     * @param out the rect to save to, calculations will be saved to this rect object
     */
    public void calculateRect(int rectIndex, Rect out) {
        // Goes from grid cell to screen position: the item's grid rectangle in pane coordinates is
        // shifted by the pane view's screen position and then by its padding.
        DesktopItem sbi = mAdapter.getItem(rectIndex);
        GridRect gridRect = new GridRect(sbi.getLocation());
        mGrid.calculateRect(gridRect, out);
        final int[] paneViewLocationOnScreen = new int[] { 0, 0 };
        mPaneView.getLocationOnScreen(paneViewLocationOnScreen);
        out.offset(paneViewLocationOnScreen[0], paneViewLocationOnScreen[1]);
        out.offset(mPaneView.getPaddingLeft(), mPaneView.getPaddingTop());
    }

    @Override
    public void notifyChangedInfo(Info info) {
        // Refreshes only when the changed info is on the desktop.
        if (mModelManager != null && mModelManager.contains(info)) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void notifyChangedInfos() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Attempts to set the focus for self to a specified value
     * @param focusable true if focus should be available, false otherwise
     */
    public void setSelfFocusable(boolean focusable) {
        // Delegates focusability to the pane view.
        mPaneView.setFocusable(focusable);
    }

    /**
     * Get the resource loader for the desktop.
     * @return The resourceloader attached to the desktop
     */
    public ResourceLoader getResourceLoader() {
        return mResourceLoader;
    }

    /**
     * Gets the bounding box for a cell.
     * @param col The column index of the cell in grid coordinates
     * @param row The row index of the cell in grid coordinates
     * @param out The object to get the bounding bux for the cell.
     */
    public void getCellRect(int col, int row, Rect out) {
        // Builds a 1x1 grid rectangle and converts it to pixels inside the pane view, including
        // padding but not the pane view's own position.
        GridRect gridRect = new GridRect();
        gridRect.col = col;
        gridRect.row = row;
        gridRect.colSpan = 1;
        gridRect.rowSpan = 1;
        mGrid.calculateRect(gridRect, out);
        out.offset(mPaneView.getPaddingLeft(), mPaneView.getPaddingTop());
    }

    /**
     * Called when activity hosting the desktop is paused.
     */
    public void onPause() {
        // Stop desktop widgets
        mPaneView.setTouchLocked(true);
        // Locks touch and detaches the item view listener so no advanced widget is started while
        // paused; onResume restores both.
        mPaneView.setItemViewListener(null);
        mAdvWidgetManager.stop();
        enableWidgetAutoAdvance(false);
    }

    private void resumeWidgets() {
        // Only items whose views are currently visible are resumed.
        for (Integer index : mPaneView.getVisibleItems()) {
            resumeWidget(index);
        }
    }

    private void resumeWidget(final int index) {
        // Advanced widgets are started and resumed; they receive focus only outside preview and
        // while the panes are not being dragged.
        Info info = mModelManager.get(index).getInfo();
        if (info instanceof AdvWidgetInfo) {
            AdvWidgetInfo advInfo = (AdvWidgetInfo) info;
            mAdvWidgetManager.startWidget(advInfo);
            mAdvWidgetManager.resumeWidget(advInfo);
            if (!mPreview && !mPaneView.isInteracting()) {
                mAdvWidgetManager.focusWidget(advInfo);
            }
        }
    }

    /**
     * Called when activity hosting the desktop is resumed.
     */
    public void onResume() {
        // Resume desktop widget
        resumeWidgets();
        // Auto-advance restarts only if the desktop is showing, since hiding turned it off.
        if (mDesktopView.getVisibility() == View.VISIBLE) {
            enableWidgetAutoAdvance(true);
        }
        mPaneView.setTouchLocked(false);
        mPaneView.setItemViewListener(mPaneViewItemViewListener);
    }

    /**
     * Widget preloads queued by preCacheWidgets, callbacks waiting for them, and whether they have
     * all finished; unbind resets all three.
     */
    private final DeferredHandler mWidgetLoadHandler = new DeferredHandler();
    private final LinkedList<Runnable> mOnWidgetsLoadedCallbacks = new LinkedList<Runnable>();
    private boolean mIsWidgetLoadCompleted = false;

    /**
     * Add a callback to be executed when widgets needed for layout operations are loaded.
     * @param callback to execute upon widgets loaded
     */
    public void addOnWidgetsLoadedCallback(Runnable callback) {
        // After preloading completes, callbacks run immediately on the calling thread; before that
        // they wait in the list.
        if (mIsWidgetLoadCompleted) {
            callback.run();
        } else {
            mOnWidgetsLoadedCallbacks.add(callback);
        }
    }

    private void runOnWidgetsLoadedCallbacks() {
        // Each preload task calls this after its work; callbacks run only when the handler reports
        // an empty queue, which makes it after the last preload.
        if (mWidgetLoadHandler.isQueueEmpty()) {
            for (Runnable callback : mOnWidgetsLoadedCallbacks) {
                callback.run();
            }
            mOnWidgetsLoadedCallbacks.clear();
            mIsWidgetLoadCompleted = true;
        }
    }

    private void preCacheWidgets(Collection<Info> infos) {
        // One task per widget is queued; with no widgets the completion runs at once, so waiting
        // callbacks are not stuck.
        boolean hasWidget = false;
        for (final Info info : infos) {
            if (info instanceof WidgetInfo) {
                mWidgetLoadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mWidgetManager.getWidgetView(((WidgetInfo)info).getId());
                        runOnWidgetsLoadedCallbacks();
                    }
                });

                if (!hasWidget) {
                    hasWidget = true;
                }
            } else if (info instanceof AdvWidgetInfo) {
                mWidgetLoadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdvWidgetManager.prepareWidget((AdvWidgetInfo)info);
                        runOnWidgetsLoadedCallbacks();
                    }
                });

                if (!hasWidget) {
                    hasWidget = true;
                }
            }
        }

        if (!hasWidget) {
            runOnWidgetsLoadedCallbacks();
        }
    }

    private WidgetManager mWidgetManagerForRegister;

    /**
     * Registers the widget after a delay.
     * @param wi
     *            the widget info.
     */
    private void performRegister(final WidgetInfo wi) {
        // Registration is deferred by REGISTER_WIDGET_DELAY_MILLIS instead of running during the
        // load or package event.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                registerWidget(wi);
            }
        }, REGISTER_WIDGET_DELAY_MILLIS);
    }

    private void registerWidget(final WidgetInfo wi) {
        // The item is looked up again when the registration runs; if it has been removed
        // meanwhile, no registration is attempted.
        final DesktopItem desktopItem = mModelManager.get(wi);
        if (desktopItem != null) {
            final String className = wi.getName();
            final String packageName = wi.getPackageName();
            WidgetManager.AppWidgetRegisteredCallback callback =
                    new WidgetManager.AppWidgetRegisteredCallback() {
                @Override
                public void onAppWidgetRegistered(ComponentName provider, int appWidgetId) {

                    // A valid id replaces the item's info with one holding the new id; an invalid
                    // id removes the item.
                    if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        WidgetInfo info = new WidgetInfo(appWidgetId, className, packageName);
                        desktopItem.setInfo(info);
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Log.w(TAG, "Problem adding pending widget: " + className);
                        mModelManager.remove(desktopItem);
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    // The counter drops only after the result is saved, or at once in safe mode
                    // where no write happens, so customization is reported done only with all
                    // registrations saved.
                    if (!mPackageLoader.isSafeMode()) {
                        writeToStorageAsync(new Storage.OnWriteCompletedCallback() {
                            @Override
                            public void onWriteCompleted(Root root) {
                                mUnRegisteredWidgets--;
                                checkCustomizationDone();
                            }
                        });
                    } else {
                        mUnRegisteredWidgets--;
                        checkCustomizationDone();
                    }
                }
            };
            mWidgetManagerForRegister.registerAppWidgetAsync(className, packageName, callback);
        }
    }

    private void enableWidgetAutoAdvance(boolean enable) {
        // Does nothing while unbound, when the widget manager is null.
        if (mWidgetManager != null) {
            mWidgetManager.enableAutoAdvance(enable);
        }
    }

    /**
     * Check if Smart Slider is available.
     * @return The view of the smart slider if available, otherwise, null.
     */
    public View findSmartSliderView() {
        return findSmartSliderViewRec(mPaneView);
    }

    private View findSmartSliderViewRec(ViewGroup vg) {
        // Depth-first search: each view group is searched but never matched itself, and the first
        // clickable leaf whose tag equals SMART_SLIDER_TAG is returned.
        int n = vg.getChildCount();
        for (int i = 0; i < n; i++) {
            View v = vg.getChildAt(i);
            if (v instanceof ViewGroup) {
                v = findSmartSliderViewRec((ViewGroup)v);
                if (v != null) {
                    return v;
                }
            } else {
                if (v.isClickable()) {
                    if (SMART_SLIDER_TAG.equals(v.getTag())) {
                        return v;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Enters previewing mode
     */
    public void enterPreview() {
        mPreview = true;
        mPaneIndicator.activateEditing();

        // The indicator slides up only in portrait and only when adjustPaneIndicator computed an
        // offset; exitPreview slides it back by the same amount.
        if (!mIsOrientationLandscape && mIndicatorAnimOffsetATT != 0) {
            mPaneIndicator.animate().translationYBy(-mIndicatorAnimOffsetATT).setDuration(
                    INDICATOR_ANIM_DURATION).start();
        }
        mAdapter.setPreviewMode(true);
        mPaneView.activatePreview();
    }

    /**
     * Exits previewing mode
     */
    public void exitPreview() {
        mPreview = false;
        int currentPane = mPaneView.getCurrentPane();
        // Leaving preview from an edge position (-1 or mNumberOfPanes) snaps the view to the
        // nearest real pane, as those positions exist only in preview.
        if (-1 == currentPane) {
            mPaneView.setPosition(0.0f);
        } else if (mNumberOfPanes == currentPane) {
            mPaneView.setPosition(mNumberOfPanes - 1);
        }
        mPaneIndicator.deactivateEditing();

        if (!mIsOrientationLandscape && mIndicatorAnimOffsetATT != 0) {
            mPaneIndicator.animate().translationYBy(mIndicatorAnimOffsetATT).setDuration(
                    INDICATOR_ANIM_DURATION).start();
        }
        mAdapter.setPreviewMode(false);
        mPaneView.deactivatePreview();
    }

    /**
     * Populates the supplied rectangle with the first free grid location.
     * Panes are searched starting with the current pane and then alternately
     * further away on either side of it.
     *
     * If the method returns true the out rect will have the found grid space.
     * @param outDesktopRect {@link DesktopRect} populated with a grid rect location
     * @return True if free space was found, false otherwise.
     */
    public boolean findFirstFreeDesktopRect(final DesktopRect outDesktopRect) {
        // Searches toward the side with more panes first. With 5 panes, (5-1.1)/2=1.95: pane 1
        // gives +0.95 (right first), pane 2 gives -0.05 (left first). The extra 0.1 keeps the
        // middle pane from giving 0, which copySign would treat as positive. The current pane must
        // lie within the pane view's index range.
        int currentPane = getCurrentPane();
        int sign = (int)Math.copySign(1.0f,
                (mNumberOfPanes - 1.1f) / 2.0f - currentPane);
        PaneSequence sequence = new DistanceBasedPaneSequence(minPaneIndex(), maxPaneIndex(),
                currentPane, sign);
        return new PaneSearcher(sequence) {
            @Override
            boolean match(int pane) {
                return mModelManager.getFirstEmptyLocation(
                        outDesktopRect.colSpan, outDesktopRect.rowSpan, pane, outDesktopRect);
            }
        }.search();
    }

    /**
     * Resize capability in cells; the default RESIZE_NONE makes isResizeable false, so an unknown
     * widget is never shrunk.
     */
    static class ResizeInfo {

        public int resizeMode;
        public int minResizeWidth;
        public int minResizeHeight;

        public ResizeInfo() {
            resizeMode = AppWidgetProviderInfo.RESIZE_NONE;
        }

        public boolean isResizeable() {
            return resizeMode != AppWidgetProviderInfo.RESIZE_NONE;
        }
    }

    ResizeInfo getResizeInfo(Info info) {
        ResizeInfo ri = new ResizeInfo();
        if (info instanceof WidgetInfo) {
            WidgetInfo wi = (WidgetInfo) info;
            // Platform widget minimums are pixels plus default padding, converted to cells and
            // rounded up to at least 1: 100 px plus 8+8 padding with 80 px cells gives
            // ceil(1.45)=2.
            AppWidgetProviderInfo widgetInfo = mWidgetManager.getWidgetInfo(wi.getId());
            if (widgetInfo != null) {
                Rect padding = AppWidgetHostView.getDefaultPaddingForWidget(
                        mContext, widgetInfo.provider, null);
                int minResizeWidth = widgetInfo.minResizeWidth + padding.left + padding.right;
                int minResizeHeight = widgetInfo.minResizeHeight + padding.top + padding.bottom;

                ri.minResizeWidth = Math.max(1, (int) FloatMath.ceil(
                        minResizeWidth / (float) mGrid.getCellWidth()));
                ri.minResizeHeight = Math.max(1, (int) FloatMath.ceil(
                        minResizeHeight / (float) mGrid.getCellHeight()));
                ri.resizeMode = widgetInfo.resizeMode;
            }
        } else if (info instanceof AdvWidgetInfo) {
            AdvWidgetInfo awi = (AdvWidgetInfo)info;
            AppWidgetProviderInfo widgetInfo = mAdvWidgetManager.getAppWidgetInfo(awi);
            if (widgetInfo != null) {
                // Advanced widget minimums are used as cell counts directly, at least 1.
                ri.minResizeWidth = Math.max(1, widgetInfo.minResizeWidth);
                ri.minResizeHeight = Math.max(1, widgetInfo.minResizeHeight);
                ri.resizeMode = widgetInfo.resizeMode;
            }
        }
        return ri;
    }

    boolean resize(ResizeInfo ri, DesktopRect rect) {
        // Shrinks the rectangle by one step and returns true, or returns false when it is already
        // at its minimum in the allowed direction.
        switch(ri.resizeMode) {
            case AppWidgetProviderInfo.RESIZE_NONE:
            {
                return false;
            }
            case AppWidgetProviderInfo.RESIZE_HORIZONTAL:
            {
                if (rect.colSpan > ri.minResizeWidth) {
                    rect.colSpan--;
                } else {
                    return false;
                }
                break;
            }
            case AppWidgetProviderInfo.RESIZE_VERTICAL:
            {
                if (rect.rowSpan > ri.minResizeHeight) {
                    rect.rowSpan--;
                } else {
                    return false;
                }
                break;
            }
            case AppWidgetProviderInfo.RESIZE_BOTH:
            {
                // With both directions allowed, the wider dimension shrinks first: 4x2 with
                // minimum 2x1 goes to 3x2, 2x2, 2x1 (rows shrink once columns equal rows), then
                // stops.
                if (rect.colSpan <= ri.minResizeWidth && rect.rowSpan <= ri.minResizeHeight) {
                    return false;
                } else if ((rect.colSpan > rect.rowSpan && rect.colSpan > ri.minResizeWidth) ||
                        rect.rowSpan <= ri.minResizeHeight) {
                    rect.colSpan--;
                } else {
                    rect.rowSpan--;
                }
                break;
            }
        }

        return true;
    }

    /**
     * Populates the supplied rectangle with the grid space
     * nearest finger and {@link DesktopRect#pane} as
     * center of gravitation.
     *
     * The nearest will be searched for in the pane indicated
     * by the {@link DesktopRect#pane} field followed by other panes.
     * A pane hint or nudge is shown when the found location is on another pane.
     * @param x The finger x position
     * @param y The finger y position
     * @param outDesktopRect {@link DesktopRect} to be populated with a grid rect location
     * @return True if free space was found, false otherwise.
     */
    public boolean findNearestFreeDesktopRect(final int x, final int y,
            final DesktopRect outDesktopRect) {
        // The side to search first follows the finger: a point right of the pane view's horizontal
        // centre searches the right neighbour before the left.
        int sign = (int)Math.copySign(1.0f, x -
                (mPaneView.getIntrinsicRight() - mPaneView.getLeft()) / 2);
        int currentPane = outDesktopRect.pane;
        PaneSequence sequence = new DistanceBasedPaneSequence(minPaneIndex(), maxPaneIndex(),
                currentPane, sign);
        boolean found = new PaneSearcher(sequence) {
            @Override
            boolean match(int pane) {
                // Each pane gets the finger x shifted by that pane's offset relative to the
                // screen, so the nearest cell is measured in that pane's coordinates; the pane
                // field is overwritten as the search proceeds.
                outDesktopRect.pane = pane;
                int offsetX = mPaneView.getPaneRelativeOffset(pane);
                return mModelManager.getNearestLocation(x - offsetX, y, mGrid, outDesktopRect);
            }
        }.search();

        // With no match the pane field is restored; a match on another pane shows a hint toward
        // it, drawn by the pane view in preview or by a nudge view otherwise.
        if (!found) {
            outDesktopRect.pane = currentPane;
            hidePaneHint();
        } else if (outDesktopRect.pane == currentPane) {
            hidePaneHint();
        } else {
            if (outDesktopRect.pane < currentPane) {
                if (mPreview) {
                    mPaneView.hintLeftPane();
                } else {
                    mLeftNudge.setVisibility(View.VISIBLE);
                    mLeftNudge.startAnimation(mNudgeShow);
                }
            } else {
                if (mPreview) {
                    mPaneView.hintRightPane();
                } else {
                    mRightNudge.setVisibility(View.VISIBLE);
                    mRightNudge.startAnimation(mNudgeShow);
                }
            }
        }

        return found;
    }

    /**
     * Sets the listener for drop event callbacks.
     * @param listener the callback to trigger
     */
    public void setOnDropInfoListener(CuiController.OnDropInfoListener listener) {
        mOnDropInfoListener = listener;
    }

    /**
     * Adds the intersected item back to the model.
     */
    public void restoreIntersectedItem() {
        // The item goes back only if the model accepts it; its index gets a null add renderer, and
        // the field is cleared only on success.
        if (mIntersectedItem != null && mModelManager.addItem(mIntersectedItem)) {
            mRendererFactory.setNextAddRenderer(null,
                    mModelManager.indexOf(mIntersectedItem));
            mAdapter.notifyDataSetChanged();
            mIntersectedItem = null;
        }
    }

    /**
     * Set the flag for interaction with PaneView.
     * @param interactable true if PaneView can be interacted with.
     */
    public void setInteractable(boolean interactable) {
        // Only changes anything in preview mode; outside preview the call is ignored and the
        // stored flag stays as it was.
        if (interactable != mIsPaneViewInteractable && mPreview) {
            mIsPaneViewInteractable = interactable;
            mPaneView.setInteractable(interactable);
        }
    }

    @Override
    public boolean onInterceptTouch(View view, MotionEvent event) {
        // Any touch removes a visible resize frame, and pinches are tracked outside preview;
        // returning false lets the touch continue to the child views.
        removeResizeFrameIfNeeded();
        if (!mPreview) {
            mScaleGestureDetector.onTouchEvent(event);
        }
        return false;
    }

    /**
     * Handle click event of preview mode.
     * @return true if the event is handled, false otherwise.
     */
    boolean performClick(int x, int y) {
        // Returns true when a preview button consumed the tap; onClick passes unconsumed taps to
        // the listener and wallpaper.
        boolean handled = true;
        if (mPreview && mIsPaneViewInteractable) {
            final int currentPane = mPaneView.getCurrentPane();
            if (mPaneView.isAddingPaneAllowed()) {
                // At an edge position in preview, a tap anywhere creates a pane there; the new
                // count is saved to the configuration and the model written once the pane
                // animation ends.
                if (-1 == currentPane) {
                    prependPane(new DesktopPaneView.OnPanePrependListener() {
                        @Override
                        public void onPanePrepended() {
                            mConfig.setNumberOfPanes(mNumberOfPanes);
                            writeToStorageAsync(null);
                        }
                    });
                    return handled;
                } else if (mNumberOfPanes == currentPane) {
                    appendPane(new DesktopPaneView.OnPaneAppendListener() {
                        @Override
                        public void onPaneAppended() {
                            mConfig.setNumberOfPanes(mNumberOfPanes);
                            writeToStorageAsync(null);
                        }
                    });
                    return handled;
                }
            }

            // The delete button removes an empty pane directly, while a pane with items is passed
            // to the listener for a decision.
            if (mPaneView.isRemovingPaneAllowed() &&
                mPaneView.getDeleteButtonBounds().contains(x, y)) {

                if (mModelManager.hasItemsOnPane(currentPane)) {
                    if (mListener != null) {
                        mListener.onDeletePaneButtonClicked();
                    }
                } else {
                    removeCurrentPane();
                }
            } else if (mPaneView.getSetHomePaneButtonBounds().contains(x, y)) {
                setHomePane(currentPane);
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Removes the current pane including any items on the pane.
     */
    public void removeCurrentPane() {
        final int currentPane = getCurrentPane();
        boolean removed = false;
        // Items and the pane leave the model at once; removed tells the pane view whether items
        // were taken off.
        final List<DesktopItem> itemsToRemove = mModelManager.removeItemsOnPane(currentPane);
        if (itemsToRemove.size() > 0) {
            mAdapter.notifyDataSetChanged();
            removed = true;
        }

        mModelManager.removePane(currentPane);
        mNumberOfPanes--;

        mPaneView.removePane(currentPane, new DesktopPaneView.OnPaneRemoveListener() {
            @Override
            public void onPaneRemoved() {
                int homePane = mConfig.getHomePane();
                // After removal the home pane is fixed: with 5 panes and home 3, removing pane 1
                // moves home to 2. Removing pane 4 while home is 4 clamps home to 3. Removing the
                // home pane itself, when it is not last, keeps the index, which now names the next
                // pane.
                if (homePane >= mNumberOfPanes) {
                    // The home pane has shifted left.
                    setHomePane(mNumberOfPanes - 1);
                } else if (homePane > currentPane) {
                    setHomePane(homePane - 1);
                }

                // Listeners hear about each removed item only after the pane removal animation,
                // followed by the save.
                if (mListener != null) {
                    for (DesktopItem item : itemsToRemove) {
                        mListener.onInfoRemoved(item.getInfo());
                    }
                }

                mAdapter.notifyDataSetChanged();
                mConfig.setNumberOfPanes(mNumberOfPanes);
                writeToStorageAsync(null);
            }
        }, removed);
    }

    /**
     * @return The pane index of the currently set home pane
     */
    public int getHomePane() {
        return mConfig.getHomePane();
    }

    void setHomePane(int homePane) {
        // Keeps the configuration, pane view and indicator in agreement about the home pane.
        mConfig.setHomePane(homePane);
        mPaneView.setHomePane(homePane);
        mPaneIndicator.setHomePane(homePane);
    }

    void prependPane(DesktopPaneView.OnPanePrependListener listener) {
        // Model, count and adapter change first, before the pane view animates in; the home pane
        // index grows by one because every existing pane shifts right.
        mModelManager.prependPane();
        mNumberOfPanes++;
        mAdapter.notifyDataSetChanged();
        mAutoMoveManager.saveLocations(1);
        mPaneView.prependPane(listener);
        setHomePane(getHomePane() + 1);
    }

    void appendPane(DesktopPaneView.OnPaneAppendListener listener) {
        // Appending shifts no indices, so the home pane stays as it is.
        mModelManager.appendPane();
        mNumberOfPanes++;
        mAdapter.notifyDataSetChanged();
        mPaneView.appendPane(listener);
    }

    /**
     * Remove all empty folders on the Desktop.
     */
    public void removeEmptyFolders() {
        // Saves through the model manager's own writeToStorage and refreshes only when a folder
        // was removed.
        if (mModelManager.removeEmptyFolders()) {
            mModelManager.writeToStorage();
            mAdapter.notifyDataSetChanged();
        }
    }

    private void removeEmptyFolder(UUID folderUUID) {
        // Same as removeEmptyFolders, for one folder identified by UUID.
        if (mModelManager.removeEmptyFolder(folderUUID)) {
            mModelManager.writeToStorage();
            mAdapter.notifyDataSetChanged();
        }
    }

    public boolean dropWidget(int appWidgetId) {
        boolean result = false;
        // Uses the drop rectangle and renderer prepared before the drop, then clears both. While a
        // hint is active, the item is inserted at the hint and counts as added only if it became
        // the new last element; otherwise it is added through addInfo.
        AppWidgetProviderInfo appWidgetInfo = mWidgetManager.getWidgetInfo(appWidgetId);
        if (appWidgetInfo != null) {
            WidgetInfo widgetInfo = new WidgetInfo(appWidgetId,
                    appWidgetInfo.provider.getClassName(),
                    appWidgetInfo.provider.getPackageName());

            DesktopItem desktopItem = new DesktopItem(widgetInfo, mDropDesktopRect);
            mResizeAllowedItem = desktopItem;

            if (!mModelManager.isHinting()) {
                result = addInfo(desktopItem, false);
            } else {
                int itemCount = mModelManager.size();
                int addIndex = mModelManager.addItemAtHint(desktopItem);
                result = addIndex == itemCount;
            }

            startRenderer(mDropRenderer, mDropDesktopRect, mModelManager.indexOf(desktopItem));
            mDropRenderer = null;
            mDropDesktopRect = null;
        }
        return result;
    }

    final void startRenderer(Renderer renderer, DesktopRect desktopRect, int index) {
        // Turns the screen-based renderer into pane coordinates: pane offset 960 with the pane
        // view at global (0, 50) gives an offset of (960, -50). The adapter is refreshed even
        // without a renderer.
        if (renderer != null) {
            Rect panViewRect = RectPool.obtainRect();
            mPaneView.getGlobalVisibleRect(panViewRect);
            renderer.offset(mPaneView.getPaneAbsoluteOffset(desktopRect.pane) - panViewRect.left,
                    -panViewRect.top, SystemClock.uptimeMillis());
            RectPool.recycleRect(panViewRect);
            mRendererFactory.setNextAddRenderer(renderer, index);
            mAdapter.setLatestAddedPosition(index);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Walks a pane sequence until match returns true; match may fill an output rectangle, which
     * holds the answer only when search returns true.
     */
    private static abstract class PaneSearcher {

        private final PaneSequence sequence;

        PaneSearcher(PaneSequence seq) {
            sequence = seq;
        }

        boolean search() {
            while (sequence.hasNext()) {
                int pane = sequence.next();
                if (match(pane)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Called with the pane index to map with some evaluation
         * of the solution. The search will stop as soon as match()
         * returns true
         */
        abstract boolean match(int pane);
    }

    private static abstract class PaneSequence {
        protected final int min;
        protected final int max;
        protected int current;
        protected int iterated;

        PaneSequence(int min, int max, int start) {
            // The start must lie within [min, max]; otherwise the constructor throws
            // IllegalArgumentException.
            if (start < min || start > max) {
                throw new IllegalArgumentException("'start' out of range: " + start);
            }
            this.min = min;
            this.max = max;
            this.current = start;
            this.iterated = 0;
        }

        public boolean hasNext() {
            // A sequence yields exactly max-min+1 panes, once each.
            return iterated < max - min + 1;
        }

        public abstract int next();
    }

    /**
     * Visits panes by growing distance from the start, switching sides each time; once one side
     * runs out, the rest of the other side follows. Range 0..4 from 2 with sign -1 gives 2, 1, 3,
     * 0, 4; from 0 it gives 0, 1, 2, 3, 4.
     */
    private static final class DistanceBasedPaneSequence extends PaneSequence {

        private int distance;
        private int sign;

        DistanceBasedPaneSequence(int min, int max, int start, int sign) {
            super(min, max, start);
            this.sign = sign;
            this.distance = 0;
        }

        public int next() {
            // Adding sign*distance to the previous pane while the distance grows by one flips
            // sides: from 2, -1 gives 1, +2 gives 3, -3 gives 0. A step past an end instead moves
            // one further in the other direction, landing on the next pane on the other side.
            if (distance > 0) {
                current += sign * distance;
                sign = -sign;
                if (current < min || current > max) {
                    distance++;
                    current += sign * distance;
                    sign = -sign;
                }
            }
            iterated++;
            distance++;
            return current;
        }
    }

    static final String TAG = "DesktopController";
    /**
     * Storage format version written by writeToStorageAsync; a stored root with any other value is
     * discarded on load and the first-run layout rebuilt.
     */
    static final int STORAGE_VERSION_VALUE = 1;
    static final String STORAGE_VERSION_KEY = "version";
    static final String STORAGE_ENTITY_NAME = "desktop";
}
