package com.sonyericsson.home.layer.stage;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewStub;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.sonyericsson.animation.BounceRenderer;
import com.sonyericsson.animation.Renderer;
import com.sonyericsson.drawable.MirrorBitmapDrawable;
import com.sonyericsson.home.HomeApplication;
import com.sonyericsson.home.R;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.data.ShortcutInfo;
import com.sonyericsson.home.data.SyncHelper;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.layer.Controller;
import com.sonyericsson.home.layer.HintInfo;
import com.sonyericsson.home.layer.HintView;
import com.sonyericsson.home.layer.InfoGroupManager;
import com.sonyericsson.home.resourceload.PackageLoader;
import com.sonyericsson.home.resourceload.ResourceLoader;
import com.sonyericsson.home.transfer.TransferHandler;
import com.sonyericsson.home.transfer.TransferSource;
import com.sonyericsson.home.transfer.TransferTarget;
import com.sonyericsson.home.transfer.TransferView;
import com.sonyericsson.paneview.PaneView;
import com.sonyericsson.paneview.StagePaneView;
import com.sonyericsson.storage.NodeManager;
import com.sonyericsson.storage.Root;
import com.sonyericsson.storage.Storage;
import com.sonyericsson.util.AccessibilityHelper;
import com.sonyericsson.util.RectPool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Handles stuff on the Stage.
 */
public class StageController implements Controller {

    private static final String TAG = StageController.class.getSimpleName();

    private static final Uri CUSTOM_SETTINGS_PROVIDER =
            Uri.parse("content://com.sonyericsson.provider.customization"
            + "/settings/com.sonyericsson.home/custom_settings_stage.xml");

    /**
     * The path location where the product default settings shall be stored if
     * available. The real file name will be default_settings_stage.xml if this file does not
     * exist the default xml in resources will be used directly.
     */
    private static final String PRODUCT_DEFAULT_SETTINGS_FILE =
            "/etc/customization/settings/com/sonyericsson/home/default_settings_stage.xml";

    private static final String STORAGE_ENTITY_NAME = "stage";
    private static final String STORAGE_VERSION_KEY = "version";
    private static final int STORAGE_VERSION_VALUE = 1;

    /**
     * Duration of the show and hide animations.
     */
    public static final long STAGE_ANIM_DURATION = 50;

    private boolean mLoadCompleted = false;
    private boolean mWrittenToStorage = false;
    private boolean mPendingPackages = false;
    private boolean mOnCustomizationDoneCalled = false;

    /** Set to true while hinting */
    private boolean mHinting;

    /** True if the device is in landscape orientation */
    private boolean mOrientationLandscape;
    private boolean mIsScreenExtraLarge;

    private final Context mContext;
    private final TransferHandler mTransferHandler;
    private final StageModelManager mModelManager;
    private final AdapterHelper mAdapterHelper;

    /** Listener for Stage events. */
    private StageControllerListener mListener;
    private int mStageBreadth;

    private boolean mShowAnimationRunning;

    private StagePaneView mPaneView;
    private View mStageView;
    private HintView mHintView;
    private Animation mHideAnim;
    private Animation mShowAnim;
    private StageAdapter mAdapter;

    /** Handle to the ongoing read operation, or null if no read operation is ongoing. */
    private Object mReadHandle;

    private Storage.OnWriteCompletedCallback mOnWriteCompletedCallback;
    private InfoGroupManager mInfoGroupManager;
    private ResourceLoader mResourceLoader;
    private PackageLoader mPackageLoader;
    private AccessibilityHelper mAccessibilityHelper;
    /**
     * The info currently picked up for transfer.
     */
    protected Info mPickedUpInfo;

    private int mPickedUpItemPosition;

    private StageRendererFactory mRendererFactory;

    private HintInfo mHintInfo;
    /**
     * Intersect info will be added in the drop cancel
     */
    private Info mIntersectedInfo;
    /**
     * Intersect item position the item will be added at.
     */
    private int mIntersectedPosition;
    /**
     * The index the hint is placed at when hinting.
     */
    private int mHintLocation;
    /**
     * Folder Drop location.
     */
    private Info mDroppedAtInfo;
    private boolean mCreatingFolder;

    /**
     * Creates a new StageController object.
     *
     * @param context The context.
     * @param stageViewStub Stage view stub.
     * @param transferHandler TransferHandler instance.
     * @param packageLoader PackageLoader instance.
     * @param resourceLoader ResourceLoader instance.
     * @param adapterHelper AdapterHelper.
     * @param infoGroupManager InfoGroupManager instance.
     * @param accessibilityHelper accessibility helper.
     */
    public StageController(Context context, ViewStub stageViewStub, TransferHandler transferHandler,
            PackageLoader packageLoader, ResourceLoader resourceLoader,
            AdapterHelper adapterHelper, InfoGroupManager infoGroupManager,
            AccessibilityHelper accessibilityHelper) {
        Resources res = context.getResources();
        mOrientationLandscape = res.getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        mIsScreenExtraLarge = HomeApplication.isScreenExtraLarge();

        mContext = context;
        mTransferHandler = transferHandler;
        mPackageLoader = packageLoader;
        mResourceLoader = resourceLoader;
        mInfoGroupManager = infoGroupManager;
        mAccessibilityHelper = accessibilityHelper;
        mAdapterHelper = adapterHelper;
        // Holds the ViewStub until syncAndSetup() inflates it.
        mStageView = stageViewStub;
        mHintInfo = new HintInfo();
        infoGroupManager.registerInfoGroupListener(mInfoGroupListener);

        int cellWidth = res.getDimensionPixelSize(R.dimen.stage_cell_width);
        int cellHeight = res.getDimensionPixelSize(R.dimen.stage_cell_height);
        mModelManager = new StageModelManager(mOrientationLandscape, mIsScreenExtraLarge,
                cellWidth, cellHeight, mInfoGroupManager);
        mStageBreadth = res.getDimensionPixelOffset(R.dimen.stage_breadth);
        mPackageLoader.addOnPackageUpdateListener(mOnPackageUpdateListener);
        mRendererFactory = new StageRendererFactory();

        // Register this as a controller callback in the application
        ((HomeApplication)mContext.getApplicationContext()).setStageController(this);
    }

