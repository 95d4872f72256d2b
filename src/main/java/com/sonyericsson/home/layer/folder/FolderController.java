/*
 * Runs the folder overlay of the home screen, which opens a group of apps, shows its items in a
 * scrolling pane and handles taps, drags, renames and accessibility hovers. The constructor builds
 * a shared model manager, locator and renderer factory, creates FolderFlow with them, and leaves
 * view lookup, adapter creation and listener wiring to a callback that runs once the
 * InfoGroupManager has finished loading. FolderFlow holds the folder state and logic and reaches
 * the views only through mPresenter, while input from clicks, item clicks, long clicks, drags and
 * hovers reaches FolderFlow through the listener fields. The current FolderMode decides which
 * items are enabled, which badge they carry, whether long-click is attached and which FolderFlow
 * item-click method runs. Presenter methods and setMode use the views without null checks, so they
 * rely on the load callback having run first.
 */
package com.sonyericsson.home.layer.folder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.TextView;

import com.sonyericsson.animation.Renderer;
import com.sonyericsson.home.R;
import com.sonyericsson.home.bidi.Utils;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.layer.Controller;
import com.sonyericsson.home.layer.InfoGroupManager;
import com.sonyericsson.home.layer.LayerRendererFactory;
import com.sonyericsson.home.layer.apptray.AppTrayModelManager;
import com.sonyericsson.home.resourceload.PackageLoader;
import com.sonyericsson.home.resourceload.ResourceLoader;
import com.sonyericsson.home.transfer.TransferHandler;
import com.sonyericsson.home.transfer.TransferSource;
import com.sonyericsson.home.transfer.TransferTarget;
import com.sonyericsson.home.transfer.TransferView;
import com.sonyericsson.paneview.PaneView;
import com.sonyericsson.paneview.RendererFactory;
import com.sonyericsson.util.AccessibilityHelper;
import com.sonyericsson.util.RectPool;
import com.sonyericsson.util.SpringDynamics;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * Folder Controller for controlling folder
 *
 */
public class FolderController implements Controller, View.OnHoverListener {

    /**
     * Scroll step passed to PaneView.scroll on each tick of mScrollRunnable (negated for upward
     * scrolling), and also the step used by applyWiggleAnimationOnItem while it searches for a
     * view.
     */
    private static final float SCROLL_VELOCITY = 0.02f;

    /**
     * Set once a hover outside the folder has been consumed, so the rest of that hover sequence is
     * not handled again; only an ACTION_HOVER_ENTER clears it.
     */
    private boolean mIgnoreHoverEvent = false;
    /**
     * Starts as NORMAL, and setMode acts only on a change, so the NORMAL long-click setup relies
     * on setupPaneView attaching the listener at load time.
     */
    private FolderMode mFolderMode = FolderMode.NORMAL;

    /**
     * Folder modes.
     *
     */
    public enum FolderMode {
        /**
         * NORMAL opens items; UNINSTALL shows the delete view and enables only uninstallable
         * activities; SHARE enables only sharable activities. The last two drop long-click and add
         * a badge.
         */
        NORMAL,
        SHARE,
        UNINSTALL
    }
    /**
     * Created once in the constructor and never replaced; every public method of this class that
     * acts on the folder forwards to it.
     */
    private final FolderFlow mFolderFlow;
    private final Context mContext;
    private final FolderLayout mFolderLayout;
    /**
     * Together with mPaneView, mDeleteView, mTitleDividerView and mFolderAdapter, this stays null
     * until the load-completed callback assigns it.
     */
    private TextView mTitleView;
    private PaneView mPaneView;
    /**
     * Signed per-tick amount for mScrollRunnable; the runnable keeps reposting itself only while
     * this is non-zero.
     */
    private float mScroll;

