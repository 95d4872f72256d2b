/*
 * Base controller for one picker menu: it is itself the CuiMenu and the item click listener of the
 * view it shows. open() builds grid, model manager and adapter through subclass hooks and
 * subscribes the adapter to the model; show() borrows a pooled view from the CuiController, wires
 * its adapter view and fades it in. hide() saves the scroll state and returns the view at once, or
 * after a fade-out ends. close() detaches and drops everything. show and hide do nothing while
 * closed, and mIsVisible makes repeated show or hide calls no-ops.
 */
package com.sonyericsson.home.layer.cui;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.animation.Renderer;
import com.sonyericsson.grid.Grid;
import com.sonyericsson.home.HomeApplication;
import com.sonyericsson.home.R;
import com.sonyericsson.home.bidi.Utils;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.AdvWidgetInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.ThemeInfo;
import com.sonyericsson.home.data.WidgetInfo;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.layer.PaneIndicator;
import com.sonyericsson.home.transfer.TransferHandler;
import com.sonyericsson.home.transfer.TransferSource;
import com.sonyericsson.home.transfer.TransferTarget;
import com.sonyericsson.home.transfer.TransferView;
import com.sonyericsson.home.widget.WidgetManager;
import com.sonyericsson.paneview.PaneView;
import com.sonyericsson.paneview.PickerPaneView;

import java.lang.ref.WeakReference;

/**
 * Control class that handles adapter and adapterView (pane view).
 */