    /**
     * Create a read callback for retrieving the stage model
     * @return A new Storage.OnReadCompletedCallback instance
     */
    private Storage.OnReadCompletedCallback createOnReadCompletedCallback() {
        return new Storage.OnReadCompletedCallback() {
            @Override
            public void onReadCompleted(final Root root) {
                // Stored data is not used until the package loader has finished loading, so that
                // the sync in syncAndSetup() checks the stored items against a complete package
                // state.
                mPackageLoader.addOnLoadCompletedCallback(new Runnable() {
                    @Override
                    public void run() {
                        // The read is finished, so onDestroy() must no longer try to cancel it.
                        mReadHandle = null;
                        boolean modelChanged = false;
                        ArrayList<Info> model = null;
                        if (root != null) {
                            // A missing root, a missing version key (read as -1) or any version
                            // other than STORAGE_VERSION_VALUE drops the stored model. The stage
                            // is then rebuilt from the customization defaults below.
                            int version = root.getInt(STORAGE_VERSION_KEY, -1);
                            if (version == STORAGE_VERSION_VALUE) {
                                model = NodeManager.fromNode(
                                        ArrayList.class, root.getFirstChild(ArrayList.class));
                            }
                        }
                        if (model == null) {
                            model = new ArrayList<Info>(4);
                            StageCustomization cust = new StageCustomization(
                                    mContext, model, mInfoGroupManager, mPackageLoader);

                            // Layering order: the product default file, or the bundled default XML
                            // if that file is absent. Then the customization provider's settings,
                            // or the bundled custom XML if the provider has none. Each step adds
                            // to the same model list.
                            boolean customizationFound =
                                    cust.applyCustomization("/etc/customization/"
                                            + "settings/com/sonyericsson/home"
                                            + "/default_settings_stage.xml", false);
                            if (customizationFound == false) {
                                cust.applyCustomization(R.xml.default_settings_stage, false);
                            }
                            customizationFound =
                                    cust.applyCustomization(CUSTOM_SETTINGS_PROVIDER, true);
                            if (customizationFound == false) {
                                cust.applyCustomization(R.xml.custom_settings_stage, true);
                            }

                            mInfoGroupManager.cacheShortcuts(mResourceLoader);

                            // A freshly built default model is always written, even if the sync
                            // finds nothing to change.
                            modelChanged = true;
                            mPackageLoader.storePendingPackageChanges();
                        }

                        // While packages are still pending, onCustomizationDone() is held back
                        // until onPendingPackagesEmpty() clears this flag.
                        Set<String> pendingPackages = mPackageLoader.getPendingPackageSet();
                        if (!pendingPackages.isEmpty()) {
                            mPendingPackages = true;
                        }
                        syncAndSetup(model, modelChanged);
                    }
                });
            }
        };
    }