    private final InfoGroupManager mInfoGroupManager;
    private ResourceLoader mResourceLoader;
    private TransferHandler mTransferHandler;
    private AccessibilityHelper mAccessibilityHelper;
    private final PackageLoader mPackageLoader;
    private TextView mDeleteView;
    private View mTitleDividerView;
    private FolderAdapter mFolderAdapter;
    private Animation mWiggleAnimation;

    /**
     * Constructor.
     * @param parent The context.
     * @param layout The folder layout for the folders.
     * @param transferHandler The transfer handler.
     * @param adapterHelper The adapter helper.
     * @param infoGroupManager The info group manager.
     * @param resourceLoader The resource loader.
     * @param accessibilityHelper The accessibility helper for tts
     * @param packageLoader The package loader.
     */
    public FolderController(final Context parent, final View layout, TransferHandler transferHandler,
            final AdapterHelper adapterHelper, InfoGroupManager infoGroupManager,
            ResourceLoader resourceLoader, AccessibilityHelper accessibilityHelper,
            PackageLoader packageLoader) {
        mContext = parent;
        // The folder layout is looked up at once, unlike the child views, which are looked up only
        // after loading completes.
        mFolderLayout = (FolderLayout)layout.findViewById(R.id.folder_layer);
        mTransferHandler = transferHandler;
        mInfoGroupManager = infoGroupManager;
        mResourceLoader = resourceLoader;
        mAccessibilityHelper = accessibilityHelper;
        mPackageLoader = packageLoader;

        // The same model manager and locator are given to FolderFlow now and to the adapter later,
        // so both work from one model and one grid.
        FolderModelManager folderModelManager = new FolderModelManager();
        FolderLocator locator = createFolderLocator(folderModelManager);
        LayerRendererFactory rendererFactory = new LayerRendererFactory();

        // mPresenter is already set here, because Java runs field initializers before the
        // constructor body.
        mFolderFlow = new FolderFlow(mPresenter, folderModelManager, locator, mInfoGroupManager,
                rendererFactory);

        // Everything that needs the child views or the adapter waits for info groups to load;
        // until then presenter calls that guard on mFolderAdapter do nothing.
        mInfoGroupManager.registerOnLoadCompletedCallback(new Runnable() {
            @Override
            public void run() {
                mTitleView = (TextView)mFolderLayout.findViewById(R.id.folder_title);
                mPaneView = (PaneView)mFolderLayout.findViewById(R.id.content);
                mPaneView.setVerticalScrollEnabled(true);
                mDeleteView = (TextView)mFolderLayout.findViewById(R.id.folder_delete);
                mTitleDividerView = mFolderLayout.findViewById(R.id.folder_vert_divider);
                mFolderAdapter = new FolderAdapter(adapterHelper, mInfoGroupManager,
                        folderModelManager, locator);
                // The checker reads mFolderMode on each call, so after a mode change a data-set
                // notification is enough to re-evaluate every item.
                mFolderAdapter.setEnabledChecker(new FolderAdapter.AdaptorEnabledChecker() {
                    @Override
                    public boolean isEnabled(int position) {
                        // Items that are not ActivityInfo stay enabled in every mode. For example,
                        // in UNINSTALL a non-activity item returns true, while an ActivityInfo
                        // returns AppTrayModelManager.isUninstallable for it.
                        switch (mFolderMode) {
                            case UNINSTALL:
                                Info info = mFolderAdapter.getItem(position);
                                boolean isUnInstalable = true;
                                if (info instanceof ActivityInfo) {
                                    ActivityInfo activityInfo = (ActivityInfo) info;
                                    isUnInstalable = AppTrayModelManager.isUninstallable(
                                            mPackageLoader, activityInfo);

                                }
                                return isUnInstalable;
                            case SHARE:
                                Info infoShare = mFolderAdapter.getItem(position);
                                boolean isSharable = true;
                                if (infoShare instanceof ActivityInfo) {
                                    isSharable = ((ActivityInfo) infoShare).isSharable();
                                }

                                return isSharable;
                            default:
                                return true;
                        }
                    }

                    @Override
                    public Bitmap getEnabledBadgeIcon(int position) {
                        Info info = null;
                        switch (mFolderMode) {
                            case UNINSTALL:
                                info = mFolderAdapter.getItem(position);
                                if (info instanceof ActivityInfo
                                        && AppTrayModelManager
                                                .isUninstallable(mPackageLoader,
                                                        (ActivityInfo) info)) {
                                    return getBitmap(R.drawable.delete_badge);
                                }
                                break;
                            case SHARE:
                                info = mFolderAdapter.getItem(position);
                                if (info instanceof ActivityInfo
                                        && ((ActivityInfo) info).isSharable()) {
                                    return getBitmap(R.drawable.share_badge);
                                }
                                break;
                            default:
                                return null;
                        }
                        return null;
                    }

                    /**
                     * Get the bitmap for the enabled badge.
                     * @param id The id of the enabled badge icon.
                     * @return Returns the decoded bitmap.
                     */
                    private Bitmap getBitmap(int id) {
                        // Decodes a new Bitmap from the resources on every call, with nothing
                        // cached here.
                        return BitmapFactory.decodeResource(mContext.getResources(), id);
                    }
                });

                mFolderFlow.setScrollMargin(mContext.getResources().getDimensionPixelOffset(
                        R.dimen.folder_scroll_margin));

                // The layout and the locator share the grid, and grid changes are routed back into
                // FolderFlow through mOnGridChangedListener.
                mFolderLayout.setLocator(locator);
                locator.setOnGridChangedListener(mOnGridChangedListener);

                // Must follow the findViewById calls above, because setupPaneView configures
                // mPaneView.
                setupPaneView(rendererFactory);

                mInfoGroupManager.registerInfoGroupListener(mInfoGroupListener);

                // Outside the pane to close
                mFolderLayout.setOnClickListener(mOnClickListener);

                // The layout, title and delete view share one listener, which tells them apart by
                // object identity.
                mTitleView.setOnClickListener(mOnClickListener);
                mDeleteView.setOnClickListener(mOnClickListener);
            }
        });
    }