public abstract class PickerController<T> implements CuiMenu,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    protected static final String TAG = "Home_PickerController";

    protected final Context mContext;

    protected CuiController mController;

    protected TransferHandler mTransferHandler;

    protected CuiMenu.Callback mCallback;

    protected PickerAdapter<T> mAdapter;

    /**
     * Pane position saved by saveAdapterViewState when the adapter view is a PickerPaneView;
     * starts at 0, the first pane.
     */
    protected float mAdapterViewPosition;

    /**
     * Saved instance state used instead when the adapter view is a ListView or GridView; null
     * until a first hide.
     */
    protected Parcelable mAdapterViewState;

    protected PickerModelManager<T> mModelManager;

    /**
     * Borrowed from the CuiController from show until hide, close or the end of a fade-out; null
     * otherwise.
     */
    protected View mPickerView;

    protected AdapterView mAdapterView;

    protected Grid mGrid;

    protected WidgetManager mWidgetManager;

    protected boolean mIsOpen;

    protected boolean mIsVisible;

    protected boolean mBlockAutoHide;

    protected final Resources mResources;

    protected final boolean mIsRtl;

    /**
     * Read once from the large pane dimension, whatever the picker type.
     */
    private float mPickerHeight;

    private PickerPaneIndicator mPaneIndicator;

    /**
     * Bounds a dragged view is laid back to when its transfer is canceled; nothing in this class
     * writes them, so they stay empty unless a subclass sets them.
     */
    protected Rect mOriginRect = new Rect();


    protected TransferSource mTransferSource = new TransferSource() {

        @Override
        public boolean requestCopy() {
            return false;
        }

        // A canceled widget drag frees its allocated app widget id, since the widget is never
        // placed; the view is then laid back into its origin bounds and the renderer, if any, gets
        // reset and alpha commands.
        @Override
        public Renderer onTransferCanceled(View dragView, Renderer animation) {
            Info info = AdapterHelper.getInfoFromView(dragView);
            if (info instanceof WidgetInfo) {
                mWidgetManager.deleteAppWidgetId(((WidgetInfo)info).getId());
            }
            dragView.layout(mOriginRect.left, mOriginRect.top, mOriginRect.right, mOriginRect.bottom);
            if (animation != null) {
                animation.sendCommand("reset_closest_vertex", 0, 0, null);
                animation.sendCommand("set_alpha", 0, 0, null);
            }
            return animation;
        }

        @Override
        public void onTransferCompleted() {
        }

    };

    /**
     * Installed on the adapter view so drags over the picker are recognized; hint accepts the five
     * listed info types, but drop always reports a canceled drop.
     */
    private final TransferTarget mTransferTarget = new TransferTarget() {

        @Override
        public void drop(View dragView, Renderer renderer, TransferTarget.DropListener listener) {
            listener.dropFinished(TransferTarget.DropListener.DROP_CANCELED);
        }

        @Override
        public boolean hint(View dragView, int localPosition, int globalPosition, Renderer renderer) {
            Info info = AdapterHelper.getInfoFromView(dragView);
            return info instanceof WidgetInfo
                    || info instanceof AdvWidgetInfo
                    || info instanceof ThemeInfo
                    || info instanceof ActivityInfo
                    || info instanceof StaticWallpaperInfo;
        }

        @Override
        public void cancelHint(Renderer renderer) {
        }

    };

    private PaneView.FlingStateListener mFlingStateListener = new PaneView.FlingStateListener() {
        @Override
        public void onFlingStateChanged(boolean isFlinging) {
            // The adapter is null before open and after close, so late fling events are dropped.
            if (mAdapter != null) {
                mAdapter.notifyAdapterViewFlingState(isFlinging);
            }
        }
    };

    private DecelerateInterpolator mInterpolator = new DecelerateInterpolator();

    private Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Only hide sets this listener; the mIsVisible check keeps the view when the picker
            // was shown again before the fade ended.
            if (!mIsVisible && mPickerView != null) {
                mPickerView.setVisibility(View.GONE);
                cleanupAdapterView();
                mController.recycleMenuView(mPickerView);
                mPickerView = null;
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }
    };

    /**
     * Constructs the PickerController.
     *
     * @param context The {@link Context}.
     * @param controller The {@link CuiController}.
     * @param transferHandler The {@link TransferHandler}.
     */
    public PickerController(Context context, CuiController controller, TransferHandler transferHandler) {
        mContext = context;
        mResources = mContext.getResources();
        mController = controller;
        mTransferHandler = transferHandler;
        // Right-to-left alphabets make the pane view, the adapter and the pane indicator mirror
        // their order.
        mIsRtl = Utils.isRtlAlphabet(context);
        mPickerHeight = mResources.getDimension(R.dimen.cui_pane_height_large);
    }

    /**
     * Stores the current state of the picker AdapterView.
     */
    protected void saveAdapterViewState() {
        // Only the field matching the view type is updated, so the other keeps its old value.
        if (mAdapterView instanceof PickerPaneView) {
            PickerPaneView pickerPaneView = (PickerPaneView)mAdapterView;
            mAdapterViewPosition = pickerPaneView.getPosition();
        } else if (mAdapterView instanceof ListView) {
            mAdapterViewState = ((ListView)mAdapterView).onSaveInstanceState();
        } else if (mAdapterView instanceof GridView) {
            mAdapterViewState = ((GridView)mAdapterView).onSaveInstanceState();
        }
    }

    /**
     * Restores the previous state of the picker AdapterView,
     * i.e. its position.
     */
    protected void restoreAdapterViewState() {
        // Runs on every show, because a pooled view may have been bound to another menu in
        // between; the title bar exists only in the landscape extra-large layout.
        if (mResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && HomeApplication.isScreenExtraLarge()) {
            initTitleBar();
        }
        mAdapterView = (AdapterView)mPickerView.findViewById(R.id.picker_pane_view);
        mAdapterView.setAdapter(mAdapter);
        mAdapterView.setOnItemClickListener(this);
        mAdapterView.setOnItemLongClickListener(this);
        // The drag system finds this picker as a drop target through this tag; the weak reference
        // keeps the view from holding the target reachable.
        mAdapterView.setTag(TransferView.TRANSFER_TARGET_TAG, new WeakReference<TransferTarget>(mTransferTarget));
        if (mAdapterView instanceof PickerPaneView) {
            PickerPaneView paneView = (PickerPaneView)mAdapterView;
            paneView.setFlingStateListener(mFlingStateListener);
            paneView.setDoMirror(mIsRtl);
            paneView.setSelectedItemDrawable(mResources.getDrawable(R.drawable.homescreen_menu_item_pressed));
            paneView.setFocusedItemDrawable(mResources.getDrawable(R.drawable.focus_highlight));
            paneView.setEnableDrawingGridlines(true);
            paneView.setGridlinesColor(mResources.getColor(R.color.gridline_color));
            // Needs mGrid, so initGrid in open must have run first.
            paneView.setGridParams(mGrid.getNumRows(), mGrid.getNumCols(),
                    mGrid.getCellWidth(), mGrid.getCellHeight());
            // A saved position outside the current pane count is skipped. Example: 2.5 saved and
            // now two panes gives 2.5 >= 2, so the view keeps its own position.
            if (mAdapterViewPosition >= 0f && mAdapterViewPosition < paneView.getNumberOfPanes()) {
                paneView.setPosition(mAdapterViewPosition);
            }
            // The indicator is optional in the layout; a null one is still passed to the pane
            // view.
            mPaneIndicator = (PickerPaneIndicator)mPickerView.findViewById(R.id.picker_pane_indicator);
            if (mPaneIndicator != null) {
                setupPaneIndicator(mPaneIndicator, mAdapter.getNumberOfPanes(), mIsRtl);
            }
            paneView.setPaneIndicator(mPaneIndicator);
        } else if (mAdapterView instanceof ListView) {
            if (mAdapterViewState != null) {
                ((ListView)mAdapterView).onRestoreInstanceState(mAdapterViewState);
            }
        } else if (mAdapterView instanceof GridView) {
            if (mAdapterViewState != null) {
                ((GridView)mAdapterView).onRestoreInstanceState(mAdapterViewState);
            }
        }
    }

    private void setupPaneIndicator(final PickerPaneIndicator paneIndicator, int nbrPanes, boolean isRtl) {
        // After a period without interaction the indicator hides itself with animation.
        paneIndicator.setOnInactiveTimeoutListener(new PaneIndicator.InactiveTimeoutListener() {

            @Override
            public void onInactiveTimeout() {
                paneIndicator.hide(true);

            }
        });
        paneIndicator.setDoMirror(isRtl);
    }

    /**
     * Initializes the model manager.
     */
    protected abstract void initModelManager();

    /**
     * Initializes the adapter.
     *
     * @return The initialized adapter.
     */
    protected abstract PickerAdapter<T> initAdapter();

    /**
     * Initializes the grid of the pane view.
     */
    protected abstract void initGrid();

    /**
     * Get the picker icon.
     *
     * @return the picker icon.
     */
    protected abstract Drawable getPickerIcon();

    /**
     * Gets the picker label.
     *
     * @return the picker label.
     */
    protected abstract String getPickerLabel();

    /**
     * {@inheritDoc}
     */
    @Override
    public void open() {
        // Order matters: the grid is built before the model and adapter, the adapter comes from
        // initAdapter after initModelManager, and addObserver needs the mModelManager it set. A
        // second open while open does nothing.
        if (!mIsOpen) {
            mIsOpen = true;

            initGrid();
            initModelManager();
            mAdapter = initAdapter();
            mAdapter.setDoMirror(mIsRtl);
            mModelManager.addObserver(mAdapter);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        if (mIsOpen) {
            mIsOpen = false;

            // A visible picker is torn down at once with no fade, so the view goes back to the
            // pool immediately.
            if (mIsVisible) {
                mIsVisible = false;
                cleanupAdapterView();
                mController.recycleMenuView(mPickerView);
                mPickerView = null;
            }

            // Unsubscribing before the adapter is closed stops model changes from reaching a
            // closed adapter.
            if (mModelManager != null) {
                mModelManager.deleteObserver(mAdapter);
                mModelManager = null;
            }
            if (mAdapter != null) {
                mAdapter.close();
                mAdapter = null;
            }

            // The callback and transfer handler are dropped, so nothing here calls them after
            // close.
            mCallback = null;
            mTransferHandler = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isVisible() {
        return mIsVisible;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOpen() {
        return mIsOpen;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void show(boolean animate) {
        if (!mIsVisible && mIsOpen) {
            mIsVisible = true;
            // After an animated hide the view is kept until the fade ends, so showing again during
            // the fade reuses it instead of borrowing a second one.
            if (mPickerView == null) {
                mPickerView = mController.obtainMenuView(getType());
                mPickerView.setOnClickListener(null);
                mPickerView.animate().setInterpolator(mInterpolator);
            }
            restoreAdapterViewState();
            mPickerView.setVisibility(View.VISIBLE);
            if (animate) {
                // Fades from 0.2 to full alpha over 200 ms; the listener is cleared so the end of
                // this fade does not recycle the view.
                mPickerView.setAlpha(0.2f);
                mPickerView.animate().setDuration(200L).setListener(null)
                        .alpha(1f).start();
            } else {
                mPickerView.setAlpha(1f);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void hide(boolean animate) {
        if (mIsVisible && mIsOpen) {
            mIsVisible = false;
            // State is saved before cleanupAdapterView unbinds the adapter, so the position still
            // reflects what was on screen.
            saveAdapterViewState();
            if (animate) {
                // The animated path fades from 1 to 0 over 200 ms and leaves recycling to
                // mAnimatorListener; the other path hides and recycles right away.
                mPickerView.setAlpha(1f);
                mPickerView.animate().setDuration(200L)
                        .setListener(mAnimatorListener).alpha(0f).start();
            } else {
                mPickerView.setVisibility(View.INVISIBLE);
                cleanupAdapterView();
                mController.recycleMenuView(mPickerView);
                mPickerView = null;
            }
        }
    }

    /**
     * Unbinds everything restoreAdapterViewState attached, so the pooled view keeps no reference
     * to this controller; mAdapterView must already be set by a prior show.
     */
    void cleanupAdapterView() {
        if (mAdapterView instanceof PickerPaneView) {
            PickerPaneView paneView = ((PickerPaneView)mAdapterView);
            paneView.setFlingStateListener(null);
            paneView.setPaneIndicator(null);
            if (mPaneIndicator != null) {
                mPaneIndicator.setOnInactiveTimeoutListener(null);
                mPaneIndicator.removeCallbacks();
                mPaneIndicator = null;
            }
        }
        mAdapterView.setAdapter(null);
        mAdapterView.setOnItemClickListener(null);
        mAdapterView.setOnItemLongClickListener(null);
        mAdapterView.setTag(TransferView.TRANSFER_TARGET_TAG, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCallback(CuiMenu.Callback cb) {
        mCallback = cb;
    }

    private void initTitleBar() {
        View title = mPickerView.findViewById(R.id.picker_title_icn);
        // Tapping the title acts like back, and the listener removes itself after the first tap.
        title.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mController.onBackPressed();
                title.setOnClickListener(null);
            }
        });
        ImageView icon = (ImageView)title.findViewById(R.id.picker_title_home);
        icon.setImageDrawable(getPickerIcon());
        TextView label = (TextView)mPickerView.findViewById(R.id.picker_title_label);
        label.setText(getPickerLabel());
    }

    /**
     * Every picker reports the same large pane height read in the constructor.
     */
    @Override
    public float getHeight() {
        return mPickerHeight;
    }

}