    private void syncAndSetup(ArrayList<Info> model, boolean forceWrite) {
        mModelManager.setModel(model);
        mModelManager.removeEmptyFolders();
        boolean modelChanged = SyncHelper.sync(mSyncable, mModelManager.getAllInfos(),
                mPackageLoader);

        // Precondition: this runs at most once per controller. Until here mStageView holds the
        // ViewStub passed to the constructor. After this line it holds the inflated view, so a
        // second call would fail the ViewStub cast. Both loadStoredModel() and setRetainedModel()
        // lead here.
        mStageView = ((ViewStub)mStageView).inflate();
        mPaneView = (StagePaneView)mStageView.findViewById(R.id.stage_paneview);
        mPaneView.setOnItemClickListener(mItemClickListener);
        mPaneView.setOnItemLongClickListener(mItemLongClickListener);
        mPaneView.setTag(TransferView.TRANSFER_TARGET_TAG,
                new WeakReference<TransferTarget>(mTransferTarget));
        mPaneView.setRendererFactory(mRendererFactory);
        mPaneView.setSelectedItemDrawable(mContext.getResources()
                .getDrawable(R.drawable.homescreen_menu_item_pressed));
        mPaneView.setFocusedItemDrawable(mContext.getResources()
                .getDrawable(R.drawable.focus_highlight));
        mPaneView.setPreferExternalFocus(true);
        mPaneView.setRejectPaddingTouch(true);
        mPaneView.setPaneViewTouchListener(new PaneView.PaneViewTouchListener() {
            @Override
            public boolean onLongPress(int x, int y) {
                boolean ret = false;
                if (mListener != null) {
                    mListener.onLongPress();
                    ret = true;
                }
                return ret;
            }

            @Override
            public void onSecondaryClick(int x, int y) {
            }

            @Override
            public void onClick(int x, int y) {
                if (mListener != null) {
                    mListener.onClick();
                }
            }
        });

        mHintView = (HintView)mStageView.findViewById(R.id.stage_hintview);
        mHintView.setHintType(HintView.HINT_TYPE_OCCUPIED);

        // In landscape on a screen that is not extra large, the stage slides sideways, otherwise
        // downwards. With a breadth of 120 px, hiding in landscape moves the view from (0,0) to
        // (120,0), and showing moves it back.
        boolean bottomSheet = mIsScreenExtraLarge == false && mOrientationLandscape;
        int endPosX = bottomSheet ? mStageBreadth : 0;
        int endPosY = bottomSheet ? 0 : mStageBreadth;
        mHideAnim = new TranslateAnimation(0, endPosX, 0, endPosY);
        mHideAnim.setInterpolator(new AccelerateInterpolator(2.5f));
        mHideAnim.setDuration(STAGE_ANIM_DURATION);
        mHideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mStageView.setVisibility(View.GONE);
            }
        });
        mShowAnim = new TranslateAnimation(endPosX, 0, endPosY, 0);
        mShowAnim.setInterpolator(new DecelerateInterpolator(2.5f));
        // Showing waits 50 + 25 = 75 ms before it moves, so it starts only after a hide of the
        // same 50 ms duration would have finished. It is fully shown 125 ms after the start.
        mShowAnim.setStartOffset(STAGE_ANIM_DURATION + STAGE_ANIM_DURATION / 2);
        mShowAnim.setDuration(STAGE_ANIM_DURATION);
        mShowAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // hide() clears this flag before starting the hide animation. A show animation
                // that ends late therefore cannot make the view visible again.
                if (mShowAnimationRunning) {
                    mStageView.setVisibility(View.VISIBLE);
                    mShowAnimationRunning = false;
                }
            }
        });

        mResourceLoader.preCacheShortcuts(mModelManager.getAllInfos());

        mAdapter = new StageAdapter(mContext, mModelManager, mAdapterHelper);
        mPaneView.setAdapter(mAdapter);

        // Must be set before the write below, because writeToStorage() does nothing until the load
        // has completed.
        mLoadCompleted = true;

        // In safe mode, or when nothing changed, no write is made and the model counts as already
        // written. This lets onCustomizationDone() still fire. The write callback is created once
        // and reused, and onDestroy() unregisters it.
        if (forceWrite || modelChanged) {
            if (!mPackageLoader.isSafeMode()) {
                if (mOnWriteCompletedCallback == null) {
                    mOnWriteCompletedCallback = new Storage.OnWriteCompletedCallback() {
                        @Override
                        public void onWriteCompleted(Root root) {
                            mWrittenToStorage = true;
                            checkCustomizationDone();
                        }
                    };
                }
                writeToStorage(mOnWriteCompletedCallback);
            } else {
                mWrittenToStorage = true;
                checkCustomizationDone();
            }
        } else {
            mWrittenToStorage = true;
            checkCustomizationDone();
        }

        if (mListener != null) {
            mListener.onLoadCompleted();
        }
    }

    private void checkCustomizationDone() {
        // Fires at most once. It needs a listener, no pending packages and a finished write. A
        // listener set after these conditions are met is not told until the next call to this
        // method.
        if (!mOnCustomizationDoneCalled && mListener != null && !mPendingPackages
                && mWrittenToStorage) {
            mListener.onCustomizationDone();
            mOnCustomizationDoneCalled = true;
        }
    }

    /**
     * Sets a listener for stage events.
     * @param listener The listener to use
     */
    public void setStageControllerListener(StageControllerListener listener) {
        mListener = listener;
    }

    /**
     * Sync removals are applied to the model and reported to the listener. Sync additions are
     * always refused.
     */
    private final SyncHelper.Syncable mSyncable = new SyncHelper.Syncable() {
        @Override
        public boolean removeDuringSync(Info info) {
            mModelManager.remove(info);
            if (mListener != null) {
                mListener.onInfoRemoved(info);
            }
            return true;
        }

        @Override
        public boolean addDuringSync(Info info) {
            return false;
        }
    };

    public void loadStoredModel() {
        mReadHandle = Storage.readRoot(mContext, STORAGE_ENTITY_NAME, createOnReadCompletedCallback());
    }

    public void setRetainedModel(Object model) {
        // The retained object must be the ArrayList<Info> returned by getModel(). No write is
        // forced, because this model has not been reloaded from storage.
        syncAndSetup((ArrayList<Info>)model, false);
    }

    /**
     * Remove all items from the stage.
     */
    public void clearStage() {
        Collection<Info> infos = mModelManager.getAllInfos();
        for (Info info : infos) {
            mModelManager.remove(info);
            boolean clearResource = false;
            // Shortcuts and folders own cached resources that must be released, activities do not.
            // Folders are also dropped from the group manager.
            if (info instanceof ShortcutInfo) {
                clearResource = true;
            } else if (info instanceof InfoGroup)  {
                clearResource = true;
                mInfoGroupManager.remove((InfoGroup)info);
            }
            if (clearResource && mResourceLoader != null) {
                mResourceLoader.remove(info);
            }
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        writeToStorage();
    }

    /**
     * Writes the Item objects in the pane to storage.
     */
    private void writeToStorage() {
        // Writes are skipped until the stored model has been loaded, and always in safe mode.
        if (mLoadCompleted && !mPackageLoader.isSafeMode()) {
            writeToStorageAsync(mContext, mModelManager.getModel(), null);
        }
    }

    /**
     * Writes the Item objects in the pane to storage.
     *
     * @param callback Callback for when the write operation completes.
     */
    private void writeToStorage(Storage.OnWriteCompletedCallback callback) {
        if (mLoadCompleted && !mPackageLoader.isSafeMode()) {
            writeToStorageAsync(mContext, mModelManager.getModel(), callback);
        }
    }

    /**
     * Writes the Item-list to storage in an asynchronous fashion. The call to this
     * method will not wait for the actual storing of data to complete.
     *
     * @param context Context instance.
     * @param model List of Item objects.
     * @param callback Callback for when the write operation completes.
     */
    public static void writeToStorageAsync(Context context, List<Info> model,
            Storage.OnWriteCompletedCallback callback) {
        Root root = new Root(STORAGE_ENTITY_NAME);
        // This literal has to stay equal to STORAGE_VERSION_VALUE. Otherwise the next read
        // discards the written model and rebuilds the defaults.
        root.put(STORAGE_VERSION_KEY, 1);
        // The child is keyed by the model's runtime class, and the reader asks for
        // ArrayList.class. A model that is not an ArrayList would therefore not be found on the
        // next read.
        root.addChild(model.getClass(), NodeManager.toNode(model));
        Storage.write(context, root, callback);
    }

    /**
     * Notify that an info has been added into an info group.
     * @param infoGroup The info group.
     */
    public void itemAddedTo(InfoGroup infoGroup) {
        int index = mModelManager.positionOf(infoGroup);
        if (index != -1) {
            // The new unique ID makes the pane treat the folder as a new item. Its one delete
            // animation is skipped and a bounce is played at its index instead.
            infoGroup.setNewUniqueID();
            mRendererFactory.ignoreNextGetDeleteRenderer(1);
            mRendererFactory.setNextAddRenderer(new BounceRenderer(), index);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds an activity from all apps.
     * @param stageLocation The stage location.
     * @param activityInfo The info.
     * @return true if added.
     */
    public boolean addActivity(int stageLocation, ActivityInfo activityInfo) {
        // A copy is stored, so the stage never shares the instance it was given.
        activityInfo = new ActivityInfo(activityInfo);
        return addInfo(activityInfo, stageLocation);
    }

    /**
     * Adds a shortcut from a shortcut
     * @param bundle Intent bundle.
     * @param stageLocation The stage location.
     * @return true if added.
     */
    public boolean addShortcut(Bundle bundle, int stageLocation) {
        boolean added = false;
        ShortcutInfo info = ShortcutInfo.create(bundle);
        Bitmap bitmap;
        if (info != null) {
            added = addInfo(info, stageLocation);
            // Store bitmap data
            if (added) {
                // The bitmap is persisted under the shortcut's resource name and then handed to
                // the resource loader. The resource loader gets it even when it is null.
                bitmap = mResourceLoader.getShortcutBitmap(bundle);
                if (bitmap != null) {
                    Storage.write(mContext, info.getBitmapResourceName(), bitmap, true);
                }

                mResourceLoader.add(info, bitmap);
            }
        }
        return added;
    }

    /**
     * Adds a new folder.
     * @param stageLocation The stage location.
     * @param folderName The folder name.
     * @return true if added.
     */
    public boolean addFolder(int stageLocation, String folderName) {
        InfoGroup infoGroup = new InfoGroup(folderName);
        return addInfo(infoGroup, stageLocation);
    }

    /**
     * Add the provided info at the stage location
     * @param info The info.
     * @param stageLocation The location that the info should be added.
     * @return true if added.
     */
    private boolean addInfo(Info info, int stageLocation) {
        boolean added = false;

        // Valid stage locations are 0 to 4
        if (stageLocation >= 0 && stageLocation <= 4) {
            added = mModelManager.addItem(info, stageLocation);
        }

        if (added) {
            writeToStorage();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
        return added;
    }

    /**
     * Shows the stage
     * @param doAnimations true if the stage should be shown with an animation, otherwise false
     */
    public void show(boolean doAnimations) {
        // Acts only when the stage is gone or is in the middle of hiding. Before syncAndSetup()
        // has run, mShowAnim is null and the view is shown without animation.
        if (mStageView.getVisibility() == View.GONE
                || mStageView.getAnimation() == mHideAnim) {
            mStageView.clearAnimation();
            if (doAnimations && mShowAnim != null) {
                mShowAnimationRunning = true;
                mStageView.startAnimation(mShowAnim);
            } else {
                mStageView.setVisibility(View.VISIBLE);
            }
            if (mPaneView != null) {
                mPaneView.setTouchLocked(false);
            }
        }
    }

    /**
     * Hides the stage
     *
     * @param doAnimations true if the stage should be hidden with an animation, otherwise false
     */
    public void hide(boolean doAnimations) {
        // Also acts while a show animation is still pending, so a hide during the show's start
        // offset cancels it.
        if (mStageView.getVisibility() == View.VISIBLE || mShowAnimationRunning) {
            mStageView.clearAnimation();
            if (doAnimations) {
                mShowAnimationRunning = false;
                mStageView.startAnimation(mHideAnim);
            } else {
                mStageView.setVisibility(View.GONE);
            }
            mPaneView.setTouchLocked(true);
        }
    }

    /**
     * Releases everything registered in the constructor or during loading: the write callback, the
     * package listener, the info group listener, a read still in progress and the application's
     * reference to this controller.
     */
    public void onDestroy() {
        if (mOnWriteCompletedCallback != null) {
            Storage.removeCallback(STORAGE_ENTITY_NAME, mOnWriteCompletedCallback);
            mOnWriteCompletedCallback = null;
        }
        mPackageLoader.removeOnPackageUpdateListener(mOnPackageUpdateListener);
        mInfoGroupManager.unregisterInfoGroupListener(mInfoGroupListener);
        if (mReadHandle != null) {
            Storage.cancelReadRoot(mReadHandle);
        }

        // Unregister this as a controller callback in the application
        ((HomeApplication)mContext.getApplicationContext()).setStageController(null);
    }

    public Object getModel() {
        return mModelManager.getModel();
    }

    /**
     * Calculates the global icon rect. This is used to animate
     * the opening of folders.
     *
     * @param openFolderUniqueId The id of the folder item in question.
     * @param rect The rect to fill.
     * @return true if the view was visible.
     */
    public boolean getIconRect(long openFolderUniqueId, Rect rect) {
        View v = mPaneView.getView(openFolderUniqueId);
        if (v != null) {
            View imageView = v.findViewById(R.id.icon_image);
            if (imageView != null) {
                imageView.getGlobalVisibleRect(rect);
                return true;
            }
        }
        return false;
    }

    /**
     * Calculates a Rect object in screen coordinates for a given Stage position.
     *
     * @param position The position within the Stage for which to get the rect.
     * @param rect The Rect instance in which the rect data will be set.
     */
    public void calculateRect(int position, Rect rect) {
        // The cell rect from the model is moved by the pane's screen position and its padding.
        // With the pane at (0,700), padding (10,5) and a cell of (100,0,180,80), the result is
        // (110,705,190,785).
        mModelManager.setupRect(mModelManager.getIndexFromPosition(position), rect);
        int[] location = new int[2];
        mPaneView.getLocationOnScreen(location);
        rect.offset(location[0], location[1]);
        rect.offset(mPaneView.getPaddingLeft(), mPaneView.getPaddingTop());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyChangedInfo(Info info) {
        if (mModelManager.contains(info)) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyChangedInfos() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Checks whether a folder is currently being created.
     *
     * @return true while a folder is being created.
     */
    public boolean isCreatingFolder() {
        return mCreatingFolder;
    }

    /**
     * Changes focusability and focus according to keyboard state.
     *
     * @return true if requestFocus()'ed paneView.
     */
    public boolean requestFocus() {
        return mPaneView != null ? mPaneView.requestFocus() : false;
    }

    /**
     * Sets if customize option should be enabled or disabled.
     * @param enabled If customize should be enabled or disabled.
     */
    public void setCustomizeEnabled(boolean enabled) {
        if (mPaneView != null) {
            mPaneView.setCustomizeEnabled(enabled);
        }
    }

    /**
     * Checks if customize option is enabled.
     * @return If customize is enabled.
     */
    public boolean isCustomizeEnabled() {
        return mPaneView != null && mPaneView.isCustomizeEnabled();
    }

    /**
     * Checks whether the sync operation has been completed.
     *
     * @return true if the sync operation has been completed.
     */
    public boolean isSyncCompleted() {
        return mLoadCompleted;
    }

    /**
     * Listens for Stage events.
     */
    public interface StageControllerListener {
        /**
         * Called when the info has been clicked.
         * @param info The info that was clicked on.
         * @param extra Any extra information about the view the info was clicked on.
         */
        void onInfoClicked(Info info, Object extra);

        /**
         * Called when the stage has been tapped.
         */
        void onClick();

        /**
         * Called when the stage has been long tapped.
         */
        void onLongPress();

        /**
         * Creates a new folder.
         * @param listener - Listener to notify when the operation has completed.
         * @param forceCancel True if the folder creation should be canceled.
         */
        void onCreateFolder(OnCreateFolderCompletedListener listener, boolean forceCancel);

        /**
         * Called when an info has been removed.
         * @param info Info
         */
        void onInfoRemoved(Info info);

        /**
         * Called when an item has been picked up from the stage.
         */
        void onItemPickedUp();

        /**
         * Called when the load has completed.
         */
        void onLoadCompleted();

        /**
         * Called when the stage customization is done. This is called
         * when no packages are pending and the model has been written
         * to storage.
         */
        void onCustomizationDone();

        /**
         * Listens for object creation completed event.
         */
        interface OnCreateFolderCompletedListener {
            /**
             * Called when the user confirmed the object creation.
             * @param name The name of the new object.
             */
            void onConfirmed(String name);

            /**
             * Called when the user canceled the object creation.
             */
            void onCanceled();
        }
    }
    private InfoGroupManager.InfoGroupListener mInfoGroupListener =
            new InfoGroupManager.InfoGroupListener() {

        @Override
        public void onIconChanged(UUID infoGroupUuid) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onGroupRemoved(UUID infoGroupUuid) {
        }

        @Override
        public void onSharabilityChanged(UUID infoGroupUuid) {
            // DO NOTHING;
        }

        @Override
        public void onLabelChanged(UUID infoGroupUuid) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            writeToStorage();
        }

        @Override
        public void onContentChanged(final UUID infoGroupUuid) {
            // Posted so the removal runs after the current event. It is skipped during a transfer,
            // so a folder that is only empty for the moment of the drag stays on the stage.
            mStageView.post(new Runnable() {
                public void run() {
                    if (!mTransferHandler.isInTransferMode()) {
                        removeEmptyFolder(infoGroupUuid);
                    }
                }

            });
        }
    };

    private PackageLoader.OnPackageUpdateListener mOnPackageUpdateListener =
            new PackageLoader.OnPackageUpdateListener() {
        @Override
        public void onPackagesAvailable(String[] packageNames) {
        }

        @Override
        public void onPackagesUnavailable(String[] packageNames) {
        }

        @Override
        public void onPackageChanged(String packageName) {
            // Items whose package has changed may be removed by the sync. The model is written
            // only when it actually changed, but the adapter is always refreshed so that icons and
            // labels are redrawn.
            boolean modelChanged = SyncHelper.syncPackageChanged(
                    mSyncable, mModelManager.getAllInfos(), mPackageLoader, packageName);

            if (modelChanged) {
                // The Stage model has changed (items added / removed), write to storage
                writeToStorage();
            }

            if (mAdapter != null) {
                // Notify the adapter that the changed data set may need to be redrawn
                // without altering model positions
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onPackageAdded(String packageName) {
        }

        @Override
        public void onPackageRemoved(String packageName) {
            boolean modelChanged = SyncHelper.syncPackageRemoved(
                    mSyncable, mModelManager.getAllInfos(), packageName);
            if (modelChanged) {
                writeToStorage();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onPendingPackagesEmpty() {
            mPendingPackages = false;
            checkCustomizationDone();
        }
    };

    private AdapterView.OnItemClickListener mItemClickListener =
            new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mListener != null) {
                // The adapter position is passed as the extra.
                mListener.onInfoClicked(mAdapter.getItem(position), position);
            }
        }
    };

    private AdapterView.OnItemLongClickListener mItemLongClickListener =
            new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // The original index is saved so onTransferCanceled() can put the item back where it
            // was. The item leaves the model at once. Its delete animation is skipped because the
            // view itself is being dragged.
            if (!mTransferHandler.isInTransferMode()) {
                mPickedUpItemPosition = mModelManager.getIndexFromPosition(position);
                mPickedUpInfo = mModelManager.remove(position);
                mRendererFactory.ignoreNextGetDeleteRenderer(1);
                mAdapter.notifyDataSetChanged();
                ImageView imageView = ((ImageView)view.findViewById(R.id.icon_image));
                if (imageView != null) {
                    Drawable d = imageView.getDrawable();
                    if (d instanceof MirrorBitmapDrawable) {
                        ((MirrorBitmapDrawable)d).setMirrorEnabled(false);
                    }
                }
                mTransferHandler.transferView(mTransferSource, view, mPaneView);
                if (mListener != null) {
                    mListener.onItemPickedUp();
                }
            }
            // The long click is always consumed, even when a transfer is already running and
            // nothing is picked up.
            return true;
        }
    };

    private TransferTarget mTransferTarget = new TransferTarget() {

        private boolean isInfoTypeAllowed(Info info) {
            return (info instanceof ActivityInfo || info instanceof ShortcutInfo
                    || info instanceof InfoGroup);
        }

        @Override
        public boolean hint(View view, int x, int y, Renderer transferRenderer) {
            boolean accepted = false;
            // Coordinates inside the left or top padding are rejected. Only activities, shortcuts
            // and folders can be hinted.
            if (x >= mPaneView.getPaddingLeft()
                    && y >= mPaneView.getPaddingTop()) {
                Info info = AdapterHelper.getInfoFromView(view);
                if (isInfoTypeAllowed(info)) {
                    int newPosition;
                    // The hint placeholder is added to the model only on the first hint() call of
                    // a drag. Later calls just move it.
                    if (!mHinting) {
                        newPosition = mModelManager.addHint(mHintInfo);
                        mRendererFactory.setNextAddRenderer(null, newPosition);
                    }
                    mHintLocation = mModelManager.getIndexFromCoordinate(x, y);
                    boolean indicate = mModelManager.setHint(info, mHintLocation);

                    if (indicate) {
                        restoreIntersectedItem();
                        int hintType = mModelManager.getHintType();
                        if (!mHinting && HintView.HINT_TYPE_FOLDER != hintType) {
                            mRendererFactory.setNextAddRenderer(null,
                                    mModelManager.getHintPosition());
                        }
                        switch (hintType) {
                            case HintView.HINT_TYPE_ACTION:
                                if (mAccessibilityHelper.isEnabled()) {
                                    Info folderInfo = mModelManager.getItemAtHint();
                                    mAccessibilityHelper.sendEvent(
                                            AccessibilityEvent.TYPE_VIEW_FOCUSED,
                                            ((InfoGroup)folderInfo).getLabel());
                                }
                                break;
                            case HintView.HINT_TYPE_FOLDER:
                                // The item under the hint is taken out of the model and kept,
                                // together with its index, so that restoreIntersectedItem() can
                                // put it back if the drop is cancelled or the hint moves on.
                                mIntersectedInfo = mModelManager.getItemAtHint();
                                mIntersectedPosition = mHintLocation;
                                mModelManager.remove(mIntersectedInfo);
                                mHintInfo.setNewUniqueID();
                                mRendererFactory.ignoreNextGetDeleteRenderer(2);

                                if (mAccessibilityHelper.isEnabled()) {
                                    mAccessibilityHelper.sendEvent(
                                            AccessibilityEvent.TYPE_VIEW_FOCUSED,
                                            mContext.getString(R.string
                                                    .home_accessibility_Drop_to_create_folder));
                                }
                                break;
                            default:
                                break;
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                    mHinting = true;
                    accepted = true;
                }
            }
            return accepted;
        }

        @Override
        public void drop(View transferView, Renderer transferRenderer, DropListener dropListener) {
            mHintView.setVisibility(View.GONE);
            boolean dropSuccess = true;
            int hintType = mModelManager.getHintType();
            if (!mHinting || hintType == HintView.HINT_TYPE_OCCUPIED) {
                dropSuccess = false;
            }
            // A dragged folder with no items is not placed anywhere. It is removed by UUID and the
            // drop is reported as successful.
            Info possibleInfoGroup = AdapterHelper.getInfoFromView(transferView);
            if (possibleInfoGroup instanceof InfoGroup) {
                InfoGroup infoGroup = (InfoGroup) possibleInfoGroup;
                if (mInfoGroupManager.getInfoCount(infoGroup) == 0) {
                    mModelManager.removeEmptyFolder(infoGroup.getUuid());
                    finishDropSuccessful(transferView, dropListener);
                    return;
                }
            }
            if (dropSuccess) {
                Info info = possibleInfoGroup;
                // Only items from outside the stage are copied (mPickedUpInfo is still null for
                // them). Activities are always copied. Folders are copied only when the transfer
                // handler asks for a copy. Shortcuts are used as they are.
                if (mPickedUpInfo == null && info != null) {
                    if (info instanceof ActivityInfo) {
                        info = new ActivityInfo((ActivityInfo)info);
                    } else if (info instanceof InfoGroup
                            && mTransferHandler.shouldCopyTransferItem()) {
                        info = mInfoGroupManager.createCopy((InfoGroup)info);
                    }
                    mPickedUpInfo = info;
                }

                switch (hintType) {
                    case HintView.HINT_TYPE_FOLDER:
                    case HintView.HINT_TYPE_ACTION:

                        // Folder creation finishes asynchronously. mIntersectedInfo and
                        // mPickedUpInfo must stay set until the listener confirms or cancels.
                        // mCreatingFolder reports true until then. Without a listener the drop
                        // fails and the intersected item is restored.
                        if (HintView.HINT_TYPE_FOLDER == hintType) {
                            if (mListener != null) {
                                mCreatingFolder = true;
                                mListener.onCreateFolder(
                                        new StageController.StageControllerListener
                                        .OnCreateFolderCompletedListener() {
                                            @Override
                                            public void onConfirmed(String name) {
                                                InfoGroup folder = new InfoGroup(name);
                                                mInfoGroupManager.addLast(folder, mIntersectedInfo);
                                                mInfoGroupManager.addLast(folder, mPickedUpInfo);
                                                mModelManager.addItemAtHint(folder);
                                                finishDropSuccessful(transferView, dropListener);
                                                mCreatingFolder = false;
                                            }

                                            @Override
                                            public void onCanceled() {
                                                finishDropFailure(dropListener);
                                                mCreatingFolder = false;
                                            }
                                        }, false);
                                // The drop is finished by the folder creation listener
                                return;
                            } else {
                                dropSuccess = false;
                            }
                        } else {
                            mDroppedAtInfo = mModelManager.getItemAtHint();
                            // With this hint type the item at the hint is expected to be a folder.
                            // The new unique ID together with the skipped delete renderer lets the
                            // folder bounce instead of animating out and in.
                            InfoGroup folder = (InfoGroup) mDroppedAtInfo;
                            mInfoGroupManager.addLast(folder, mPickedUpInfo);
                            folder.setNewUniqueID();
                            mRendererFactory.ignoreNextGetDeleteRenderer(1);
                            mRendererFactory.setNextAddRenderer(new BounceRenderer(),
                                    mModelManager.positionOf(mDroppedAtInfo));
                            mAdapter.notifyDataSetChanged();
                        }
                        break;
                    default:
                        mModelManager.addItemAtHint(mPickedUpInfo);
                        if (transferRenderer != null) {
                            // The renderer runs in screen coordinates and is moved into the pane's
                            // coordinates so that the animation continues from the drop point.
                            // With the pane's visible rect at (0,700), a renderer at (300,750)
                            // ends up at (300,50).
                            final Rect rect = RectPool.obtainRect();
                            mPaneView.getGlobalVisibleRect(rect);
                            transferRenderer.offset(-rect.left, -rect.top,
                                    SystemClock.uptimeMillis());
                            RectPool.recycleRect(rect);
                            mRendererFactory.setNextAddRenderer(transferRenderer,
                                    mModelManager.positionOf(mPickedUpInfo));
                            mAdapter.notifyDataSetChanged();
                        }
                        break;
                }
            }
            if (dropSuccess) {
                finishDropSuccessful(transferView, dropListener);
            } else {
                finishDropFailure(dropListener);
            }
        }

        private void finishDropSuccessful(View transferView, DropListener dropListener) {
            // The hint type has to be read before removeHint() below discards it.
            if (HintView.HINT_TYPE_FOLDER == mModelManager.getHintType()) {
                mRendererFactory.ignoreNextGetDeleteRenderer(1);
            }
            mModelManager.removeHint();
            writeToStorage();
            mAdapter.notifyDataSetChanged();
            // The wallpaper is told about the drop at the centre of the dragged view. For a view
            // spanning 100..180 by 600..680, that is (140,640).
            WallpaperManager.getInstance(mContext).sendWallpaperCommand(
                    mPaneView.getWindowToken(),
                    WallpaperManager.COMMAND_DROP,
                    (transferView.getLeft() + transferView.getRight()) / 2,
                    (transferView.getTop() + transferView.getBottom()) / 2,
                    0, null);
            // Clears the transfer state so that the next drag starts with no picked-up,
            // intersected or hinted item.
            dropListener.dropFinished(DropListener.DROP_ACCEPTED_SOURCE);
            mPickedUpInfo = null;
            mIntersectedInfo = null;
            mHinting = false;
        }

        private void finishDropFailure(DropListener dropListener) {
            if (mHinting) {
                mModelManager.removeHint();
                mRendererFactory.ignoreNextGetDeleteRenderer(1);
                mAdapter.notifyDataSetChanged();
            }
            // Restores the item taken out for a folder hint before reporting the failure.
            restoreIntersectedItem();
            dropListener.dropFinished(DropListener.DROP_CANCELED);
            mPickedUpInfo = null;
            mHinting = false;
        }

        @Override
        public void cancelHint(Renderer renderer) {
            if (mHinting) {
                mModelManager.removeHint();
                mRendererFactory.ignoreNextGetDeleteRenderer(1);
                mAdapter.notifyDataSetChanged();
            }

            restoreIntersectedItem();
            mHintView.setVisibility(View.GONE);
            mHinting = false;
        }
    };

    private TransferSource mTransferSource = new TransferSource() {

        @Override
        public Renderer onTransferCanceled(View transferView, Renderer clonedRenderer) {
            // The item is put back at its original index through the hint mechanism. A hint is
            // added only when none exists yet, and it is removed again right after the insert.
            if (!mModelManager.isHinting()) {
                mModelManager.addHint(mHintInfo);
            }
            mModelManager.setHint(mPickedUpInfo, mPickedUpItemPosition);
            mModelManager.addItemAtHint(mPickedUpInfo);

            mModelManager.removeHint();

            mRendererFactory.ignoreNextGetDeleteRenderer(1);
            if (clonedRenderer != null) {
                // The cloned renderer is reset and moved from screen to pane coordinates, so that
                // the returning item animates into its slot.
                clonedRenderer.sendCommand("reset_closest_vertex", 0, 0, null);
                final Rect rect = RectPool.obtainRect();
                mPaneView.getGlobalVisibleRect(rect);
                clonedRenderer.offset(-rect.left, -rect.top, SystemClock.uptimeMillis());
                RectPool.recycleRect(rect);
                mRendererFactory.setNextAddRenderer(clonedRenderer,
                        mModelManager.positionOf(mPickedUpInfo));
            }
            mPickedUpInfo = null;
            mAdapter.notifyDataSetChanged();

            mHinting = false;
            return null;
        }

        @Override
        public void onTransferCompleted() {
            mPickedUpInfo = null;
            writeToStorage();
        }

        @Override
        public boolean requestCopy() {
            return false;
        }

    };

    /**
     * When hint to create a folder and drop to cancel, item is ejected. Must be able to restore.
     */
    public void restoreIntersectedItem() {
        // The field is cleared only when re-adding succeeds. If the add fails, the item stays
        // pending and the next call tries again.
        if (mIntersectedInfo != null && mModelManager.addItem(mIntersectedInfo,
                mIntersectedPosition)) {
            mRendererFactory.setNextAddRenderer(null, mIntersectedPosition);
            mAdapter.notifyDataSetChanged();
            mIntersectedInfo = null;
        }
    }

    /**
     * Removes any empty folders from the Stage.
     */
    public void removeEmptyFolders() {
        if (mModelManager.removeEmptyFolders()) {
            mAdapter.notifyDataSetChanged();
            writeToStorage();
        }
    }

    /**
     * Removes an empty folder from the Stage.
     *
     * @param folderUUID The UUID of the folder.
     */
    private void removeEmptyFolder(UUID folderUUID) {
        if (mModelManager.removeEmptyFolder(folderUUID)) {
            mAdapter.notifyDataSetChanged();
            writeToStorage();
        }
    }
}