    /**
     * FolderFlow's only way to reach the views, adapter, transfer handler and accessibility
     * helper.
     */
    private FolderFlow.Presenter mPresenter = new FolderFlow.Presenter() {
        @Override
        public Info getItem(int position) {
            return mFolderAdapter.getItem(position);
        }

        @Override
        public void notifyDataSetChanged() {
            // The no-argument form always asks for the animated refresh.
            notifyDataSetChanged(true);
        }

        @Override
        public void notifyDataSetChanged(boolean animate) {
            // The null check covers calls made before the load callback has created the adapter.
            // An animated refresh notifies the adapter, and a plain one re-sets the adapter on the
            // pane to rebind every item. Either way, an adapter left with zero items, such as
            // after the last app is dragged out, closes the folder with animation.
            if (mFolderAdapter != null) {
                if (animate) {
                    // Animation with the adapter.
                    mFolderAdapter.notifyDataSetChanged();
                } else {
                    mPaneView.setAdapter(mFolderAdapter);
                }
                // If the folder is empty, close it.
                if (mFolderAdapter.getCount() == 0) {
                    closeFolder(true);
                }
            }
        }

        @Override
        public void setOpenFolderIcon(InfoGroup group) {
            // Takes the group's cached icon from the resource loader, or the default folder
            // drawable if none is cached. Either one is cast to BitmapDrawable and its bitmap is
            // wrapped in a new drawable for the open-folder icon.
            BitmapDrawable dr;
            ResourceLoader.InfoResources icon = mResourceLoader.getCacheValue(group);
            if (icon != null) {
                dr = new BitmapDrawable(mContext.getResources(),
                        ((BitmapDrawable)icon.icon).getBitmap());
            } else {
                dr = new BitmapDrawable(mContext.getResources(),
                        ((BitmapDrawable)mResourceLoader.getDefaultFolderDrawable()).getBitmap());
            }
            mFolderLayout.setOpenFolderDrawable(dr);

        }

        @Override
        public void setTitle(String title) {
            mTitleView.setText(title);
        }

        @Override
        public void transferView(View v) {
            // Passes mTransferSource as the source, so a cancel, completion or copy request for
            // this drag comes back to FolderFlow through it.
            mTransferHandler.transferView(mTransferSource, v, mPaneView);
        }

        @Override
        public void setScroll(int direction) {
            // Up and down set a signed speed of 0.02 and post the self-reposting runnable; stopped
            // removes the pending runnable and leaves mScroll unchanged.
            switch (direction) {
                case SCROLL_STOPPED:
                    mPaneView.removeCallbacks(mScrollRunnable);
                    break;
                case SCROLL_UP:
                    mScroll = -SCROLL_VELOCITY;
                    mPaneView.post(mScrollRunnable);
                    break;
                case SCROLL_DOWN:
                    mScroll = SCROLL_VELOCITY;
                    mPaneView.post(mScrollRunnable);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void hide(boolean animate) {
            // Hides the layout first, then sends a window-state announcement, only when
            // accessibility is enabled.
            mFolderLayout.hide(animate);
            if (mAccessibilityHelper.isEnabled()) {
                String message = mContext
                        .getString(R.string.home_accessibility_folder_closed);
                mAccessibilityHelper.sendEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
                        message);
            }
        }

        @Override
        public void show(final Rect rect, final int count, boolean animate) {
            // Re-setting the adapter and scrolling to 0 before the layout is shown makes each open
            // start at the top with freshly bound items.
            mPaneView.setAdapter(mFolderAdapter);
            mPaneView.setScrollPosition(0);

            mFolderLayout.show(rect, count, animate);
            if (mAccessibilityHelper.isEnabled()) {
                String message = mContext
                        .getString(R.string.home_accessibility_folder_opened);
                mAccessibilityHelper.sendEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
                        message);
            }

        }

        // This and the following rect and size getters give FolderFlow the pane and layout
        // geometry it needs for its drag and scroll calculations.
        @Override
        public int getScrollViewHeight() {
            return mPaneView.getHeight();
        }

        @Override
        public int getScrollOffset() {
            return mPaneView.getScrollOffset();
        }

        @Override
        public void getContentGlobalVisibleRect(Rect rect) {
            mPaneView.getGlobalVisibleRect(rect);
        }

        @Override
        public void getFolderGlobalVisibleRect(Rect rect) {
            mFolderLayout.getGlobalVisibleRect(rect);
        }

        @Override
        public int getOpenFolderIconWidth() {
            return mFolderLayout.getOpenFolderDrawableWidth();
        }

        @Override
        public int getOpenFolderIconHeight() {
            return mFolderLayout.getOpenFolderDrawableHeight();
        }

        @Override
        public void setLockScrollbarRange(boolean lock) {
            // Forwarded as PaneView.keepMaxScroll, locking or releasing the scroll range.
            mPaneView.keepMaxScroll(lock);
        }

        @Override
        public boolean requestFocus() {
            // Tries the pane first and falls back to the folder layout when the pane does not take
            // focus.
            boolean focused = mPaneView.requestFocus();
            if (!focused) {
                focused = mFolderLayout.requestFocus();
            }
            return focused;
        }

        @Override
        public void setPaddingTop(int paddingTop) {
            // Sets only the top padding; left, right and bottom are reset to 0.
            mFolderLayout.setPadding(0, paddingTop, 0, 0);
        }
    };
    /**
     * Answers the transfer handler for drags that start in this folder; cancel returns the given
     * renderer unchanged after FolderFlow handles it.
     */
    private TransferSource mTransferSource = new TransferSource() {
        @Override
        public Renderer onTransferCanceled(View view, Renderer renderer) {
            mFolderFlow.onTransferCanceled(view, renderer);
            return renderer;
        }

        @Override
        public void onTransferCompleted() {
            mFolderFlow.onTransferCompleted();
        }

        @Override
        public boolean requestCopy() {
            return mFolderFlow.copyOnTransfer();
        }
    };

    /**
     * Registered on the pane in setupPaneView so that items dragged over or dropped on the folder
     * reach FolderFlow.
     */
    private TransferTarget mTransferTarget = new TransferTarget() {
        @Override
        public void cancelHint(Renderer renderer) {
            mFolderFlow.cancelHint();
        }

        @Override
        public void drop(View view, Renderer renderer, TransferTarget.DropListener listener) {
            mFolderFlow.drop(AdapterHelper.getInfoFromView(view), renderer, listener);
        }

        @Override
        public boolean hint(View view, int x, int y, Renderer renderer) {
            // The pooled rect receives the dragged view's hit rect and is returned to the pool
            // before the method returns, so it must not be kept past that point.
            Rect rect = RectPool.obtainRect();
            view.getHitRect(rect);
            // FolderFlow receives the dragged view's hit rect together with the pointer y, and the
            // method reports whether FolderFlow handled it.
            boolean handled = mFolderFlow.hint(rect, y);
            RectPool.recycleRect(rect);
            return handled;
        }
    };

    private FolderLocator.OnGridChangedListener mOnGridChangedListener =
            new FolderLocator.OnGridChangedListener() {
        @Override
        public void onGridChanged() {
            mFolderFlow.onGridChanged();
        }
    };

    /**
     * Icon and label changes refresh appearance whatever the uuid; content changes and removals
     * act only on the folder that is currently shown; sharability changes are ignored.
     */
    private InfoGroupManager.InfoGroupListener mInfoGroupListener =
            new InfoGroupManager.InfoGroupListener() {
        @Override
        public void onIconChanged(UUID uuid) {
            mFolderFlow.onAppearanceChanged();
        }

        @Override
        public void onLabelChanged(UUID uuid) {
            mFolderFlow.onAppearanceChanged();
        }

        @Override
        public void onContentChanged(UUID uuid) {
            // isOpen is checked first, so getFolder is dereferenced only while a folder is open.
            if (mFolderFlow.isOpen() && mFolderFlow.getFolder().getUuid().equals(uuid)) {
                // FIXME: The name is confusing. It's really about if an item of the folder has been
                // updated, e.g. the label in a ActivityInfo has changed.
                mFolderFlow.onContentChanged();
            }
        }

        @Override
        public void onGroupRemoved(UUID uuid) {
            InfoGroup folder = mFolderFlow.getFolder();
            // Unlike onContentChanged, this checks the folder for null instead of checking isOpen.
            if (folder != null && uuid.equals(folder.getUuid())) {
                mFolderFlow.onFolderRemoved();
            }
        }

        @Override
        public void onSharabilityChanged(UUID uuid) {
            // Do nothing
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tap on the layout itself, outside the pane, fades the folder out; a tap on the
            // title starts FolderFlow's title handling with false, and a tap on the delete view
            // goes to onClickDelete.
            if (v == mFolderLayout) {
                mFolderFlow.onClickFade();
            } else if (v == mTitleView) {
                mFolderFlow.onClickTitle(false);
            } else if (v == mDeleteView) {
                mFolderFlow.onClickDelete();
            }
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener =
            new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped view's on-screen rect goes to the FolderFlow method for the current mode
            // and is recycled afterwards; any other mode does nothing.
            Rect rect = RectPool.obtainRect();
            view.getGlobalVisibleRect(rect);
            switch (mFolderMode) {
                case NORMAL:
                    mFolderFlow.onItemClick(rect, position);
                    break;
                case UNINSTALL:
                    mFolderFlow.onItemClickInEditMode(rect, position);
                    break;
                case SHARE:
                    mFolderFlow.onItemClickInShareMode(rect, position);
                    break;
                default:
                    break;
            }
            RectPool.recycleRect(rect);
        }
    };

    private AdapterView.OnItemLongClickListener mOnItemLongClickListener =
            new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Reached only in NORMAL mode, because setMode detaches this listener for UNINSTALL
            // and SHARE.
            return mFolderFlow.onItemLongClick(view, position);
        }
    };

    private Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // While mScroll is non-zero, scrolls one step and reposts itself, giving continuous
            // scrolling until setScroll removes the callback.
            if (mScroll != 0) {
                mPaneView.scroll(mScroll);
                mPaneView.post(this);
            }
        }
    };

    /**
     * Open a folder.
     * @param folder The folder.
     * @param rect The rect to grow from.
     * @param animate True to animate the folder open.
     */
    public void openFolder(InfoGroup folder, Rect rect, boolean animate) {
        // The explicit showDelete covers the case where the mode is already NORMAL, in which
        // setMode changes nothing; the mode is reset before the open so that show binds the
        // adapter in normal mode.
        showDelete(false);
        setMode(FolderMode.NORMAL);
        mFolderFlow.openFolder(folder, rect, animate);
    }

    /**
     * Open a folder for edit.
     * @param folder The folder.
     * @param rect The rect, to grow from.
     * @param animate True to animate the folder open.
     */
    public void openFolderInEditMode(InfoGroup folder, Rect rect, boolean animate) {
        // Setting the mode first means show binds the adapter with uninstall enabling and badges,
        // with the delete view visible and long-click removed.
        setMode(FolderMode.UNINSTALL);
        mFolderFlow.openFolder(folder, rect, animate);
    }

    /**
     * Open a folder in share mode.
     * @param folder The folder.
     * @param rect The rect, to grow from.
     * @param animate True to animate the folder open.
     */
    public void openFolderInShareMode(InfoGroup folder, Rect rect, boolean animate) {
        setMode(FolderMode.SHARE);
        mFolderFlow.openFolder(folder, rect, animate);
    }

    /**
     * Set the current folder mode.
     * @param mode The current mode of the folder.
     */
    public void setMode(FolderMode mode) {
        // Acts only on a real change. For example, switching an open folder from NORMAL to
        // UNINSTALL shows the delete view, removes long-click, then runs an animated refresh so
        // that uninstallable apps gain the delete badge and others become disabled.
        if (mode != mFolderMode) {
            mFolderMode = mode;
            switch (mode) {
                case NORMAL:
                    showDelete(false);
                    mPaneView.setOnItemLongClickListener(mOnItemLongClickListener);
                    break;
                case UNINSTALL:
                    showDelete(true);
                    mPaneView.setOnItemLongClickListener(null);
                    break;
                case SHARE:
                    showDelete(false);
                    mPaneView.setOnItemLongClickListener(null);
                    break;
                default:
                    break;
            }
            if (isOpen()) {
                mPresenter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Show or hide the delete view
     * @param show True to show the view.
     */
    public void showDelete(boolean show) {
        // Each view is checked for null, so before the load callback this does nothing.
        if (mDeleteView != null) {
            mDeleteView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (mTitleDividerView != null) {
            mTitleDividerView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the folder listener.
     * @param listener The folder listener.
     */
    public void setFolderListener(FolderListener listener) {
        mFolderFlow.setFolderListener(listener);
    }

    /**
     * Close the Folder.
     * @param animate If the folder should closing should be animated or not.
     */
    public void closeFolder(boolean animate) {
        mFolderFlow.closeFolder(animate);
    }

    /**
     * @return true if open, false otherwise.
     */
    public boolean isOpen() {
        return mFolderFlow.isOpen();
    }

    /**
     * @return Returns the current folder if available.
     */
    public InfoGroup getCurrentFolder() {
        return mFolderFlow.getFolder();
    }

    /**
     * Gets the current folder mode.
     * @return Returns the current mode of folder.
     */
    public FolderMode getFolderMode() {
        return mFolderMode;
    }

    /**
     * Unregisters both this controller's group listener and the adapter. The null checks allow
     * destruction before loading completes.
     */
    public void onDestroy() {
        mInfoGroupManager.unregisterInfoGroupListener(mInfoGroupListener);
        if (mFolderAdapter != null) {
            mInfoGroupManager.unregisterInfoGroupListener(mFolderAdapter);
        }
        mFolderLayout.setOnClickListener(null);
        if (mTitleView != null) {
            mTitleView.setOnClickListener(null);
        }
        if (mDeleteView != null) {
            mDeleteView.setOnClickListener(null);
        }
        if (mPaneView != null) {
            mPaneView.setOnItemClickListener(null);
            mPaneView.setOnItemLongClickListener(null);
        }
    }

    public void onPause() {
    }

    /**
     * Forwarded to FolderFlow, the same object that mTransferSource.requestCopy asks whether a
     * drag should copy.
     */
    public void setCopyEnabled(boolean enabled) {
        mFolderFlow.setCopyTransferEnabled(enabled);
    }

    /**
     * Cell sizes come from resources in pixels, and the locator is told whether the locale uses a
     * right-to-left alphabet.
     */
    private FolderLocator createFolderLocator(FolderModelManager modelManager) {
        Resources res = mContext.getResources();
        int cellWidth = res.getDimensionPixelSize(R.dimen.folder_cell_width);
        int cellHeight = res.getDimensionPixelSize(R.dimen.folder_cell_height);
        boolean rightToLeft = Utils.isRtlAlphabet(mContext);
        return new FolderLocator(modelManager, cellWidth, cellHeight, rightToLeft);
    }

    /**
     * Spring stiffness and damping are read as raw floats from resources without resolving
     * references, friction is fixed at 2, and the transfer target tag holds only a WeakReference
     * to mTransferTarget.
     */
    private void setupPaneView(RendererFactory rendererFactory) {
        Resources res = mContext.getResources();
        TypedValue tension = new TypedValue();
        TypedValue frictionTension = new TypedValue();
        res.getValue(R.raw.scroll_dynamics_stiffness, tension, false);
        res.getValue(R.raw.scroll_dynamics_damping, frictionTension, false);
        SpringDynamics dynamics = new SpringDynamics();
        dynamics.setSpring(tension.getFloat(), frictionTension.getFloat());
        dynamics.setFriction(2f);
        mPaneView.setScrollDynamics(dynamics);
        mPaneView.setRendererFactory(rendererFactory);

        mPaneView.setOnItemClickListener(mOnItemClickListener);
        mPaneView.setOnItemLongClickListener(mOnItemLongClickListener);
        mPaneView.setSelectedItemDrawable(res
                .getDrawable(R.drawable.homescreen_menu_item_pressed));
        mPaneView.setFocusedItemDrawable(
                res.getDrawable(R.drawable.focus_highlight));
        mPaneView.setTag(TransferView.TRANSFER_TARGET_TAG, new WeakReference<TransferTarget>(
                mTransferTarget));
    }

    /**
     * Goes through the presenter so that the same pane-then-layout fallback applies.
     */
    public boolean requestFocus() {
        return mPresenter.requestFocus();
    }

    @Override
    public void notifyChangedInfo(Info info) {
        // Reacts only when a folder is open and holds this info; notifyChangedInfos below reacts
        // to any change while a folder is open.
        if (mFolderFlow.isOpen() && mFolderFlow.contains(info)) {
            // FIXME: The name is confusing. It's really about if an item of the folder has been
            // updated, e.g. the label in a ActivityInfo has changed.
            mFolderFlow.onContentChanged();
        }
    }

    @Override
    public void notifyChangedInfos() {
        if (mFolderFlow.isOpen()) {
            mFolderFlow.onContentChanged();
        }
    }

    /**
     * @return Returns true if in being renamed, otherwise false.
     */
    public boolean isRenamingFolder() {
        return mFolderFlow.isRenamingFolder();
    }

    /**
     * @param renaming True if the folder is being renamed.
     */
    public void setRenamingFolder(boolean renaming) {
        mFolderFlow.setRenamingFolder(renaming);
    }

    /**
     * This is a helper method to allow the rename to be activated from other places than the click
     * title in the folder.
     */
    public void clickTitleToRename() {
        // Acts only when FolderFlow is already in renaming state, and passes true, whereas a title
        // tap passes false.
        if (mFolderFlow.isRenamingFolder()) {
            mFolderFlow.onClickTitle(true);
        }
    }

    /**
     * Applies a wiggle animation on the item.
     * @param info Apply the wiggle animation on.
     */
    public void applyWiggleAnimationOnItem(final Info info) {
        // The lookup is deferred until the layout's animation finishes. If the view is then found,
        // the pane scrolls to it and starts the jump animation, which is loaded once and reused;
        // if it is never found, nothing animates.
        mFolderLayout.setOnAnimationFinishedCallback(new Runnable() {
            @Override
            public void run() {
                View view = mPaneView.getView(info.getUniqueId());
                // The item may not be bound yet, so the pane advances one step at a time until the
                // view appears or the pane reports it is at its end, which ends the loop.
                while (view == null && !mPaneView.isScrolledToEnd()) {
                    mPaneView.scroll(SCROLL_VELOCITY);
                    view = mPaneView.getView(info.getUniqueId());
                }
                if (view != null) {
                    mPaneView.scrollToView(view);
                    if (mWiggleAnimation == null) {
                        mWiggleAnimation = AnimationUtils.loadAnimation(mContext, R.anim.jump);
                    }
                    view.startAnimation(mWiggleAnimation);
                }
            }
        });
    }

    @Override
    public boolean onHover(View view, MotionEvent event) {

        boolean result = false;
        // Hover events are examined only while accessibility is enabled; otherwise the method
        // returns false.
        if (mAccessibilityHelper.isEnabled()) {

            if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
                // We reset the ignore boolean when the hover
                // event is entering (we can get it on hover exit also which
                // triggers the touch events on this view that this boolean
                // must be turned on in order to prohibit the same event to be
                // utilized to close the folder as we are doing in another part
                // of this method.
                mIgnoreHoverEvent = false;
            }

            if (!mIgnoreHoverEvent) {
                // A hover point outside the folder view's hit rect, while the layout is visible,
                // is consumed after the tap-to-close announcement is sent. Hovers inside the
                // folder, or with no folder view, fall through and return false.
                if (mFolderLayout.getVisibility() == View.VISIBLE) {
                    View folderView = mFolderLayout.getFolderView();
                    if (folderView != null) {
                        // A new Rect is allocated per hover event here, unlike the pooled rects
                        // used for drags and item clicks.
                        Rect folderRect = new Rect();
                        folderView.getHitRect(folderRect);
                        boolean isHoverEventOnFolder = folderRect
                                .contains((int) event.getX(), (int) event.getY());
                        if (!isHoverEventOnFolder) {
                            // If the hovering is not inside the folder, but
                            // into
                            // the grid we have to eat this event.
                            String message = mContext
                                    .getString(R.string.home_accessibility_folder_tapped_to_be_closed);
                            mAccessibilityHelper.sendEvent(
                                    AccessibilityEvent.TYPE_VIEW_FOCUSED,
                                    message);
                            mIgnoreHoverEvent = true;
                            return true;
                        }
                    }
                }
            }

        }

        return result;

    }

    /**
     * Forwarded to FolderFlow rather than applied here; the layout is padded only through the
     * presenter's setPaddingTop.
     */
    public void setPaddingTop(int top) {
        mFolderFlow.setPaddingTop(top);
    }
}
