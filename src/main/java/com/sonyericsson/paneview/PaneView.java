package com.sonyericsson.paneview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.sonyericsson.animation.Renderer;
import com.sonyericsson.util.Dynamics;
import com.sonyericsson.util.LogUtil;
import com.sonyericsson.util.MathUtil;
import com.sonyericsson.util.RectPool;
import com.sonyericsson.util.ViewCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * PaneView can be used to display horizontally scrollable views with page
 * magnetism. The main (horizontal) scroll reveals different PaneItems.
 *
 * @hide
 */
public class PaneView extends AdapterView<PaneAdapter> {

    private static final String LOG_TAG = "PaneView";

    private static final boolean DEBUG = false;

    private static final boolean DEBUG_FPS = false;

    /**
     * The time between frames in milliseconds.
     */
    private static final long FRAME_DELAY = 10;

    /**
     * Factor applied to the drag distance when dragging beyond the bounds.
     */
    private static final float RUBBER_BAND_FACTOR = .4f;

    /**
     * The rendered item should use this alpha value in the scale down/up
     * animation of press.
     */
    private static final float ALPHA_PARAM = 0.7f;

    /**
     * The rendered item should be scaled to this value in the scale down/up
     * animation of press.
     */
    private static final float SCALE_PARAM = 0.9f;

    /**
     * Duration of the scale down/up animation of press.
     */
    private static final int PRESS_ANIMATION_DURATION = 60;

    /**
     * The tolerance (in pane coordinates) to determine if a dynamic has
     * reached a "stable" position (used for speed optimization).
     */
    private static final float POSITION_TOLERANCE = 0.001f;

    /**
     * The tolerance (in pane coordinates) to determine if a dynamic has
     * reached a "stable" velocity (used for speed optimization).
     */
    private static final float VELOCITY_TOLERANCE = 0.001f;

    /**
     * The time in milliseconds between movements when moving to a pane.
     */
    private static final long MOVING_PANE_INTERVAL = 1000L / 10;

    /**
     * The renderer factory used to create animations.
     */
    private RendererFactory mRendererFactory;

    /**
     * The adapter used to create the views
     */
    private PaneAdapter mAdapter;

    /**
     * The model of the viewport.
     */
    protected Dynamics mPaneDynamics;

    /**
     * The model responsible for the vertical scrolling.
     */
    protected Dynamics mScrollDynamics;

    /**
     * A view cache to speed up inflation of views.
     */
    private SparseArray<LinkedList<View>> mViewCache;

    /**
     * The current max value of the scrollDynamics.
     */
    private float mMaxScroll;

    /**
     * Keeps the max scroll from being recalculated when set.
     */
    private boolean mKeepMaxScroll;

    /**
     * Should we scroll vertically.
     */
    private boolean mVerticalScrollEnabled;

    /**
     * The number of panes in the adapter.
     */
    protected int mNumberOfPanes;

    /**
     * Offset for the backplate.
     */
    private int mBackplateOffsetX;

    /**
     * Items being removed using a delete renderer.
     */
    private LinkedList<Item> mDeletedItems;

    /**
     * Velocity threshold above which, a fling snaps to the next or previous
     * pane.
     */
    private int mVelocityThreshold;

    /**
     * The width of the view together with margin in pixels.
     */
    private int mWidthWithMargin;

    /**
     * Prevent focus to move outside the view.
     */
    private boolean mPreventExternalFocus;

    /**
     * Prefer focus to move outside the view.
     */
    private boolean mPreferExternalFocus;

    /**
     * The items currently displayed.
     */
    private HashMap<Long, AdapterItem> mItems1 = new HashMap<Long, AdapterItem>();

    /**
     * Second buffer. onDataChanged builds the new item set in one of mItems1 and mItems2 and takes
     * reusable items from the other.
     */
    private HashMap<Long, AdapterItem> mItems2 = new HashMap<Long, AdapterItem>();

    /**
     * Always refers to either mItems1 or mItems2.
     */
    private HashMap<Long, AdapterItem> mItems = mItems1;

    /**
     * A list of all items sorted by z order and pane. This field is updated
     * by onDataChanged().
     */
    protected ArrayList<AdapterItem> mItemsSorted = new ArrayList<AdapterItem>();

    /**
     * Used to handle each gestures, clicks, and flings.
     */
    private GestureDetector mGestureDetector;

    /**
     * Runs the physical simulation of the dynamics, created in constructor.
     */
    protected Runnable mDynamicsRunnable;

    /**
     * Transformer used to modify the animation.
     */
    private Transformer mTransformer;

    /**
     * True if a new frame already has been scheduled for rendering. Else, false
     */
    protected boolean mNewFrameScheduled;

    /**
     * Runnable for moving to a certain pane.
     */
    private MovingToPaneRunnable mMovingToPaneRunnable;

    /**
     * Flag to lock touch input.
     */
    protected boolean mTouchIsLocked;

    /**
     * Paint for debug text.
     */
    private final Paint mDebugTextPaint = new Paint();

    private float mDebugAverageFps;

    private long mDebugLastDrawTime;

    /**
     * Flag for enabling automatically standard renderers.
     */
    private boolean mStandardRenderersEnabled = false;

    /**
     * Focus finder used when searching focus among off-screen items.
     */
    private FocusFinder mFocusFinder = new FocusFinder();

    /**
     * Rect used for accumulating invalidations
     */
    protected Rect mInvalidRect = new Rect();

    /**
     * Padding left of the focused rectangle.
     */
    private int mFocusPaddingLeft;

    /**
     * Padding top of the focused rectangle.
     */
    private int mFocusPaddingTop;

    /**
     * Padding right of the focused rectangle.
     */
    private int mFocusPaddingRight;

    /**
     * Padding bottom of the focused rectangle.
     */
    private int mFocusPaddingBottom;

    /**
     * Drawable used when an item has focus.
     */
    private Drawable mFocusedItemDrawable;

    /**
     * Drawable used when an item is selected.
     */
    private Drawable mSelectedItemDrawable;

    /**
     * True if the focused item background has been drawn.
     */
    private boolean mItemBackgroundDrawn;

    /**
     * The ratio between the width of one pane and the content.
     */
    protected float mPaneToWidthRatio = 1f;

    /**
     * Used for receiving fling state changes
     */
    FlingStateListener mFlingStateListener;

    /**
     * The margin between panes as ratio of the currents view size.
     */
    private float mMarginF;

    /**
     * The width of the backplate.
     */
    protected int mBackplateWidth;

    /**
     * The backplate drawable. The backplate is used as pane background.
     */
    protected Drawable mBackplate;

    /**
     * Flag used for optimization targeted blit hardware acceleration.
     * See setSrcBlit().
     */
    private boolean mSrcBlit;

    /**
     * Paint instance used to draw using Porter Duff mode SRC.
     */
    private Paint mSrcBlitPaint;

    /**
     * Should we draw panes in a mirrored order.
     */
    protected boolean mDoMirror;

    /**
     * Rectangle used for debugging purpose.
     */
    private Rect mDebugRect = new Rect();

    /**
     * Listens to interaction start and stop states
     */
    private InteractionListener mInteractionListener;

    /**
     * Reject touch events on PNCView paddings, ignore touch event routing
     * due to miscalculated paddings and parent views.
     */
    private boolean mRejectPaddingTouch;

    /**
     * Flag indicating whether PaneView is in the process of interacting, i.e.
     * scrolling and/or overscroll is active.
     */
    protected boolean mIsInteracting;

    /**
     * The currently selected item. It is set on touch start or when an item
     * view requests focus.
     */
    private AdapterItem mSelectedItem;

    /*
     * The internal implementation is described here. PaneView contains a range of
     * panes AND a range extra for scrolling. The field mPaneDynamics handles the
     * panes and mScrollDynamics handles the scroll. The modified properties are
     * usually position and velocity.
     *
     * The vertical scroll (position) is NOT within [minPaneIndex(), maxPaneIndex()]
     * After a vertical scroll position ranges within [0, maxScroll]
     */

    /**
     * Scroll listener for PaneViews populated with PaneItems.
     */
    protected ScrollListener mScrollListener;

    /**
     * Listens to tap and long press events not associated with an item.
     */
    private PaneViewTouchListener mPaneViewTouchListener;

    /**
     * Used for notifying item view manipulators
     */
    private ItemViewListener mItemViewListener;

    /**
     * Listener used for notifying when PaneView has done a layout pass.
     */
    private OnLayoutListener mOnLayoutListener;

    /**
     * Compatibility helper for posting animation frames and invalidations.
     */
    protected ViewCompat mViewCompat;

    /**
     * Listener instance for key events on the focused item.
     */
    private View.OnKeyListener mItemKeyListener;

    /**
     * Listener instance for focus changes of the focused item.
     */
    private View.OnFocusChangeListener mItemFocusChangeListener;

    /**
     * Flag to tell if the view is desired to support to get focus.
     */
    private boolean mFocusDesired;

    /**
     * Listens to touch mode changes
     */
    private ViewTreeObserver.OnTouchModeChangeListener mOnTouchModeChangeListener;

    /**
     * Comparator used to sort items by z order
     */
    private static final Comparator<? super AdapterItem> sZOrderComparator = new Comparator<AdapterItem>() {
        @Override
        public int compare(AdapterItem lhs, AdapterItem rhs) {
            // Lower zOrder sorts first, so it is drawn first and ends up underneath.
            return lhs.location.zOrder - rhs.location.zOrder;
        }
    };

    /**
     * Comparator used to sort items by pane order.
     */
    private static final Comparator<? super AdapterItem> sPaneOrderComparator =
            new Comparator<AdapterItem>() {
                @Override
                public int compare(AdapterItem lhs, AdapterItem rhs) {
                    // Lower pane indices sort first.
                    return lhs.location.pane - rhs.location.pane;
                }
            };
    /**
     * Listens to data set changes
     */
    private PaneDataSetObserver mDataSetObserver;

    /**
     * Creates a new PaneView.
     *
     * @param context The context.
     * @param attrs   XML attributes.
     */
    public PaneView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Descendants get focus first; PaneView takes focus itself only when none of them accepts
        // it.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mGestureDetector = new GestureDetector(
                createGestureListener(),
                touchSlop,
                ViewConfiguration.getLongPressTimeout());

        mDataSetObserver = new PaneDataSetObserver();

        createDynamicsRunnable();

        // Placeholder dynamics whose setState does nothing. The matching setter has to be called
        // for that axis to move.
        mPaneDynamics = new Dynamics() {
            @Override
            protected void onUpdate(int deltaTime) {

            }

            @Override
            public void setState(float position, float velocity, long time) {

            }
        };
        mScrollDynamics = new Dynamics() {
            @Override
            protected void onUpdate(int deltaTime) {
            }

            @Override
            public void setState(float position, float velocity, long time) {

            }
        };

        mDeletedItems = new LinkedList<Item>();

        mViewCache = new SparseArray<LinkedList<View>>();

        mItemKeyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                int action = event.getAction();
                // Only the first down event of CENTER or ENTER is consumed; repeats return false.
                if (action == KeyEvent.ACTION_DOWN
                        || action == KeyEvent.ACTION_MULTIPLE) {
                    switch(keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            if (event.getRepeatCount() == 0) {
                                // Interactive or disabled items are not clicked, but the key is
                                // still consumed.
                                if (mSelectedItem != null
                                        && mSelectedItem.view != null
                                        && !mAdapter.isInteractive(mSelectedItem.position)
                                        && mAdapter.isEnabled(mSelectedItem.position)) {
                                    clickItem(mSelectedItem);
                                }
                                return true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        };

        mItemFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus on the selected view clears the selection and its focus background.
                if (!hasFocus) {
                    if (mSelectedItem != null && mSelectedItem.view == v) {
                        setSelectedItem(null);
                        invalidate();
                    }
                }
            }
        };

        mOnTouchModeChangeListener = new ViewTreeObserver.OnTouchModeChangeListener() {
            @Override
            public void onTouchModeChanged(boolean isInTouchMode) {
                // Entering touch mode drops keyboard focus from PaneView and its items.
                if (isInTouchMode) {
                    PaneView.this.clearFocus();
                }
            }
        };

        mViewCompat = ViewCompat.newInstance(this);
    }

    /**
     * Selects the enabled item at the given adapter position.
     *
     * @param pane The adapter position of the item to select.
     * @hide
     */
    @Override
    public void setSelection(int pane) {
        // Every match is selected in turn, so if several items share the position, the last one in
        // map iteration order stays selected.
        for (AdapterItem item : mItems.values()) {
            if (item.position == pane && isItemEnabled(item)) {
                setSelectedItem(item);
            }
        }
    }

    /**
     * Returns the view belonging to a certain item id.
     *
     * @param id The unique id of the item.
     * @return The view belonging to the id.
     * @hide
     */
    public View getView(long id) {
        Item item = mItems.get(id);
        return item != null ? item.view : null;
    }

    /**
     * Returns the view belonging to a certain item index in the adapter.
     *
     * @param position The index of the item in the adapter.
     * @return The view belonging to the index.
     * @hide
     */
    public View getItemView(int position) {
        for (AdapterItem item : mItems.values()) {
            if (item.position == position) {
                return item.view;
            }
        }
        return null;
    }

    /**
     * @return The currently selected view.
     * @hide
     */
    @Override
    public View getSelectedView() {
        return mSelectedItem != null ? mSelectedItem.view : null;
    }

    /**
     * Connect an adapter to the PaneView.
     *
     * @param adapter The adapter connected to the PaneView.
     * @hide
     */
    @Override
    public void setAdapter(PaneAdapter adapter) {
        // The observer is moved from the old adapter to the new one before the data is reloaded.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }

        mAdapter = adapter;

        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }

        onDataChanged(false);
    }

    /**
     * @return The connected adapter.
     * @hide
     */
    @Override
    public PaneAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Set the paneDynamics to be used when scrolling sideways.
     *
     * @param dynamics The Dynamics instance controlling pan
     */
    public void setPaneDynamics(Dynamics dynamics) {
        // The current position and velocity carry over into the new dynamics.
        if (dynamics == null) {
            throw new IllegalArgumentException("dynamics cannot be null");
        }

        float currentPosition = mPaneDynamics.getPosition();
        float currentVelocity = mPaneDynamics.getVelocity();
        long currentTime = SystemClock.uptimeMillis();
        dynamics.setState(currentPosition, currentVelocity, currentTime);
        mPaneDynamics = dynamics;
        // Horizontal dragging is switched on here, once real dynamics are installed.
        mGestureDetector.setEnableHorizontalDrag(true);
    }

    /**
     * Set the scrollDynamics to be used when scrolling vertically
     *
     * @param dynamics The Dynamics instance controlling scroll
     */
    public void setScrollDynamics(Dynamics dynamics) {
        if (dynamics == null) {
            throw new IllegalArgumentException("dynamics cannot be null");
        }

        float currentPosition = mScrollDynamics.getPosition();
        float currentVelocity = mScrollDynamics.getVelocity();
        long currentTime = SystemClock.uptimeMillis();
        dynamics.setState(currentPosition, currentVelocity, currentTime);
        mScrollDynamics = dynamics;
        mGestureDetector.setEnableVerticalDrag(true);
    }

    /**
     * Set the scrollListener is to be notified when scrolling
     *
     * @hide
     */
    public void setScrollListener(ScrollListener scrollListener) {
        mScrollListener = scrollListener;
        // A new listener is told the current position right away.
        if (mScrollListener != null && shouldNotifyScrollListener()) {
            mScrollListener.onScroll(mPaneDynamics.getPosition(), mNumberOfPanes);
        }
    }

    /**
     * Set whether to reject touch events on PNCView paddings. Ignore touch
     * event routing due to miscalculated paddings and parent views.
     *
     * @param rejectPaddingTouch True to reject touch events happened on paddings,
     *                           otherwise accept those touch events.
     * @hide
     */
    public void setRejectPaddingTouch(boolean rejectPaddingTouch) {
        mRejectPaddingTouch = rejectPaddingTouch;
    }

    /**
     * Set the listener notified when an interaction starts and ends
     *
     * @param interactionListener The listener for interaction state
     * @hide
     */
    public void setInteractionListener(InteractionListener interactionListener) {
        mInteractionListener = interactionListener;
    }

    /**
     * Returns if PaneView is in the process of interacting, i.e. scrolling and/or
     * overscroll animation is active.
     *
     * @return True If PaneView is in the process of interacting, otherwise False.
     * @hide
     */
    public boolean isInteracting() {
        return mIsInteracting;
    }

    /**
     * Set the listener used for item view lifecycle
     *
     * @param userItemViewListener The listener monitoring the item's appearance
     * @hide
     */
    public void setItemViewListener(ItemViewListener userItemViewListener) {
        mItemViewListener = userItemViewListener;
    }

    /**
     * Set the renderer factory providing the data animators
     *
     * @param rendererFactory The factory producing the data animators
     * @hide
     */
    public void setRendererFactory(RendererFactory rendererFactory) {
        mRendererFactory = rendererFactory;
    }

    /**
     * Default data animators should be automatically enabled by the PaneView
     *
     * @param enable Enable/Disable the data animators
     */
    public void setEnableStandardRenderers(boolean enable) {
        mStandardRenderersEnabled = enable;
        if (mStandardRenderersEnabled) {
            // Update data animators for everything that needs it
            for (AdapterItem item : mItems.values()) {
                if (item.renderer == null && item.view != null) {
                    setStandardRenderer(item);
                }
            }
        } else {
            // Remove data animators on everything that is using it
            for (AdapterItem item : mItems.values()) {
                removeRenderer(item);
            }
        }
        mViewCompat.postInvalidateOnAnimation();
    }

    /**
     * Clear all renderers for clients implementing their own renderer
     * factories.
     *
     * @hide
     */
    public void clearAllRenderers() {
        for (AdapterItem item : mItems.values()) {
            removeRenderer(item);
        }

        for (Item item : mDeletedItems) {
            removeRenderer(item);
        }

        mViewCompat.postInvalidateOnAnimation();
    }

    /**
     * This call moves the child views to their current expected position.
     * This should be used if the child views only have been temporarily
     * animated, and the position should be restored.
     *
     * @hide
     */
    public void restoreViews() {
        updatePanePosition();
    }

    /**
     * Set the pane margin
     * This is a ratio of the current view size.
     * e.g. 0.2 will result in a margin that is 20% of the current view size.
     * 0.0 will result in no margin, -1.0 will result in panes being at the
     * same location.
     *
     * @param margin The requested pane margin as a ratio of the current view
     *               size
     * @hide
     */
    public void setPaneMargin(float margin) {
        // The margin is only read in onSizeChanged.
        mMarginF = margin;
    }

    /**
     * Sets the listener to be used when tap or long press events not associated
     * with an item occur.
     *
     * @param listener The listener that listens for click events.
     * @hide
     */
    public void setPaneViewTouchListener(PaneViewTouchListener listener) {
        mPaneViewTouchListener = listener;
    }

    /**
     * Sets the drawable used when an item is selected.
     *
     * @param drawable The drawable to be used when an item is selected.
     * @hide
     */
    public void setSelectedItemDrawable(Drawable drawable) {
        mSelectedItemDrawable = drawable;
    }

    /**
     * Sets the drawable used when an item has focus.
     *
     * @param drawable The drawable to be used when an item has focus.
     * @hide
     */
    public void setFocusedItemDrawable(Drawable drawable) {
        mFocusedItemDrawable = drawable;
    }

    /**
     * Sets the padding of the focused rectangle.
     *
     * @param left   The padding of the left edge of the focused rectangle.
     * @param top    The padding of the top edge of the focused rectangle.
     * @param right  The padding of the right edge of the focused rectangle.
     * @param bottom The padding of the bottom edge of the focused rectangle.
     * @hide
     */
    public void setFocusPadding(int left, int top, int right, int bottom) {
        mFocusPaddingLeft = left;
        mFocusPaddingTop = top;
        mFocusPaddingRight = right;
        mFocusPaddingBottom = bottom;
    }

    /**
     * Set the backplate drawable. The backplate is used as pane background.
     *
     * @param backplateDrawable The backplate drawable
     * @hide
     */
    public void setBackplate(Drawable backplateDrawable) {
        mBackplate = backplateDrawable;
        // The SRC paint is created lazily by whichever setter needs it first.
        if (mSrcBlitPaint == null) {
            createSrcBlitPaint();
        }
    }

    /**
     * Set the backplate modifiers.
     *
     * @param backPlateOffsetX offset of the backPlateDrawable
     * @param backPlateWidth   set the backplate width to something else,
     *                         set to 0 to use the width of the view
     * @hide
     */
    public void setBackplateModifiers(int backPlateOffsetX, int backPlateWidth) {
        mBackplateOffsetX = backPlateOffsetX;
        mBackplateWidth = backPlateWidth;
    }

    /**
     * Takes position to the given target.
     *
     * @param position the pane position, range from [0, n-1]
     *                 where n is the number of panes
     * @hide
     */
    public void setPosition(float position) {
        long currentTime = SystemClock.uptimeMillis();
        // Zero velocity and min equal to max pin the view at this position. The runnable is
        // stopped, so no interaction is started or ended.
        mPaneDynamics.setState(position, 0f, currentTime);
        mPaneDynamics.setMaxPosition(position);
        mPaneDynamics.setMinPosition(position);
        stopDynamicsRunnable();
        updatePanePosition();
    }

    /**
     * Takes scroll to the given target.
     *
     * @param position the scroll, range from [0, mMaxScroll]
     * @hide
     */
    public void setScrollPosition(float position) {
        long currentTime = SystemClock.uptimeMillis();
        // Not clamped to [0, mMaxScroll], unlike scroll(float).
        mScrollDynamics.setState(position, 0f, currentTime);
        stopDynamicsRunnable();
        updatePanePosition();
    }

    /**
     * Scroll the vertical view by the given amount, clamped to [0, mMaxScroll].
     *
     * @param position the scroll delta in position units
     * @hide
     */
    public void scroll(float position) {
        float value = mScrollDynamics.getPosition();
        float newPosition = value + position;
        // For example, with mMaxScroll 0.4 at 0.3, scroll(0.25) ends at 0.4.
        if (newPosition < 0) {
            newPosition = 0;
        } else if (newPosition > mMaxScroll) {
            newPosition = mMaxScroll;
        }
        final long currentTime = SystemClock.uptimeMillis();
        mScrollDynamics.setState(newPosition, 0f, currentTime);
        stopDynamicsRunnable();
        updatePanePosition();
    }

    /**
     * @return True if the scroll is at the maximum
     * @hide
     */
    public boolean isScrolledToEnd() {
        final float value = mScrollDynamics.getPosition();
        // A view with no overflow (mMaxScroll 0) always counts as scrolled to the end.
        return value >= mMaxScroll;
    }

    /**
     * Keep the scroll position at the maximum level.
     *
     * @param value True enables this functionality
     * @hide
     */
    public void keepMaxScroll(boolean value) {
        mKeepMaxScroll = value;
        if (mKeepMaxScroll) {
            updateMaxScroll(mItems.values());
            // The pending post is removed first so that the runnable is not queued twice.
            removeCallbacks(mDynamicsRunnable);
            startDynamicsRunnable();
        }
    }

    /**
     * @return The current pane in view.
     * @hide
     */
    public int getCurrentPane() {
        // Rounds to the nearest pane: 1.49 gives 1 and 1.5 gives 2.
        return Math.round(mPaneDynamics.getPosition());
    }

    /**
     * @return The number of panes in the adapter.
     * @hide
     */
    public int getNumberOfPanes() {
        return mNumberOfPanes;
    }

    /**
     * @return The scroll offset.
     * @hide
     */
    public int getScrollOffset() {
        // The scroll is vertical, so mirrored mode does not flip it.
        return Math.round(mWidthWithMargin * mScrollDynamics.getPosition());
    }

    /**
     * @param pane The pane to get the offset to.
     * @return The horizontal offset to pane in pixels relative to the current
     * pane in PaneView coordinates.
     * @hide
     */
    public int getPaneRelativeOffset(int pane) {
        return getPaneXOffset(mPaneDynamics.getPosition(), pane);
    }

    /**
     * @param pane The pane to get the offset to.
     * @return The horizontal offset to pane in pixels relative to an
     * absolute 0 coordinate in PaneView coordinates.
     * @hide
     */
    public int getPaneAbsoluteOffset(int pane) {
        return getPaneXOffset(0, pane);
    }

    /**
     * Moves to a pane and notifies listener when scrolling ends.
     * Touch input is locked while moving.
     *
     * @param targetPane              target pane, must be within valid range
     * @param listener                a listener for a PaneMovementListener
     *                                that will be notified when the scrolling has
     *                                ended.
     * @param waitForInteractingEnds  if true, wait for interactions to end;
     *                                otherwise, end when moving ends
     * @hide
     */
    public void moveToPane(int targetPane, PaneMovementListener listener,
                           boolean waitForInteractingEnds) {
        // Out-of-range targets throw here, while moveToPane(int) just returns false for them.
        if (targetPane < minPaneIndex() || targetPane > maxPaneIndex()) {
            throw new IllegalArgumentException(
                    String.format("Target pane index %d out of range [0..%d].",
                            targetPane, maxPaneIndex()));
        }

        // Already on the target pane: the listener is told at once and touch is not locked.
        if (targetPane == getCurrentPane()) {
            if (listener != null) {
                listener.onMovementEnd(targetPane);
            }
        } else {
            if (mMovingToPaneRunnable == null) {
                mMovingToPaneRunnable = new MovingToPaneRunnable();
            }
            // While a movement is running, a new target and listener are ignored.
            if (!mMovingToPaneRunnable.startMovingToPane(targetPane, listener,
                    waitForInteractingEnds)) {
                Log.w(LOG_TAG, "Duplicate calls to moveToPane(int, PaneMovementListener, boolean)?");
            }
        }
    }

    /**
     * Stops the ongoing movement initiated via
     * moveToPane(int, PaneMovementListener, boolean).
     *
     * @hide
     */
    public void stopMovingToPane() {
        // The runnable is dropped so that the next moveToPane call creates a fresh one.
        if (mMovingToPaneRunnable != null) {
            mMovingToPaneRunnable.stopMovingToPane();
            mMovingToPaneRunnable = null;
        }
    }

    /**
     * @return True if the PaneView is moving horizontally.
     * @hide
     */
    public boolean isMoving() {
        return (mMovingToPaneRunnable != null && mMovingToPaneRunnable.isMoving());
    }

    /**
     * Take position to a pane.
     *
     * @param pane the pane position, range from [0, n-1], where n is
     *             the number of panes
     * @return True if the moving started
     * @hide
     */
    public boolean moveToPane(int pane) {
        final boolean moving;
        if (pane < minPaneIndex() || pane > maxPaneIndex()) {
            moving = false;
        } else {
            final long currentTime = SystemClock.uptimeMillis();
            float position = mPaneDynamics.getPosition();
            float velocity = mPaneDynamics.getVelocity();
            // Keeps the current position and velocity, so a move started mid-fling continues
            // smoothly.
            mPaneDynamics.setState(position, velocity, currentTime);
            // Collapsing min and max onto the target makes it the only position in range for the
            // dynamics.
            mPaneDynamics.setMaxPosition(pane);
            mPaneDynamics.setMinPosition(pane);
            startDynamicsRunnable();
            moving = true;
        }
        return moving;
    }

    /**
     * Move to left pane
     *
     * @return true if the move started
     * @hide
     */
    public boolean moveToLeftPane() {
        // In mirrored mode, left is the higher pane index.
        return mDoMirror ? moveToPane(getCurrentPane() + 1) : moveToPane(getCurrentPane() - 1);
    }

    /**
     * Move to right pane
     *
     * @return true if the move started
     * @hide
     */
    public boolean moveToRightPane() {
        return mDoMirror ? moveToPane(getCurrentPane() - 1) : moveToPane(getCurrentPane() + 1);
    }

    /**
     * Move to next pane
     *
     * @return true if the move started
     * @hide
     */
    public boolean moveToNextPane() {
        return moveToPane(getCurrentPane() + 1);
    }

    /**
     * Move to previous pane
     *
     * @return true if the move started
     * @hide
     */
    public boolean moveToPreviousPane() {
        return moveToPane(getCurrentPane() - 1);
    }

    /**
     * Start transform of the PaneView components
     *
     * @param transformer The transformer to use, or null to stop transforming.
     * @hide
     */
    public void transform(Transformer transformer) {
        if (mTransformer != null) {
            mTransformer.cleanup();
        }
        mTransformer = transformer;

        if (mTransformer != null) {
            // super is called so that mFocusDesired keeps the caller's setting, which is restored
            // when the transform ends.
            super.setFocusable(false);
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            // setupTransformer runs from onLayout after this layout request.
            requestLayout();
        } else {
            updatePanePosition();
            startDynamicsRunnable();

            setFocusable(mFocusDesired);
            setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        }
    }

    private void setupTransformer() {
        // If setup is declined, the transformer is released and normal drawing continues.
        if (mTransformer.beginSetup(getWidth(), getHeight())) {
            Rect tempRect = RectPool.obtainRect();
            for (AdapterItem item : mItems.values()) {
                tempRect.set(item.location.drawRect);
                // Rects are handed over in view coordinates: pane offset, scroll and padding are
                // all applied.
                tempRect.offset(getPaneXOffset(mPaneDynamics.getPosition(), item.location.pane),
                        -getScrollOffset());

                tempRect.offset(getPaddingLeft(), getPaddingTop());

                Object obj = mAdapter.getItem(item.position);

                mTransformer.setupItem(obj, tempRect);
            }
            RectPool.recycleRect(tempRect);

            // Any selection is cleared before the transformer takes over drawing.
            setSelectedItem(null);

            mTransformer.finishSetup();
        } else {
            mTransformer.cleanup();
            mTransformer = null;
        }
    }

    /**
     * Set the touch locked state to the given value.
     *
     * @param value True locks touches on PaneView. Otherwise unlocks.
     * @hide
     */
    public void setTouchLocked(boolean value) {
        mTouchIsLocked = value;
        if (mTouchIsLocked) {
            mGestureDetector.cancelTouch();
            mGestureDetector.cancelLongPress();
        }
    }

    /**
     * @return The touch locked state.
     * @hide
     */
    public boolean isTouchLocked() {
        return mTouchIsLocked;
    }

    /*
    * Overrides for checking padding rejection.
    */

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        mGestureDetector.cancelLongPress();
    }

    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        // Hover events over the padding are rejected without being dispatched.
        if (mRejectPaddingTouch) {
            float xx = event.getX();
            float yy = event.getY();

            if (xx < getPaddingLeft() || yy < getPaddingTop()
                    || xx > getWidth() - getPaddingRight()
                    || yy > getHeight() - getPaddingBottom()) {
                return false;
            } else {
                return super.dispatchHoverEvent(event);
            }
        } else {
            return super.dispatchHoverEvent(event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mRejectPaddingTouch) {
            float xx = event.getX();
            float yy = event.getY();

            if (xx < getPaddingLeft() || yy < getPaddingTop()
                    || xx > getWidth() - getPaddingRight()
                    || yy > getHeight() - getPaddingBottom()) {
                // Touches on the padding cancel any gesture in progress and are not handled.
                mGestureDetector.cancelTouch();
                return false;
            }
        }

        // While locked, events are still consumed but ignored.
        if (!mTouchIsLocked) {
            mGestureDetector.onTouchEvent(event);
        }

        // Always true so that the rest of the gesture keeps arriving here.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!mTouchIsLocked) {
            mGestureDetector.onTouchEvent(event);
        }

        // The gesture is stolen from children only once it turns into a drag, or while touch is
        // locked.
        return mGestureDetector.isDragging() || mTouchIsLocked;
    }

    /**
     * Sets the mirrored drawing of items.
     *
     * @param value Set to true if the direction of the view should be mirrored.
     * @hide
     */
    public void setDoMirror(boolean value) {
        mDoMirror = value;
    }

    /**
     * @return Returns true if mirrored mode is on.
     * @hide
     */
    public boolean isDoMirror() {
        return mDoMirror;
    }

    /**
     * @return The velocityThreshold of the DetectGesture.
     * @hide
     */
    public int getVelocityThreshold() {
        return mVelocityThreshold;
    }

    /**
     * @param threshold The Velocity Threshold.
     * @hide
     */
    public void setVelocityThreshold(int threshold) {
        mVelocityThreshold = threshold;
    }

    /**
     * Check if a particular pane contains any enabled-items
     *
     * @param pane The pane to check
     * @hide
     */
    public boolean hasEnabledItems(int pane) {
        boolean hasEnabledItems = false;
        for (AdapterItem item : mItems.values()) {
            if (item.location.pane == pane) {
                if (mAdapter.isEnabled(item.position)) {
                    hasEnabledItems = true;
                    break;
                }
            }
        }
        return hasEnabledItems;
    }

    /**
     * Sets the prevention of external focus on the PaneView.
     * Will block focus from external sources from taking focus.
     *
     * @param value Set to true if external focus should be prevented.
     * @hide
     */
    public void setPreventExternalFocus(boolean value) {
        mPreventExternalFocus = value;
    }

    /**
     * Sets the preference of external focus on the PaneView.
     * Will allow focus from external sources to take focus.
     *
     * @param value Set to true if external focus should be preferred.
     * @hide
     */
    public void setPreferExternalFocus(boolean value) {
        mPreferExternalFocus = value;
    }

    /**
     * Enables scrolling to a child view on the y-axis when it gets focus.
     *
     * @param value Set to true to scroll vertically to focused views.
     * @hide
     */
    public void setVerticalScrollEnabled(boolean value) {
        mVerticalScrollEnabled = value;
    }

    /**
     * Sets the use of a targeted blit PorterDuff mode SRC for the item views.
     * Note that only components not using the background drawable will have
     * performance improvements from this.
     *
     * @param value Set to true if the srcBlit feature should be used.
     * @hide
     */
    public void setSrcBlit(boolean value) {
        mSrcBlit = value;
        if (mSrcBlitPaint == null) {
            createSrcBlitPaint();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // mMarginF is only applied here, so a new pane margin takes effect at the next size
        // change. For example, w 1000 and margin 0.2 give 1200; margin -1 gives 0.
        mWidthWithMargin = (int) (w + w * mMarginF);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        for (AdapterItem item : mItems.values()) {
            // OR-ing the size with EXACTLY gives the same spec as makeMeasureSpec(size, EXACTLY)
            // for non-negative sizes.
            if (item.view != null) {
                // measure the child
                item.view.measure(
                        item.location.drawRect.width() | MeasureSpec.EXACTLY,
                        item.location.drawRect.height() | MeasureSpec.EXACTLY);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        float paneIndex = mPaneDynamics.getPosition();
        Rect viewRect = RectPool.obtainRect();
        viewRect.set(0, 0, right - left, bottom - top);

        // Items with a renderer are laid out even when off-screen, because the animation may still
        // draw them.
        for (AdapterItem item : mItems.values()) {
            // remove non-visible item views
            if (item.renderer == null
                    && !isLocationVisible(item.location, paneIndex)) {
                if (item.view != null) {
                    removeOrDetachItemView(item);
                }
            } else {
                layoutItem(item, paneIndex);
            }
        }

        // Recomputed after layout, when getHeight() reflects the current size.
        updateMaxScroll(mItems.values());

        // Transformer setup waits for this layout so that the item rects it receives are final.
        if (mTransformer != null && !mTransformer.isSetupFinished()) {
            setupTransformer();
        }
        RectPool.recycleRect(viewRect);

        // mInvalidRect has accumulated the bounds of the items just laid out.
        invalidate(mInvalidRect);

        if (mOnLayoutListener != null) {
            mOnLayoutListener.onLayout();
        }
    }

    /*
     * Overrides for vertical scroll
     */

    @Override
    protected int computeVerticalScrollExtent() {
        // All three scrollbar values are scaled by 1000 so that fractional scroll positions
        // survive the int cast. Example with max 2 and position 2.5: extent 500, offset 2500,
        // range 3000.
        if (mMaxScroll == 0) {
            return 0;
        } else {
            final float scrollPosition = mScrollDynamics.getPosition();

            // Normalize scrollPosition to [0, mMaxScroll]
            final float value = MathUtil.clamp(scrollPosition, 0, mMaxScroll);

            // The amount of scroll that goes beyond boundaries
            final float deltaValue = Math.abs(value - scrollPosition);

            // The extent shrinks by the overscroll amount, so the thumb gets shorter while
            // rubber-banding.
            return (int) (1000 * (1 - deltaValue));
        }
    }

    @Override
    protected int computeVerticalScrollOffset() {
        if (mMaxScroll == 0) {
            return 0;
        } else {
            final float scrollPosition = mScrollDynamics.getPosition();

            // Normalize scrollPosition to [0, mMaxScroll]
            final float value = MathUtil.clamp(scrollPosition, 0, mMaxScroll);

            // The amount of scroll that goes beyond boundaries
            final float deltaValue = Math.abs(value - scrollPosition);

            // Above the max the offset follows the raw position. Below 0 it stays at 0 and only
            // the extent shrinks.
            if (scrollPosition > mMaxScroll) {
                return (int) (1000 * (value + deltaValue));
            } else {
                return (int) (1000 * value);
            }
        }
    }

    @Override
    protected int computeVerticalScrollRange() {
        if (mMaxScroll == 0) {
            return 0;
        } else {
            // The range includes one extra unit for the visible page, so the extent of 1000 at
            // rest fits into it.
            return (int) (1000 * (mMaxScroll + 1));
        }
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        return 1f;
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        return 1f;
    }

    /**
     * Returns the drawing rect inset by the focus padding
     *
     * @param rect The Rect to put the drawing rect
     */
    @Override
    public void getDrawingRect(Rect rect) {
        super.getDrawingRect(rect);
        rect.left += mFocusPaddingLeft;
        rect.top += mFocusPaddingTop;
        rect.right -= mFocusPaddingRight;
        rect.bottom -= mFocusPaddingBottom;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Left greater than right makes the rect empty, so the first union in this frame replaces
        // it instead of extending last frame's bounds.
        mInvalidRect.set(getWidth(), getHeight(), 0, 0);
        drawBackplate(canvas);

        if (mTransformer == null || !mTransformer.isSetupFinished()) {
            // This has to run before drawItems, because it sets mItemBackgroundDrawn, which
            // decides whether the SRC blit may be used.
            drawSelectedItemBackground(canvas);

            float paneIndex = mPaneDynamics.getPosition();

            // Deleted items are drawn first so that the live items end up on top of them.
            drawDeletedItems(canvas, paneIndex);
            drawItems(canvas, paneIndex);
        } else {
            drawUsingTransformer(canvas);
        }

        // The focus rect for PaneView itself is drawn last, on top of all items.
        drawFocusRect(canvas);
    }

    protected void drawSelectedItemBackground(Canvas canvas) {
        if (mSelectedItem != null
                && mSelectedItem.view != null
                && mSelectedItem.view.isFocused()
                && !mAdapter.isInteractive(mSelectedItem.position)
                && mAdapter.isEnabled(mSelectedItem.position)) {
            final Rect drawRect = RectPool.obtainRect();
            drawRect.set(mSelectedItem.location.drawRect);
            drawRect.offset(getPaneXOffset(mPaneDynamics.getPosition(), mSelectedItem.location.pane)
                    + getPaddingLeft(), -getScrollOffset() + getPaddingTop());
            drawDrawable(canvas, mFocusedItemDrawable, drawRect);
            // drawItem reads this flag during the same frame.
            mItemBackgroundDrawn = true;
            RectPool.recycleRect(drawRect);
        } else {
            mItemBackgroundDrawn = false;
        }
    }

    private void setStandardRenderer(AdapterItem item) {
        item.renderer = mRendererFactory.getStandardRenderer(item.position);
        if (item.renderer != null) {
            // Start the data animator
            Rect itemDrawRect = RectPool.obtainRect();
            item.rendererIsStandard = true;
            itemDrawRect.set(item.location.drawRect);
            // Standard renderers start in absolute pane coordinates, with no scroll offset;
            // drawItemUsingRenderer translates the canvas to match.
            itemDrawRect.offset(getPaneXOffset(0, item.location.pane) + getPaddingLeft(),
                    getPaddingTop());
            item.renderer.start(itemDrawRect, 0, 0,
                    SystemClock.uptimeMillis());
            RectPool.recycleRect(itemDrawRect);
        }
    }

    /**
     * Draw the backplate behind the current and the next pane.
     *
     * @param canvas The canvas onto which to draw.
     */
    protected void drawBackplate(Canvas canvas) {
        if (mBackplate != null) {
            int backplateWidth = mBackplateWidth != 0 ? mBackplateWidth : getWidth();
            int height = getHeight();
            mBackplate.setBounds(0, 0, backplateWidth, height);

            // Draw backplate current pane
            int currentPane = (int) mPaneDynamics.getPosition();
            // Nothing is drawn for the current pane when the position is outside [0,
            // mNumberOfPanes).
            if (currentPane >= 0 && currentPane < mNumberOfPanes) {
                canvas.save();
                int offset = mBackplateOffsetX + getPaneRelativeOffset(currentPane);
                canvas.translate(offset, 0);
                mBackplate.draw(canvas);
                canvas.restore();
                mInvalidRect.union(offset, 0, offset + backplateWidth, height);
            }

            // Draw backplate next pane
            if (currentPane < maxPaneIndex()) {
                canvas.save();
                int offset = mBackplateOffsetX + getPaneRelativeOffset(currentPane + 1);
                canvas.translate(offset, 0);
                mBackplate.draw(canvas);
                canvas.restore();
                mInvalidRect.union(offset, 0, offset + backplateWidth, height);
            }
        }
    }

    private void drawFocusRect(Canvas canvas) {
        if (isFocused()) {
            Rect drawRect = RectPool.obtainRect();
            getDrawingRect(drawRect);
            drawDrawable(canvas, mFocusedItemDrawable, drawRect);
            RectPool.recycleRect(drawRect);
        }
    }

    private void drawDebugRect(Canvas canvas) {
    }

    /**
     * A listener that notifies of the fling state changes.
     *
     * @hide
     */
    public interface FlingStateListener {
        /**
         * Called when the fling state changes
         *
         * @param flinging The new state
         */
        void onFlingStateChanged(boolean flinging);
    }

    /**
     * Sets the listener used to notify when the fling state changes.
     *
     * @param listener Listener used to receive fling state events
     * @hide
     */
    public void setFlingStateListener(FlingStateListener listener) {
        mFlingStateListener = listener;
    }

    /**
     * Scale down the view
     *
     * @param view the view to scale down
     */
    private void scaleDown(View view) {
        if (view != null) {
            view.animate().scaleX(SCALE_PARAM).scaleY(SCALE_PARAM)
                    .alpha(ALPHA_PARAM).setDuration(PRESS_ANIMATION_DURATION).start();
        }
    }

    /**
     * Scale up the view
     *
     * @param view the view to scale up
     */
    private void scaleUp(View view) {
        if (view != null) {
            view.animate().scaleX(1f).scaleY(1f)
                    .alpha(1f).setDuration(PRESS_ANIMATION_DURATION);
        }
    }

    private GestureDetector.GestureListener createGestureListener() {
        return new GestureDetector.GestureListener() {
            private boolean horizontalDrag;

            @Override
            public void onTouchStart(int x, int y) {
                // A touch stops the running simulation, so it catches a moving view at its current
                // position.
                stopDynamicsRunnable();

                final AdapterItem item = getContainingItem(x, y);
                // Pressing applies the press scale and alpha only to enabled, non-interactive
                // items.
                setSelectedItem(item, true);
            }

            @Override
            public void onTouchEnd() {
                setSelectedItem(null);
                // Restarts the simulation so the view can settle. No interaction is started here;
                // only drags start one.
                startDynamicsRunnable(false);
            }

            @Override
            public boolean onLongPress(int x, int y) {
                boolean handled = false;
                if (mSelectedItem != null) {
                    final OnItemLongClickListener listener = getOnItemLongClickListener();
                    if (listener != null && mSelectedItem.view != null) {
                        listener.onItemLongClick(
                                PaneView.this,
                                mSelectedItem.view, mSelectedItem.position, mSelectedItem.id);
                        // The selection is cleared so that the press state is reset and no click
                        // follows the long press.
                        setSelectedItem(null);
                        handled = true;
                    }
                } else {
                    if (mPaneViewTouchListener != null) {
                        handled = mPaneViewTouchListener.onLongPress(x, y);
                    }
                }

                return handled;
            }

            @Override
            public void onFling(float velocityX, float velocityY) {
                if (mFlingStateListener != null) {
                    mFlingStateListener.onFlingStateChanged(true);
                }

                if (horizontalDrag) {
                    // The velocity is negated because a finger moving left advances the position.
                    float velocity = pixelsToPosition(-velocityX);
                    float position = mPaneDynamics.getPosition();
                    final long time = SystemClock.uptimeMillis();
                    mPaneDynamics.setState(position, velocity, time);

                    // Snapping starts from the nearest pane within range. For example, position
                    // 2.3 gives pane 2.
                    float snapPosition = MathUtil.clamp(Math.round(position),
                            minPaneIndex(), maxPaneIndex());
                    // A fast enough fling pushes the snap one pane further. At 2.3 with velocityX
                    // below -mVelocityThreshold (mDoMirror off), the target becomes 3.
                    snapPosition = updateSnapPosition(velocityX, position, snapPosition);

                    // With max and min equal to the snap pane, that pane is the only position in
                    // range.
                    mPaneDynamics.setMaxPosition(snapPosition);
                    mPaneDynamics.setMinPosition(snapPosition);
                } else {
                    float velocity = scrollPixelsToPosition(-velocityY);
                    float position = mScrollDynamics.getPosition();
                    final long time = SystemClock.uptimeMillis();
                    mScrollDynamics.setState(position, velocity, time);

                    // A vertical fling keeps the whole scroll range [0, mMaxScroll] as its bounds.
                    mScrollDynamics.setMaxPosition(mMaxScroll);
                    mScrollDynamics.setMinPosition(0);
                }
            }

            @Override
            public void onClick(int x, int y) {
                handleClick(x, y);
            }

            @Override
            public void onHorizontalDrag(int velocityX) {
                interactionStart();
                // Once a drag has started, ancestors are stopped from intercepting the rest of the
                // gesture.
                getParent().requestDisallowInterceptTouchEvent(true);

                horizontalDrag = true;

                float position = mPaneDynamics.getPosition();

                // Beyond the first or last pane only 40% of the drag distance is applied. At 1200
                // px per pane, a 100 px move shifts 0.033 panes instead of 0.083.
                if (position < minPaneIndex() || position > maxPaneIndex()) {
                    velocityX *= RUBBER_BAND_FACTOR;
                }

                float relTranslate = pixelsToPosition(velocityX);

                final long time = SystemClock.uptimeMillis();
                // Dragging sets the position directly with zero velocity; onFling supplies the
                // velocity afterwards.
                mPaneDynamics.setState(position - relTranslate, 0f, time);
                updatePanePosition();
            }

            @Override
            public void onVerticalDrag(int velocity) {
                interactionStart();
                getParent().requestDisallowInterceptTouchEvent(true);

                horizontalDrag = false;

                float position = mScrollDynamics.getPosition();
                // The same 40% damping applies above mMaxScroll or below 0.
                if (position < 0 || position > mMaxScroll) {
                    velocity *= RUBBER_BAND_FACTOR;
                }

                float relTranslate = scrollPixelsToPosition(velocity);
                final long time = SystemClock.uptimeMillis();
                mScrollDynamics.setState(position - relTranslate, 0f, time);
                updatePanePosition();
            }

            @Override
            public void onNotClickOrLongPress() {
                setSelectedItem(null);
            }

            @Override
            public void onSecondaryClick(int x, int y) {
                if (mPaneViewTouchListener != null && getContainingItem(x, y) == null) {
                    mPaneViewTouchListener.onSecondaryClick(x, y);
                }
            }
        };
    }

    /**
     * Handles independent item and PaneView's tap and hold events.
     *
     * @param x The x coordinate.
     * @param y The y coordinate.
     */
    protected void handleClick(int x, int y) {
        // A disabled or interactive selected item absorbs the tap. The touch listener hears only
        // about taps that hit no item.
        if (mSelectedItem != null
                && mSelectedItem.view != null
                && !mAdapter.isInteractive(mSelectedItem.position)
                && mAdapter.isEnabled(mSelectedItem.position)) {
            clickItem(mSelectedItem);
        } else if (mSelectedItem == null) {
            notifyTouchListener(x, y);
        }
    }

    /**
     * Restore the scale of the item view and notify the item click
     * after the pressed state duration.
     *
     * @param item The item you want to click.
     */
    private void clickItem(AdapterItem item) {
        // View, position and id are captured now, so a data change during the delay does not
        // retarget the click.
        final View v = item.view;
        final int pos = item.position;
        final long id = item.id;
        // The click is delayed by the pressed-state duration so the press feedback is visible
        // before the click is handled.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setScaleX(1f);
                v.setScaleY(1f);
                PaneView.this.performItemClick(v, pos, id);
            }
        }, ViewConfiguration.getPressedStateDuration());
    }

    /**
     * Handles independent PaneView tap and hold events.
     * Notifies connected TouchListener
     *
     * @param x The x coordinate.
     * @param y The y coordinate.
     */
    protected void notifyTouchListener(int x, int y) {
        if (mPaneViewTouchListener != null) {
            mPaneViewTouchListener.onClick(x, y);
        }
    }

    private float updateSnapPosition(float velocityX, float position, float snapPosition) {
        float tmpSnapPosition = snapPosition;
        if (!mDoMirror) {
            // Negative velocityX means the finger moves left, towards higher panes; mirrored mode
            // reverses this. The rounded pane must still lie behind the position in the fling
            // direction.
            if (velocityX < -mVelocityThreshold
                    && position > snapPosition
                    && snapPosition < maxPaneIndex()) {
                tmpSnapPosition += 1;
            } else if (velocityX > mVelocityThreshold
                    && position < snapPosition
                    && snapPosition > minPaneIndex()) {
                tmpSnapPosition -= 1;
            }
        } else {
            if (velocityX < -mVelocityThreshold
                    && position < snapPosition
                    && snapPosition > minPaneIndex()) {
                tmpSnapPosition -= 1;
            } else if (velocityX > mVelocityThreshold
                    && position > snapPosition
                    && snapPosition < maxPaneIndex()) {
                tmpSnapPosition += 1;
            }
        }
        return tmpSnapPosition;
    }

    /**
     * Iterates through the available paneItems and returns the item at
     * position x, y on the screen.
     *
     * @param x The x coordinate on the screen.
     * @param y The y coordinate on the screen.
     * @return The PaneItem touching the point x, y.
     */
    private AdapterItem getContainingItem(int x, int y) {
        AdapterItem containingItem = null;

        Rect rect = RectPool.obtainRect();
        // The hit test uses each view's current bounds, including offsets from updatePanePosition.
        // Among overlapping items the first one in map iteration order wins, not the one with the
        // highest z order.
        for (AdapterItem item : mItems.values()) {
            if (item.view != null && isItemEnabled(item)) {
                item.view.getHitRect(rect);
                if (rect.contains(x, y)) {
                    containingItem = item;
                    break;
                }
            }
        }
        RectPool.recycleRect(rect);

        return containingItem;
    }

    /**
     * @param item Which view is affected
     * @return true if the view involved is enabled
     */
    private boolean isItemEnabled(AdapterItem item) {
        // With no adapter every item counts as disabled.
        return (mAdapter != null && mAdapter.isEnabled(item.position));
    }

    /**
     * Create the runnable in charge of the physical simulations. It will be
     * enabled by startDynamicsRunnable.
     */
    private void createDynamicsRunnable() {
        // Runs one simulation step per post. It reposts itself with FRAME_DELAY until both
        // dynamics are at rest, then clears mNewFrameScheduled and ends the interaction.
        mDynamicsRunnable = new Runnable() {
            @Override
            public void run() {
                final long currentTime = SystemClock.uptimeMillis();

                // Both dynamics are advanced to the same timestamp before positions are applied to
                // the views.
                mPaneDynamics.update(currentTime);
                mScrollDynamics.update(currentTime);

                updatePanePosition();

                // Tolerances are in pane units. At mWidthWithMargin 1200, 0.001 is about 1.2 px.
                if (mPaneDynamics.isAtRest(POSITION_TOLERANCE, VELOCITY_TOLERANCE)
                        && mScrollDynamics.isAtRest(POSITION_TOLERANCE, VELOCITY_TOLERANCE)) {
                    // Called only once both are at rest, before the interaction is reported as
                    // ended.
                    mPaneDynamics.adjustPositionAndVelocity();
                    mScrollDynamics.adjustPositionAndVelocity();

                    mNewFrameScheduled = false;

                    if (mFlingStateListener != null) {
                        mFlingStateListener.onFlingStateChanged(false);
                    }
                    // This is the only place a settled animation ends an interaction.
                    // interactionEnd can in turn drive a waiting MovingToPaneRunnable.
                    if (mIsInteracting) {
                        interactionEnd();
                    }
                } else {
                    mNewFrameScheduled = true;
                    mViewCompat.postOnAnimation(this, FRAME_DELAY);
                }
            }
        };
    }

    /**
     * Posts the dynamics runnable and starts a new interaction.
     */
    private void startDynamicsRunnable() {
        startDynamicsRunnable(true);
    }

    /**
     * Posts the dynamics runnable and optionally starts a new interaction.
     *
     * @param interactionStart Starts a new interaction if true
     */
    private void startDynamicsRunnable(boolean interactionStart) {
        if (interactionStart) {
            interactionStart();
        }
        // Set before posting so that drawItems, while the runnable is pending, widens mInvalidRect
        // instead of posting its own invalidation.
        mNewFrameScheduled = true;
        post(mDynamicsRunnable);
    }

    /**
     * Stops the current scroll dynamics.
     */
    private void stopDynamicsRunnable() {
        mNewFrameScheduled = false;
        removeCallbacks(mDynamicsRunnable);
    }

    /**
     * Starts an interaction and alerts the interaction listener.
     */
    private void interactionStart() {
        // Repeated starts during one interaction notify the listener once.
        if (!mIsInteracting) {
            mIsInteracting = true;

            if (mInteractionListener != null) {
                mInteractionListener.onInteractionStart();
            }
        }
    }

    /**
     * Stops an interaction and alerts the interaction listener.
     */
    protected void interactionEnd() {
        if (mIsInteracting) {
            // Cleared before the moving runnable runs, so that its !isInteracting() check sees the
            // interaction as over.
            mIsInteracting = false;
            // In waiting mode the movement is stepped from here. The pending delayed post is
            // removed after run(), so the next step comes from the next interactionEnd, which
            // moveToPane(int) triggers by starting a new interaction.
            if (mMovingToPaneRunnable != null && mMovingToPaneRunnable.isWaitingForInteractionEnds()) {
                mMovingToPaneRunnable.run();
                removeCallbacks(mMovingToPaneRunnable);
            }
            if (mInteractionListener != null) {
                mInteractionListener.onInteractionEnd();
            }
        }
    }

    /**
     * A rectangle is intersecting the visible area if at least one pixel is
     * visible.
     *
     * @param rect The rect to check
     * @return True if the provided rect is fully or partly visible
     */
    protected boolean isRectVisible(Rect rect) {
        return rect.intersects(0, 0, getWidth(), getHeight());
    }

    /**
     * Iterates the adapter and update every view.
     */
    protected void updatePanePosition() {
        float paneId = mPaneDynamics.getPosition();
        int yOffset = -getScrollOffset() + getPaddingTop();
        int tmpPaneId = -1;
        int panePosition = 0;

        Rect drawRect = RectPool.obtainRect();

        int size = mItemsSorted.size();
        for (int i = 0; i < size; i++) {
            AdapterItem item = mItemsSorted.get(i);

            // Only valid because mItemsSorted is grouped by pane. For example, with
            // mWidthWithMargin 1200 and position 1.25, pane 2 gives 900 plus the left padding, and
            // that value is reused for every item of pane 2.
            if (item.location.pane != tmpPaneId) {
                panePosition = getPaneXOffset(paneId, item.location.pane) + getPaddingLeft();
                tmpPaneId = item.location.pane;
            }

            drawRect.set(item.location.drawRect);
            drawRect.offset(panePosition, yOffset);

            if (isRectVisible(drawRect)) {
                if (item.view != null) {
                    // A view with no parent was detached or removed earlier and has to be attached
                    // again before it can be positioned and drawn.
                    if (item.view.getParent() == null) {
                        // after being detached/removed, view needs to be re-added
                        addViewAndLayoutParams(item.view);
                        item.detachedView = null;
                        updateLayerType(item);
                    }

                    // Views are moved by offsetting their current bounds, which avoids a layout
                    // pass on every animation frame.
                    item.view.offsetLeftAndRight(drawRect.left - item.view.getLeft());
                    item.view.offsetTopAndBottom(drawRect.top - item.view.getTop());
                } else {
                    ensureItemView(item, drawRect, true);
                }

                unionInvalidRectWithView(item.view);
            } else if (item.view != null
                    && (item.renderer == null
                    || (item.renderer != null && item.rendererIsStandard))
                    && !item.view.isFocused()) {
                // Off-screen views are released only when they have no renderer or a standard one,
                // and are not focused. A running non-standard animation, or the focused view,
                // keeps its view.
                removeRenderer(item);
                removeOrDetachItemView(item);
            }
        }

        if (mBackplate != null) {
            int backplateWidth = mBackplateWidth != 0 ? mBackplateWidth : getWidth();
            int height = getHeight();

            int currentPane;
            // A plain cast truncates toward zero, so -0.5 would become 0. floor gives -1, and then
            // the next pane, 0, is still added to the invalid rect.
            if (paneId >= 0) {
                currentPane = (int) paneId;
            } else {
                currentPane = (int) FloatMath.floor(paneId);
            }

            // current pane
            if (currentPane >= minPaneIndex() && currentPane <= maxPaneIndex()) {
                int offset = mBackplateOffsetX + getPaneRelativeOffset(currentPane);
                mInvalidRect.union(offset, 0, offset + backplateWidth, height);
            }

            // next pane
            if (currentPane < maxPaneIndex()) {
                int offset = mBackplateOffsetX + getPaneRelativeOffset(currentPane + 1);
                mInvalidRect.union(offset, 0, offset + backplateWidth, height);
            }
        }

        RectPool.recycleRect(drawRect);

        if (mScrollListener != null && shouldNotifyScrollListener()) {
            mScrollListener.onScroll(paneId, mNumberOfPanes);
        }

        // The scroll bars are refreshed on every position update so they show during programmatic
        // moves too.
        awakenScrollBars(0, false);
        invalidate(mInvalidRect);
    }

    /**
     * Helper method for retrieving the visible items' adapter positions.
     *
     * @return An ArrayList<Integer>, the adapter positions of the visible items.
     */
    public ArrayList<Integer> getVisibleItems() {
        ArrayList<Integer> items = new ArrayList<Integer>();

        float paneId = mPaneDynamics.getPosition();
        Rect drawRect = RectPool.obtainRect();
        for (AdapterItem item : mItems.values()) {
            if (item.view != null) {
                // Visible view
                drawRect.set(item.location.drawRect);
                drawRect.offset(getPaneXOffset(paneId, item.location.pane) + getPaddingLeft(),
                        -getScrollOffset() + getPaddingTop());

                if (drawRect.intersects(0, 0, getWidth(), getHeight())) {
                    items.add(item.position);
                }
            }
        }
        RectPool.recycleRect(drawRect);

        return items;
    }

    /**
     * Called when the underlying data changes.
     *
     * @param animate Toggles if animation is to be enabled
     */
    protected void onDataChanged(boolean animate) {
        HashMap<Long, AdapterItem> newItems;
        HashMap<Long, AdapterItem> oldItems;
        // One map becomes the target for the new item set. The other becomes the source of
        // reusable items, and after getAdapterItems it holds only the items that disappeared.
        if (mItems.equals(mItems1)) {
            newItems = mItems2;
            oldItems = mItems1;
        } else {
            newItems = mItems1;
            oldItems = mItems2;
        }

        // The target map must be emptied first, and its locations returned to the pool, before it
        // is refilled.
        clearItems(newItems);

        if (mAdapter != null) {
            mNumberOfPanes = mAdapter.getNumberOfPanes();
            getAdapterItems(newItems, oldItems, animate);
        } else {
            mNumberOfPanes = 0;
        }

        // Whatever getAdapterItems did not claim from oldItems no longer exists in the adapter.
        // Those items are handed off for delete animation or view removal.
        if (!oldItems.isEmpty()) {
            handleDeletedItems(oldItems, animate);
        }

        // Swap only after handleDeletedItems, so that the items being deleted can still reach
        // their views and the selection.
        mItems = newItems;

        // Sort the items by z order, then (stable sort) by pane order
        mItemsSorted.clear();
        mItemsSorted.addAll(mItems.values());
        Collections.sort(mItemsSorted, sZOrderComparator);
        // Collections.sort is stable, so this second sort keeps the z order inside each pane and
        // yields pane-major order. updatePanePosition depends on that grouping, because it only
        // recomputes the pane offset when the pane changes between neighbours.
        Collections.sort(mItemsSorted, sPaneOrderComparator);

        if (mScrollListener != null && shouldNotifyScrollListener()) {
            mScrollListener.onScroll(mPaneDynamics.getPosition(), mNumberOfPanes);
        }

        // Keeps the position inside the new pane range when panes were removed. With zero panes
        // maxPaneIndex() is -1, which moveToPane(int) rejects, so nothing moves.
        if (mPaneDynamics.getPosition() > maxPaneIndex()) {
            moveToPane(maxPaneIndex());
        }

        // Setup focus
        setFocusable(mFocusDesired);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        // onLayout creates, lays out or drops the views for the new item set, and also finishes
        // transformer setup.
        requestLayout();
    }

    /**
     * Extract items from the newly updated adapter
     *
     * @param newItems Target map of AdapterItems
     * @param oldItems Old map of AdapterItems used as reference. Removed items
     *                 are extracted from this Map
     * @param animate  Toggles animation
     */
    private void getAdapterItems(HashMap<Long, AdapterItem> newItems,
                                 HashMap<Long, AdapterItem> oldItems, boolean animate) {
        boolean hasStableIds = mAdapter.hasStableIds();
        // Without stable ids an old item cannot be matched to a new one. All old views are
        // dropped, the map is emptied so nothing is treated as deleted, and animation is forced
        // off.
        if (hasStableIds == false) {
            // sanity: disable animations
            animate = false;
            for (AdapterItem item : oldItems.values()) {
                if (item != null) {
                    if (item.view != null || item.detachedView != null) {
                        removeItemViewFromParent(item);
                    }
                }
            }
            oldItems.clear();
        }

        Rect itemDrawRect = RectPool.obtainRect();
        PaneLocation tempLoc = PaneLocation.obtain();

        Rect bounds = RectPool.obtainRect();
        bounds.set(0, 0, getWidth(), getHeight());

        float paneID = mPaneDynamics.getPosition();

        for (int i = 0; i < mAdapter.getCount(); i++) {
            mAdapter.getLocation(i, tempLoc);

            AdapterItem newAi = null;

            // Without stable ids the adapter position doubles as the map key.
            long id = i;
            if (hasStableIds) {
                id = mAdapter.getItemId(i);
                // Removing the match from oldItems is what leaves only deleted items behind in
                // that map.
                newAi = oldItems.remove(id);
            }

            if (newAi != null) {
                // The location of the item has changed and needs to be
                // updated
                if (!isChangingPaneIndex()
                        && mRendererFactory != null
                        && !tempLoc.equals(newAi.location) && tempLoc.sizeEquals(newAi.location)
                        && newAi.renderer == null && animate
                        && (isLocationVisible(newAi.location, paneID)
                        || isLocationVisible(tempLoc, paneID))) {
                    // Create new renderer
                    newAi.renderer = mRendererFactory.getMoveRenderer(i);
                    // The move renderer is started from the old location, because newAi.location
                    // is only overwritten below. This order must stay.
                    if (newAi.renderer != null) {
                        itemDrawRect.set(newAi.location.drawRect);
                        itemDrawRect.offset(
                                getPaneXOffset(0, newAi.location.pane) + getPaddingLeft(),
                                getPaddingTop());
                        newAi.renderer.start(itemDrawRect, 0, 0,
                                SystemClock.uptimeMillis());
                    }
                }
                // From here on the item describes the new location. Any move animation already
                // captured the old one.
                newAi.location.set(tempLoc);
                newAi.position = i;

                // Update the layer type based on the latest info from the
                // adapter:
                newAi.layerType = mAdapter.getPreferredLayerType(i);

                // Update an already active renderer.
                if (mRendererFactory != null
                        && newAi.renderer != null
                        && mStandardRenderersEnabled) {
                    mRendererFactory.updateStandardRenderer(newAi.renderer, i);
                }

                // Pending update of content in the view (or recycled view)
                if (newAi.view != null) {
                    // The view is kept but marked stale, so ensureItemView passes it to the
                    // adapter as convertView to rebind it.
                    newAi.viewValid = false;
                }
            } else {
                newAi = new AdapterItem();
                newAi.location = PaneLocation.obtain();
                newAi.location.set(tempLoc);
                newAi.position = i;
                newAi.id = id;
                newAi.layerType = mAdapter.getPreferredLayerType(i);

                if (mRendererFactory != null && animate) {
                    newAi.renderer = mRendererFactory
                            .getAddRenderer(i);
                    if (newAi.renderer != null) {
                        itemDrawRect.set(newAi.location.drawRect);
                        itemDrawRect.offset(getPaneXOffset(0, newAi.location.pane)
                                        + getPaddingLeft(),
                                getPaddingTop());
                        newAi.renderer.start(itemDrawRect, 0, 0,
                                SystemClock.uptimeMillis());
                    }
                }
            }

            // Scroll units are view widths with margin, not heights. For example, with bottom
            // 1500, height 1000 and mWidthWithMargin 1200 (mirrored or not), the new max is 500 /
            // 1200 ≈ 0.417.
            if (newAi.location.drawRect.bottom > getHeight()) {
                float newMaxScroll = scrollPixelsToPosition(
                        newAi.location.drawRect.bottom - getHeight());
                if (newMaxScroll > mMaxScroll) {
                    mMaxScroll = newMaxScroll;
                }
            }

            newItems.put(id, newAi);
        }

        // Unless keepMaxScroll is on, this recomputes the max from scratch over the new items, so
        // the running maximum above only survives in that mode.
        updateMaxScroll(newItems.values());
        RectPool.recycleRect(bounds);
        tempLoc.recycle();
        RectPool.recycleRect(itemDrawRect);
    }

    /**
     * Check if the adapter is animating a pane index change.
     * Move renderers are not used while this returns true.
     *
     * @return True if the adapter is changing panes
     */
    public boolean isChangingPaneIndex() {
        return false;
    }

    /**
     * Update the maximum scroll position
     *
     * @param values The items
     */
    private void updateMaxScroll(Collection<AdapterItem> values) {
        // While keepMaxScroll is on, mMaxScroll is left as it is. It only grows through
        // getAdapterItems.
        if (!mKeepMaxScroll) {
            final int height = getHeight();
            mMaxScroll = 0;
            for (AdapterItem item : values) {
                if (item.location.drawRect.bottom > height) {
                    // This is the overflow below the view height, converted to scroll units. 300
                    // px of overflow at mWidthWithMargin 1200 gives 0.25.
                    float newMaxScroll = scrollPixelsToPosition(
                            item.location.drawRect.bottom - height);
                    if (newMaxScroll > mMaxScroll) {
                        mMaxScroll = newMaxScroll;
                    }
                }
            }
        }
    }

    /**
     * Place deleted items in the deleted list.
     *
     * @param deletedItems Map of items that has been deleted
     * @param animate      Enables of disables animation
     */
    private void handleDeletedItems(HashMap<Long, AdapterItem> deletedItems, boolean animate) {
        // If we can delete some items, we must free the views and save the
        // renderers when possible.

        Rect itemDrawRect = RectPool.obtainRect();
        for (AdapterItem ai : deletedItems.values()) {
            // The selection must not outlive its item; its press state is reset as well.
            if (ai == mSelectedItem) {
                setSelectedItem(null);
            }

            if (ai != null) {
                if (ai.view != null) {
                    Renderer deleteRenderer = null;

                    if (mRendererFactory != null && animate) {
                        deleteRenderer = mRendererFactory
                                .getDeleteRenderer();
                    }

                    if (deleteRenderer != null) {
                        // The location is copied into a fresh pooled object, because clearItems
                        // below recycles the original.
                        Item di = new Item();
                        di.location = PaneLocation.obtain();
                        di.location.set(ai.location);
                        di.view = ai.view;
                        di.renderer = deleteRenderer;
                        itemDrawRect.set(di.location.drawRect);
                        itemDrawRect.offset(getPaneXOffset(0, di.location.pane)
                                        + getPaddingLeft(),
                                getPaddingTop());
                        di.renderer.start(itemDrawRect, 0, 0,
                                SystemClock.uptimeMillis());

                        mDeletedItems.add(di);
                    } else {
                        // Without a delete renderer the view is removed at once and not put back
                        // into the view cache.
                        removeItemViewFromParent(ai);
                    }
                } else if (ai.detachedView != null) {
                    removeItemViewFromParent(ai);
                }
            }
        }

        // Recycles the locations of all deleted items. After this call only the copies held by
        // mDeletedItems stay valid.
        clearItems(deletedItems);
        RectPool.recycleRect(itemDrawRect);
    }

    /**
     * The location is visible if is is within reach of the current view port
     *
     * @param l             The location to check
     * @param currentPaneId The current pane
     * @return True if the pane specified in the location is visible otherwise
     * false.
     */
    protected boolean isLocationVisible(PaneLocation l, float currentPaneId) {
        boolean visible;
        if (Math.abs(l.pane - currentPaneId) > mPaneToWidthRatio) {
            visible = false;
        } else {
            // The pane is within reach, check the actual rect
            Rect r = RectPool.obtainRect();
            r.set(l.drawRect);
            r.offset(getPaneXOffset(currentPaneId, l.pane), -getScrollOffset());

            visible = isRectVisible(r);

            RectPool.recycleRect(r);
        }

        return visible;
    }

    /**
     * Clean the list of all the items and recycle the linked locations.
     *
     * @param items The list to be cleaned.
     */
    private void clearItems(HashMap<Long, AdapterItem> items) {
        for (AdapterItem ai : items.values()) {
            // Locations come from a pool. Once recycled they must not be read through the item
            // again.
            ai.location.recycle();
            ai.location = null;
        }
        items.clear();
    }

    /**
     * Draw the current view
     *
     * @param canvas The canvas to draw into
     */
    private void drawUsingTransformer(Canvas canvas) {
        mTransformer.update();

        Rect translatedDrawRect = RectPool.obtainRect();
        Rect clipBounds = RectPool.obtainRect();
        clipBounds.set(0, 0, getWidth(), getHeight());
        for (AdapterItem item : mItems.values()) {
            Object obj = mAdapter.getItem(item.position);
            if (mTransformer.getDrawRect(obj, translatedDrawRect)) {
                if (Rect.intersects(clipBounds, translatedDrawRect)) {
                    if (item.view == null) {
                        layoutItem(item, item.location.pane);
                    }

                    boolean isSelected = mTransformer.isSelected(obj);

                    if (isSelected && !mAdapter.isInteractive(item.position)
                            && mAdapter.isEnabled(item.position)) {
                        drawDrawable(canvas, mSelectedItemDrawable, translatedDrawRect);
                    }

                    if (item.view != null) {
                        mTransformer.addItemToDraw(obj, item.view);
                    }
                }
            }
        }
        RectPool.recycleRect(clipBounds);
        RectPool.recycleRect(translatedDrawRect);

        if (mTransformer.draw(canvas)) {
            mViewCompat.postInvalidateOnAnimation();
        }
    }

    /**
     * Draw the drawable using bounds as current drawable bounds.
     *
     * @param canvas   Canvas used for drawing
     * @param drawable Drawable to draw
     * @param bounds   Bounds to set to drawable
     */
    private static void drawDrawable(Canvas canvas, Drawable drawable, Rect bounds) {
        if (drawable != null) {
            drawable.setBounds(bounds);
            drawable.draw(canvas);
        }
    }

    /**
     * Iterates the deleted items. If the next frame of the animation is
     * available, the renderer will draw the item. Else, it will be removed
     * and its renderer returned to mRendererFactory.
     *
     * @param canvas    The canvas on which to draw.
     * @param paneIndex Has the value of PaneView.mPaneDynamics.getPosition().
     *                  paneIndex is used to create an offset according to the current
     *                  pane.
     */
    private void drawDeletedItems(Canvas canvas, float paneIndex) {
        // Only render removing items when the deleted items list is not
        // empty.
        if (!mDeletedItems.isEmpty()) {
            Iterator<Item> iter = mDeletedItems.iterator();
            while (iter.hasNext()) {
                Item di2 = iter.next();
                final boolean nextFrameRequested = drawDeletedItem(canvas, di2, paneIndex);
                if (!nextFrameRequested) {
                    // A deleted entry is dropped once its renderer has finished. drawDeletedItem
                    // has already removed its view by then.
                    iter.remove();
                }
            }
            mViewCompat.postInvalidateOnAnimation();
        }
    }

    /**
     * Draw item renderer
     *
     * @param canvas
     * @param di
     * @param paneIndex
     * @return True if the renderer wants a new frame drawn
     */
    protected boolean drawDeletedItem(Canvas canvas, Item di, float paneIndex) {
        final boolean nextFrameRequested = drawItemUsingRenderer(canvas, di, paneIndex);
        if (!nextFrameRequested) {
            // Entries in mDeletedItems only exist when mRendererFactory was non-null, so the
            // recycle call below relies on that.
            removeItemViewFromParent(di);
            mRendererFactory.recycle(di.renderer);
            di.renderer = null;
        }
        mViewCompat.postInvalidateOnAnimation();
        return nextFrameRequested;
    }

    /**
     * Draw the items in the adapter.
     *
     * @param canvas    The canvas on which to draw.
     * @param paneIndex Has the value of PaneView.mPaneDynamics.getPosition().
     *                  paneIndex is used to create an offset according to the current
     *                  pane.
     */
    protected void drawItems(Canvas canvas, float paneIndex) {
        Rect bounds = RectPool.obtainRect();
        bounds.set(0, 0, getWidth(), getHeight());

        boolean newFramesRequested = false;

        final int nItems = mItemsSorted.size();
        for (int i = 0; i < nItems; i++) {
            final AdapterItem item = mItemsSorted.get(i);
            boolean newFrame = drawItem(canvas, bounds, paneIndex, item);
            if (newFrame) {
                newFramesRequested = true;
            }
        }

        if (newFramesRequested) {
            // A frame is already coming from the dynamics runnable, so invalidating the whole view
            // is enough. Otherwise the renderers need a posted invalidation to get their next
            // frame.
            if (mNewFrameScheduled) {
                mInvalidRect.set(0, 0, getWidth(), getHeight());
            } else {
                mViewCompat.postInvalidateOnAnimation();
            }
        }

        RectPool.recycleRect(bounds);
    }

    /**
     * Draw a single item, overide to implement customized item drawing
     *
     * @param canvas
     * @param boundsRect
     * @param paneIndex
     * @param item
     * @return True if the item requested a new frame
     */
    protected boolean drawItem(Canvas canvas, Rect boundsRect, float paneIndex, AdapterItem item) {
        boolean newFrame = false;

        if (item.view == null) {
            // skip item, hopefully drawn when layout is updated
        } else if (item.renderer != null) {
            newFrame = drawItemUsingRenderer(canvas, item, paneIndex);

            // A non-standard renderer such as add or move has just finished. It is replaced by a
            // standard renderer if enabled, and a new frame is requested so that the replacement
            // gets drawn.
            if (!newFrame && !item.rendererIsStandard) {
                // If previous renderer has removed, we have to give
                // chance to the standard renderer to show up. If the
                // renderer is already a standard renderer, we don't need
                // to do anything

                removeRenderer(item);

                // Test is location is outside
                if (!isLocationVisible(item.location, paneIndex)) {
                    removeOrDetachItemView(item);
                }

                // Create standard renderer
                if (mStandardRenderersEnabled) {
                    setStandardRenderer(item);
                }

                // Request a new frame
                newFrame = true;
            }

            if (mItemViewListener != null) {
                mItemViewListener.onViewRendered(item.position,
                        item.view);
            }
        } else {
            Bitmap drawingCache = null;

            // The SRC blend overwrites destination pixels, so it is skipped whenever a focused
            // item background was drawn underneath in this frame.
            if (mSrcBlit && !mItemBackgroundDrawn) {
                // The drawing-cache path is used only on software canvases. Hardware-accelerated
                // canvases always go through drawChild.
                if (!canvas.isHardwareAccelerated()) {
                    drawingCache = item.view.getDrawingCache(true);
                }
            }

            if (drawingCache != null) {
                srcBlitChild(canvas, item.view, drawingCache);
            } else {
                drawChild(canvas, item.view, getDrawingTime());
            }
            unionInvalidRectWithView(item.view);
        }
        return newFrame;
    }

    /**
     * Draws a child using a target PorterDuff mode SRC.
     *
     * @param canvas The canvas on which to draw.
     * @param child  The child to draw.
     * @param cache  The cache to draw the child with.
     */
    private void srcBlitChild(Canvas canvas, View child, Bitmap cache) {
        final int cl = child.getLeft();
        final int ct = child.getTop();
        final int cr = child.getRight();
        final int cb = child.getBottom();

        // Skips children lying entirely outside the current clip.
        if (!canvas.quickReject(cl, ct, cr, cb, Canvas.EdgeType.BW)) {
            int restoreTo = canvas.save();

            // draw the bitmap
            canvas.translate(cl, ct);
            canvas.clipRect(0, 0, cr - cl, cb - ct);

            canvas.drawBitmap(cache, 0, 0, mSrcBlitPaint);

            canvas.restoreToCount(restoreTo);
        }
    }

    /**
     * Creates a paint object used for targeted blit.
     */
    private void createSrcBlitPaint() {
        mSrcBlitPaint = new Paint();
        // SRC copies the cached bitmap over the destination without blending.
        mSrcBlitPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        // Set the other properties which are not needed by targeted blit.
        mSrcBlitPaint.setDither(false);
        mSrcBlitPaint.setFilterBitmap(false);
        mSrcBlitPaint.setAntiAlias(false);
    }

    /**
     * Draw a single item using the attached renderer
     *
     * @param canvas    The canvas to draw into
     * @param item      The item used
     * @param paneIndex The pane index
     * @return True if the renderer wants a have another frame
     */
    private boolean drawItemUsingRenderer(Canvas canvas, Item item, float paneIndex) {
        final boolean newFrame;
        if (item.renderer == null) {
            newFrame = false;
        } else {
            // Renderers work in absolute pane coordinates, where pane p starts at
            // getPaneXOffset(0, p) plus padding with no scroll applied. The translate below maps
            // that space onto the current view position.
            canvas.save();

            // Remove the pane offset
            canvas.translate(-getPaneXOffset(0, paneIndex), -getScrollOffset());

            // Offset to correct pane
            final Rect targetRect = RectPool.obtainRect();
            targetRect.set(item.location.drawRect);
            targetRect.offset(
                    getPaneXOffset(0, item.location.pane) + getPaddingLeft(),
                    getPaddingTop());

            // The renderer returns true while it wants more frames. Callers use false to recycle
            // or replace it.
            newFrame = item.renderer.draw(item.view, canvas,
                    targetRect, SystemClock.uptimeMillis());

            RectPool.recycleRect(targetRect);
            canvas.restore();
        }
        return newFrame;
    }

    /**
     * Layout the specific item in an empty pane
     *
     * @param ai          The item to layout
     * @param currentPane The pane to use
     */
    private void layoutItem(AdapterItem ai, float currentPane) {
        final Rect dr = RectPool.obtainRect();
        dr.set(ai.location.drawRect);
        dr.offset(getPaneXOffset(currentPane, ai.location.pane) + getPaddingLeft(),
                -getScrollOffset() + getPaddingTop());

        ensureItemView(ai, dr, true);

        unionInvalidRectWithView(ai.view);

        RectPool.recycleRect(dr);
    }

    /**
     * Extract an item view for the item.
     * Will attempt to reuse previous view if available
     * Will layout the item if addAsChild is enabled
     *
     * @param ai
     * @param dr
     * @param addAsChild
     */
    private void ensureItemView(AdapterItem ai, Rect dr, boolean addAsChild) {
        int position = ai.position;
        boolean viewChanged = false;
        boolean reattached = false;
        // With stable ids the item's id must still match its position. A mismatch means the data
        // changed without a notification, and it is reported as an exception.
        if (mAdapter.hasStableIds()
                && ai.id != mAdapter.getItemId(position)) {
            throw new IllegalStateException(
                    "ID has changed!"
                            + "A posible cause of this is that the client "
                            + "has changed the data without notifiying us "
                            + "(via the observer on the adapter)."
                            + "If the IDs are not stable, hasStableIds() "
                            + "should return false.");
        }

        View view;

        // A stale view is handed back to the adapter to be rebound. If the adapter returns a
        // different view, the old one is cached and replaced.
        if (ai.view != null && !ai.viewValid) {
            // Give the current view to the adapter to be reused.
            view = mAdapter.getView(position, ai.view, this);
            viewChanged = true;
            reattached = isViewAttachedToWindow(view);
            if (view != ai.view) {
                LogUtil.reportError(LOG_TAG,
                        "convertView does not seem to be handled efficiently by the adaptor");
                removeItemView(ai);
                addItemView(ai, view, addAsChild);
            }
            ai.viewValid = true;
        } else if (ai.view == null) {
            // New entry
            int viewType = mAdapter.getItemViewType(position);
            // New entries reuse a cached view of the same type when one is available. The cache is
            // FIFO per view type.
            view = mAdapter.getView(position,
                    removeViewFromCache(viewType), this);
            viewChanged = true;
            reattached = isViewAttachedToWindow(view);
            addItemView(ai, view, addAsChild);
        }

        // mRendererFactory must be set whenever standard renderers are enabled, because
        // setStandardRenderer uses it without a null check.
        if (ai.renderer == null && mStandardRenderersEnabled) {
            setStandardRenderer(ai);
        }

        if (ai.view != null) {
            view = ai.view;

            updateLayerType(ai);

            // Only interactive items keep their own focus setup; other views get focusability and
            // listeners from isEnabled. A reattached view is measured again only if it requested
            // layout, since it already holds a measurement.
            if (viewChanged) {
                if (!mAdapter.isInteractive(ai.position)) {
                    if (mAdapter.isEnabled(ai.position)) {
                        view.setFocusable(true);
                        view.setOnKeyListener(mItemKeyListener);
                        view.setOnFocusChangeListener(mItemFocusChangeListener);
                    } else {
                        view.setFocusable(false);
                        view.setOnKeyListener(null);
                        view.setOnFocusChangeListener(null);
                    }
                }

                // if the view changed, we have to dirty it.
                if (!reattached || view.isLayoutRequested()) {
                    // measure the child
                    view.measure(
                            ai.location.drawRect.width() | MeasureSpec.EXACTLY,
                            ai.location.drawRect.height() | MeasureSpec.EXACTLY);
                }
            }

            // layout the child
            view.layout(
                    dr.left,
                    dr.top,
                    dr.right,
                    dr.bottom);
        }
    }

    /**
     * Add item view to the item
     *
     * @param ai
     * @param view
     * @param addAsChild Detect if the view should be added as a child to the
     *                   ViewHierarchy. AddedAsChild will make UIThread cost, but the
     *                   updating of the ViewHierarchy when they are changed will happen
     *                   as part of the hierarchy update/invalidation
     */
    private void addItemView(AdapterItem ai, View view, boolean addAsChild) {
        if (view != null) {
            if (ai.view != null) {
                removeItemView(ai);
            }

            // A different view that was left detached for this item is dropped for good.
            if (ai.detachedView != null && ai.detachedView != view) {
                removeDetachedView(ai.detachedView, false);
            }

            // The view will not be added to this parent, so any leftover detached state is cleared
            // first.
            if (!addAsChild && isViewDetached(view)) {
                // The view is not added as a child, so drop it from the
                // detached state.
                removeDetachedView(view, false);
            }

            ai.view = view;
            ai.detachedView = null;

            // srcBlitChild draws from this cache, so it must be enabled on every item view.
            ai.view.setDrawingCacheEnabled(true);

            if (mItemViewListener != null) {
                mItemViewListener.onViewAdded(ai.position, view);
            }

            // With addAsChild false the view is bound but not attached. Focus search later
            // attaches the chosen one through addRootView.
            if (addAsChild) {
                addViewAndLayoutParams(view);
            }
        }
    }

    /**
     * Adds view to parent, or if view is already detached, reattach it.
     * Also ensures view's visibility is set to VISIBLE
     *
     * @param view
     */
    private void addViewAndLayoutParams(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // A detached view is reattached instead of being added again. Adding it a second time
        // would fail, because the parent still counts it as a child.
        if (isViewDetached(view)) {
            attachViewToParent(view, -1, params);
        } else {
            // addViewInLayout with preventRequestLayout true avoids a layout request for each
            // attached item.
            addViewInLayout(view, -1, params, true);
        }

        // detachItemView hides views with GONE, so a reattached view has to be made visible again.
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes or detaches the specified view from this PaneView
     * depending on the view type.
     *
     * @param ai Item to remove view from
     */
    private void removeOrDetachItemView(AdapterItem ai) {
        // Views of IGNORE_ITEM_VIEW_TYPE are only detached and later reattached, never put into
        // the cache. All other view types are removed and cached.
        if (isItemViewDetachable(ai)) {
            detachItemView(ai);
        } else {
            removeItemView(ai);
        }
    }

    /**
     * Remove the view from the adapter and add it to the reuse pool.
     *
     * @param ai
     */
    private void removeItemView(AdapterItem ai) {
        if (mItemViewListener != null) {
            mItemViewListener.onViewRemoved(ai.position, ai.view);
        }

        View view = ai.view;
        removeItemViewFromParent(ai);

        // The view type is read from the adapter at the item's current position, so it must be
        // called before the position changes.
        int viewType = mAdapter.getItemViewType(ai.position);
        addViewToCache(view, viewType);
    }

    /**
     * Remove an item view from adapter.
     *
     * @param ai Item to remove
     */
    private void removeItemViewFromParent(Item ai) {
        View view;
        if (ai.view != null) {
            view = ai.view;
        } else {
            view = ai.detachedView;
        }

        // Detached views need removeDetachedView; attached children use removeViewInLayout.
        if (isViewDetached(view)) {
            removeDetachedView(view, false);
        } else {
            removeViewInLayout(view);
        }

        ai.view = null;
        ai.detachedView = null;
    }

    /**
     * Detaches the specified view from this PaneView.
     *
     * @param ai Item to detach view from
     */
    private void detachItemView(AdapterItem ai) {
        View view = ai.view;
        // Detaches only a view that is on a window and still a child. In any other state the item
        // keeps its view.
        if (isViewAttachedToWindow(view) && !isViewDetached(view)) {
            if (mItemViewListener != null) {
                mItemViewListener.onViewRemoved(ai.position, view);
            }
            // The layer is dropped while the view is off-screen. updateLayerType restores it when
            // the view is re-added.
            view.setLayerType(View.LAYER_TYPE_NONE, null);
            view.setVisibility(View.GONE);
            detachViewFromParent(view);
            // Invariant: at most one of view and detachedView is non-null for an item.
            ai.detachedView = view;
            ai.view = null;
        }
    }

    /**
     * Views of a certain type should be detached instead of recycled
     *
     * @param ai Item to detach
     */
    private boolean isItemViewDetachable(AdapterItem ai) {
        // Ignored view types are never recycled.
        return mAdapter.getItemViewType(ai.position) == Adapter.IGNORE_ITEM_VIEW_TYPE;
    }

    /**
     * @param view the view to check
     * @return True, if the view has been detached from the hierarchy.
     */
    private static boolean isViewDetached(View view) {
        // In this class a view counts as detached when it still has a window token but no parent,
        // which is the state detachViewFromParent leaves it in.
        return isViewAttachedToWindow(view) && view.getParent() == null;
    }

    /**
     * @param view the view to check
     * @return True, if the view is attached to a host window.
     */
    private static boolean isViewAttachedToWindow(View view) {
        return (view != null) && (view.getWindowToken() != null);
    }

    /**
     * Clean up the current animation for the provided AdapterItem. This will
     * return any data animators that has been released for reuse
     *
     * @param item The item for which the animator is removed
     */
    private void removeRenderer(Item item) {
        if (item.renderer != null) {

            if (mRendererFactory != null) {
                mRendererFactory.recycle(item.renderer);
            }

            item.renderer = null;

            if (item.view != null) {
                // This amounts to "standard renderers disabled, or the removed renderer was not
                // standard". A standard renderer removed while they stay enabled leaves the layer
                // type unchanged.
                if (!mStandardRenderersEnabled
                        || (mStandardRenderersEnabled && !item.rendererIsStandard)) {
                    updateLayerType(item);
                }
            }
            item.rendererIsStandard = false;
        }
    }

    /**
     * Check the layertype and update the view.
     *
     * @param item The item for which the layer type should be updated
     */
    private void updateLayerType(Item item) {
        // A running renderer's preferred layer type overrides the adapter's type for the item.
        if (item.renderer != null) {
            int layerType = item.renderer.getPreferredLayerType();
            ensureLayerType(item.view, layerType);
        } else {
            int layerType = item.layerType;
            ensureLayerType(item.view, layerType);

            // The text view's own layer type is applied only when the item view has no layer.
            if (layerType == View.LAYER_TYPE_NONE) {
                ensureTextLayerType(item.view);
            }
        }
    }

    /**
     * Also check the preferred text layer type
     *
     * @param view The view to look for preferred text layer type in.
     */
    protected void ensureTextLayerType(View view) {
        View textView = mAdapter.findTextView(view);
        if (textView != null) {
            ensureLayerType(textView, mAdapter.getPreferredTextLayerType());
        }
    }

    /**
     * Updates view layer type if changed.
     *
     * @param view      The view to check.
     * @param layerType The layer type to set.
     */
    protected static void ensureLayerType(View view, int layerType) {
        if (layerType != view.getLayerType()) {
            view.setLayerType(layerType, null);
        }
    }

    /**
     * Add detached item view to view cache.
     *
     * @param view     View to add to cache
     * @param viewType The view type
     */
    private void addViewToCache(View view, int viewType) {
        // Views of IGNORE_ITEM_VIEW_TYPE are never cached; they are detached and reused only by
        // their own item.
        if (viewType != Adapter.IGNORE_ITEM_VIEW_TYPE) {
            LinkedList<View> list = mViewCache.get(viewType);
            if (list == null) {
                list = new LinkedList<View>();
                mViewCache.put(viewType, list);
            }
            list.addLast(view);
        }
    }

    /**
     * Retrieves one of the views of the specified type if available. Otherwise
     * null
     *
     * @param viewType The view type
     * @return The removed view. Might be null.
     */
    private View removeViewFromCache(int viewType) {
        View view = null;

        final LinkedList<View> list = mViewCache.get(viewType);

        if (list != null && !list.isEmpty()) {
            // Views are appended last and taken first, so the oldest cached view is reused first.
            view = list.removeFirst();
        }

        return view;
    }

    /**
     * Get the offset from the view's 0 coordinate to where a certain pane
     * provided should be.
     *
     * @param zeroPos The position of the 0-coordinate.
     * @param pane    Which pane that should be 0.
     * @return The offset of that pane in pixels.
     */
    protected int getPaneXOffset(float zeroPos, float pane) {
        // For example, with mWidthWithMargin 1200, zeroPos 1.25 and pane 2, the offset is
        // round(0.75 * 1200) = 900, or -900 in mirrored mode.
        return positionToPixels(pane - zeroPos);
    }

    /**
     * Convert position space to pixels.
     *
     * @param position position value in pane coordinate
     * @return The position converted in pixels
     */
    protected int positionToPixels(float position) {
        if (!mDoMirror) {
            // With 1200 px per pane, position 1.5 becomes 1800 px. In mirrored mode the sign flips
            // to -1800, so higher panes lie to the left.
            return Math.round(mWidthWithMargin * position);
        } else {
            return Math.round(-position * mWidthWithMargin);
        }
    }

    /**
     * Convert pixels to position coordinates.
     *
     * @param pixels
     * @return The pixels converted to position.
     */
    private float pixelsToPosition(float pixels) {
        if (!mDoMirror) {
            // This is the inverse of positionToPixels. 300 px at 1200 gives 0.25, and -0.25 in
            // mirrored mode.
            return pixels / mWidthWithMargin;
        } else {
            return -pixels / mWidthWithMargin;
        }
    }

    /**
     * Convert vertical pixels to scroll position. Unlike pixelsToPosition, this is the same in
     * mirrored mode, which flips only the horizontal direction.
     *
     * @param pixels
     * @return The pixels converted to scroll position.
     */
    private float scrollPixelsToPosition(float pixels) {
        return pixels / mWidthWithMargin;
    }

    /**
     * Extends the mInvalidRect to contain the given View
     *
     * @param view
     */
    private void unionInvalidRectWithView(View view) {
        if (view != null) {
            mInvalidRect.union(view.getLeft(), view.getTop(),
                    view.getRight(), view.getBottom());
        }
    }

    /**
     * @param view View to look for
     * @return AdapterItem matching view. Null if nothing found
     */
    private AdapterItem findItem(View view) {
        for (AdapterItem ai : mItems.values()) {
            if (ai.view == view) {
                return ai;
            }
        }
        return null;
    }

    /**
     * Get the rect in Pane view coordinates
     *
     * @param r the rectangle in which to put the data
     */
    @Override
    public void getFocusedRect(Rect r) {
        // Focus searches that start from PaneView use the selected item's rect, in PaneView
        // coordinates.
        if (mSelectedItem != null && mSelectedItem.view != null) {
            mSelectedItem.view.getFocusedRect(r);
            offsetDescendantRectToMyCoords(mSelectedItem.view, r);
        } else {
            super.getFocusedRect(r);
        }
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        AdapterItem ai = findItem(child);
        // Only enabled items become selected when a child takes focus.
        if (ai != null && isItemEnabled(ai)) {
            setSelectedItem(ai);

            if (mVerticalScrollEnabled) {
                scrollToView(child);
            }
            invalidate(mInvalidRect);
        } else {
            setSelectedItem(null);
        }

        super.requestChildFocus(child, focused);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
                                  Rect previouslyFocusedRect) {
        if (gainFocus) {
            // Reset selection when gaining focus
            setSelectedItem(null);
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    private void setSelectedItem(AdapterItem item) {
        setSelectedItem(item, false);
    }

    protected void setSelectedItem(AdapterItem item, boolean press) {
        // Reassigning the same item is a no-op, so its press state is not reset.
        if (mSelectedItem != item) {
            resetPressStatus(mSelectedItem);
            mSelectedItem = item;
            if (press) {
                setPressStatus(mSelectedItem);
            }
        }
    }

    protected void resetPressStatus(AdapterItem item) {
        if (item != null) {
            final View view = item.view;
            if (view != null && view.isPressed()) {
                // The unpress is delayed by the pressed-state duration to match the delayed click.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setPressed(false);
                        scaleUp(view);
                    }
                }, ViewConfiguration.getPressedStateDuration());
            }
        }
    }

    protected void setPressStatus(AdapterItem item) {
        if (item != null) {
            final View view = item.view;
            if (view != null
                    && !mAdapter.isInteractive(item.position)
                    && mAdapter.isEnabled(item.position)) {
                view.setPressed(true);
                scaleDown(view);
            }
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Maps direction
        if (direction == View.FOCUS_FORWARD) {
            direction = View.FOCUS_RIGHT;
        } else if (direction == View.FOCUS_BACKWARD) {
            direction = View.FOCUS_LEFT;
        }

        // With no source rect, one is synthesized at the edge opposite to the direction, so the
        // search runs across the whole view.
        if (previouslyFocusedRect == null) {
            previouslyFocusedRect = new Rect();
            int bottom;
            int right;
            switch (direction) {
                case View.FOCUS_LEFT:
                case View.FOCUS_UP:
                    bottom = getHeight();
                    right = getWidth();
                    // A point at the bottom-right corner, for searches moving left or up.
                    previouslyFocusedRect.set(right, bottom, right, bottom);
                    break;

                case View.FOCUS_RIGHT:
                case View.FOCUS_DOWN:
                    // A point at the top-left corner, for searches moving right or down.
                    previouslyFocusedRect.set(0, 0, 0, 0);
                    break;
                default:
                    break;
            }
        }

        android.view.FocusFinder focusFinder = android.view.FocusFinder.getInstance();
        View nextFocus = focusFinder.findNextFocusFromRect(this,
                previouslyFocusedRect, direction);

        if (nextFocus == null) {
            return false;
        } else {
            return nextFocus.requestFocus(direction, previouslyFocusedRect);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        ViewTreeObserver treeObserver = getViewTreeObserver();
        // Paired with the removal in onDetachedFromWindow so that no listener is left on the tree.
        treeObserver.addOnTouchModeChangeListener(mOnTouchModeChangeListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        ViewTreeObserver treeObserver = getViewTreeObserver();
        treeObserver.removeOnTouchModeChangeListener(mOnTouchModeChangeListener);
    }

    /**
     * Offsets the coordinate space to the rect of the root parent.
     *
     * @param descendant The view used to offset coordinates
     * @param rect       The rect which will perform the offset
     */
    private void offsetRectToRootCoords(View descendant, Rect rect) {
        ViewGroup rootContainer = (ViewGroup) getRootView();
        if (rootContainer != null) {
            rootContainer.offsetDescendantRectToMyCoords(descendant, rect);
        }
    }

    /**
     * Offset and return the focused rect of a view to the rootContainer
     * coordinate system.
     *
     * @param view view with the focused rect
     * @param rect rect to store the focused and offset rect
     */
    private void getFocusRectInRootCoords(View view, Rect rect) {
        view.getFocusedRect(rect);
        offsetRectToRootCoords(view, rect);
    }

    /**
     * Adds the topmost ancestor of the view as a child if it is not yet
     * part of this view's hierarchy.
     *
     * @param view A view
     */
    private void addRootView(View view) {
        View tmp = view;
        ViewParent parent = view.getParent();
        // Climbs to the outermost ancestor below this view.
        while (parent != null && parent != this) {
            tmp = (View) parent;
            parent = tmp.getParent();
        }

        // Only a view tree with no parent at all is attached; one already under this view is left
        // alone.
        if (parent == null) {
            addViewAndLayoutParams(tmp);
        }
    }

    /**
     * Create a list of all Views that are focusable on a given pane
     *
     * @param direction The direction which we want to focus
     * @param pane      The pane we want to focus
     * @return a view list of all views which will accept focus.
     */
    private ArrayList<View> getFocusableViewsOnPane(int direction, int pane) {
        ArrayList<View> focusables = new ArrayList<View>();
        Rect r = RectPool.obtainRect();

        for (AdapterItem ai : mItems.values()) {
            if (mAdapter.isEnabled(ai.position)) {
                r.set(ai.location.drawRect);
                r.offset(getPaneXOffset(pane, ai.location.pane) + getPaddingLeft(),
                        -getScrollOffset() + getPaddingTop());

                // Only horizontal visibility is checked, so items scrolled out vertically still
                // count.
                if (r.right > 0 && r.left < getWidth()) {
                    // The rect is visible, ensure we have a view for it so we
                    // can focus on it.

                    if (ai.view != null) {
                        ai.view.offsetLeftAndRight(r.left - ai.view.getLeft());
                        ai.view.offsetTopAndBottom(r.top - ai.view.getTop());
                    } else {
                        // Bound without being added as a child; a chosen view is attached later
                        // through addRootView.
                        ensureItemView(ai, r, false);
                    }

                    if (ai.view != null) {
                        ai.view.addFocusables(focusables, direction, 0);
                    }
                }
            }
        }
        RectPool.recycleRect(r);
        return focusables;
    }

    /**
     * Detect if pane changed as a result of a focusSearch.
     *
     * @param oldFocus  The focus from which we started
     * @param newFocus  The focus after focus search
     * @param direction The direction. Only left/right will trigger.
     */
    private boolean detectUserPaneSwitch(View oldFocus, View newFocus, int direction) {
        boolean paneHasChanged = false;
        if (direction == FOCUS_LEFT || direction == FOCUS_RIGHT) {
            Rect newViewFocusRect = RectPool.obtainRect();
            Rect oldViewFocusRect = RectPool.obtainRect();
            Rect myBox = RectPool.obtainRect();

            getFocusRectInRootCoords(newFocus, newViewFocusRect);
            getFocusRectInRootCoords(oldFocus, oldViewFocusRect);
            getDrawingRect(myBox);
            offsetRectToRootCoords(this, myBox);

            if (direction == FOCUS_LEFT) {
                // Collapses the drawing rect, after focus padding, to a zero-width strip one pixel
                // outside the left edge. For example, left 10 gives left and right both 9.
                myBox.right = --myBox.left;
            } else if (direction == FOCUS_RIGHT) {
                myBox.left = ++myBox.right;
            }

            // If the new focus is a better candidate than that strip, it lies beyond the edge, so
            // the move is treated as leaving the pane.
            if (FocusFinder.isBetterCandidate(direction, oldViewFocusRect,
                    myBox, newViewFocusRect)) {
                paneHasChanged = true;
            }

            RectPool.recycleRect(newViewFocusRect);
            RectPool.recycleRect(oldViewFocusRect);
            RectPool.recycleRect(myBox);
        }

        return paneHasChanged;
    }

    /**
     * Returns the index of the pane on the left side of the given pane
     *
     * @param pane
     *
     * @return The index of the pane on the left side of the given pane
     */
    private int getLeftPane(int pane) {
        return mDoMirror ? (pane + 1) : (pane - 1);
    }

    /**
     * Returns the index of the pane on the right side of the given pane
     *
     * @param pane
     *
     * @return The index of the pane on the right side of the given pane
     */
    private int getRightPane(int pane) {
        return mDoMirror ? (pane - 1) : (pane + 1);
    }

    /**
     * Return the fact that there are any panes to the left side of
     * the given pane based on if PaneView is mirrored.
     *
     * @param pane      The current pane
     *
     * @return true if there are panes to the left side of the given pane
     */
    private boolean panesToTheLeft(int pane) {
        if (mDoMirror) {
            return (pane + 1) < getNumberOfPanes();
        } else {
            return pane > 0;
        }
    }

    /**
     * Return the fact that there are any panes to the right side of the given pane based on
     * if PaneView is mirrored.
     *
     * @param pane      The current pane
     *
     * @return true if there are panes to the right side of the given pane
     */
    private boolean panesToTheRight(int pane) {
        if (mDoMirror) {
            return pane > 0;
        } else {
            return (pane + 1) < getNumberOfPanes();
        }
    }

    /**
     * Search for a descendant when the target view is off-screen.
     *
     * @param focused  The currently focused view
     * @param direction Direction to look for
     * @return The next focusable view, or null if none exists
     */
    private View focusSearchOffScreen(View focused, int direction) {
        View result = null;

        int currentPane = getCurrentPane();
        Rect sourceRect = null;

        // Translate focus rect coordinate
        if (focused != null) {
            sourceRect = new Rect();
            focused.getFocusedRect(sourceRect);
            offsetDescendantRectToMyCoords(focused, sourceRect);
        }

        ArrayList<View> focusables;
        // Focusables are laid out as if the neighbouring pane were the current one, because that
        // pane is passed as the zero position.
        if (direction == FOCUS_LEFT && panesToTheLeft(currentPane)) {
            // Beginning at the left side of the pane we want to search.
            focusables = getFocusableViewsOnPane(
                    direction, getLeftPane(currentPane));
            if (sourceRect != null) {
                // Translate left to direction coordinate
                sourceRect.right = 0;
                // The source is collapsed to x = 0.
                sourceRect.left = 0;
                result = mFocusFinder.findNextFocusFromRect(
                        focusables, this, sourceRect, FOCUS_RIGHT);
            } else {
                result = mFocusFinder.findNextFocus(
                        focusables, this, null, FOCUS_RIGHT);
            }
            // With no focusable item on that pane, PaneView itself takes focus, provided it wants
            // focus.
            if (result == null && mFocusDesired) {
                setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
                result = this;
            }
            // The pane moves whether or not a view was found.
            moveToLeftPane();
        } else if (direction == FOCUS_RIGHT && panesToTheRight(currentPane)) {
            // Beginning at the right side of the pane we want to search.
            focusables = getFocusableViewsOnPane(
                    direction, getRightPane(currentPane));

            if (sourceRect != null) {
                // The source is collapsed to the right edge.
                sourceRect.left = getWidth();
                sourceRect.right = sourceRect.left;
                result = mFocusFinder.findNextFocusFromRect(focusables,
                        this, sourceRect, FOCUS_LEFT);
            } else {
                result = mFocusFinder.findNextFocus(focusables, this, null, FOCUS_LEFT);
            }
            if (result == null && mFocusDesired) {
                setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
                result = this;
            }
            moveToRightPane();
        } else if (direction == FOCUS_UP || direction == FOCUS_DOWN) {
            focusables = getFocusableViewsOnPane(direction, currentPane);
            if (sourceRect != null) {
                result = mFocusFinder.findNextFocusFromRect(focusables, this, sourceRect, direction);

            }
        }

        // The result may have been bound without a parent, so its tree is attached before focus is
        // given to it.
        if (result != null) {
            if (result != this) {
                addRootView(result);
            }
        }
        return result;
    }

    /**
     * Scroll to a certain view. Will scroll so the bottom of the view is shown
     * if it is concealed.
     *
     * @param v The view to show.
     */
    public void scrollToView(View v) {
        // Scrolls down by the overflow below the view. For example, bottom 1100 at height 1000
        // gives 100 px, which is 100 / 1200 of a pane width.
        int offset = v.getBottom() - getHeight();
        if (offset > 0) {
            scroll(scrollPixelsToPosition(offset));
        } else {
            // Scrolls up when the top is above the padding; scroll(float) clamps the result at 0.
            offset = v.getTop();
            if (offset < getPaddingTop()) {
                scroll(scrollPixelsToPosition(offset));
            }
        }
    }

    @Override
    public void setFocusable(boolean desired) {
        // Recorded so that transform(null) and onDataChanged can restore the setting after a
        // transform disabled focus.
        mFocusDesired = desired;
        super.setFocusable(desired);
    }

    @Override
    public View focusSearch(int direction) {
        View next = focusSearch(this, direction);
        if (next == null) {
            next = super.focusSearch(direction);
        }
        return next;
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // Resets a FOCUS_BEFORE_DESCENDANTS left over from an earlier off-screen search.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        View result;

        // When external focus is prevented, the search stays within this view's own tree.
        if (mPreventExternalFocus) {
            android.view.FocusFinder f = android.view.FocusFinder.getInstance();
            result = f.findNextFocus(this, focused, direction);
        } else {
            ViewParent parent = getParent();
            result = parent.focusSearch(focused, direction);
        }

        // Focus that would leave the pane sideways is dropped here, so that the off-screen search
        // can pick a view on the neighbouring pane.
        if (!mPreferExternalFocus && result != null && focused != null) {
            if (detectUserPaneSwitch(focused, result, direction)) {
                result = null; // Focus off screen
            }
        }

        boolean upOrDown = (direction == FOCUS_UP || direction == FOCUS_DOWN);

        // A null result always falls through to the neighbouring pane, or to the same pane for up
        // and down.
        if (result == null) {
            return focusSearchOffScreen(focused, direction);
        } else if (upOrDown && !mPreferExternalFocus) {
            // For up and down, an item on the current pane takes priority over the parent's
            // result.
            final View offScreen = focusSearchOffScreen(focused, direction);
            if (offScreen != null) {
                result = offScreen;
            }
        }

        return result;
    }

    /**
     * Set on layout listener
     *
     * @param listener Listener user to notified when view has been layout
     *                 out.
     */
    public void setOnLayoutListener(OnLayoutListener listener) {
        mOnLayoutListener = listener;
    }

    /**
     * listener for when this view has been layout out
     */
    public interface OnLayoutListener {
        void onLayout();
    }

    /**
     * Listener which will notify typically a parent view of an item being
     * removed or added
     */
    public interface ItemViewListener {
        void onViewAdded(int position, View view);

        void onViewRemoved(int position, View view);

        void onViewRendered(int position, View view);
    }

    /**
     * Callback used to notify when an interaction was started or ended.
     */
    public interface InteractionListener {
        /**
         * Called when the user starts interacting with this view.
         */
        void onInteractionStart();

        /**
         * Called when the user stops interacting with this view.
         */
        void onInteractionEnd();
    }

    /**
     * Pane change listener
     *
     * @hide
     */
    public interface PaneMovementListener {
        /**
         * Called when a pane movement has ended
         *
         * @param pane is the resulting pane
         */
        void onMovementEnd(int pane);
    }

    /**
     * Interface for listener interested in scroll changes
     *
     * @hide
     */
    public interface ScrollListener {
        /**
         * Called when a scroll position has changed.
         *
         * @param position      is the scroll position.
         * @param numberOfPanes is the number of panes in PaneView
         */
        void onScroll(float position, int numberOfPanes);
    }

    /**
     * An abstraction of an item.
     *
     * @hide
     */
    protected static class Item {
        protected PaneLocation location;
        protected int layerType = android.view.View.LAYER_TYPE_NONE;
        protected Renderer renderer;
        protected boolean rendererIsStandard;
        /**
         * At most one of view and detachedView is non-null for an item.
         */
        protected View view;
        protected View detachedView;
    }

    /**
     * An extended item with position and ID. This is used as an item container
     * for items originating in the Adapter.
     */
    protected static class AdapterItem extends Item {
        private int position;
        private long id;
        /**
         * False means the view shows outdated adapter data and must be rebound before use.
         */
        protected boolean viewValid = true;
    }

    /**
     * Steps one pane at a time every MOVING_PANE_INTERVAL (100 ms) until the current pane equals
     * the target. Touch stays locked from start until stop.
     */
    private final class MovingToPaneRunnable implements Runnable {

        private int mTargetPane;

        private PaneMovementListener mListener;

        private boolean mWaitForInteractingEnds;

        private boolean mIsMoving;

        MovingToPaneRunnable() {
        }

        /**
         * Starts moving to pane.
         *
         * @param listener               a listener for PaneMovementListener will be notified
         *                               when pane has changed
         * @param waitForInteractingEnds if true, wait for interactions to end to stop;
         *                               otherwise, stop when moving ends
         * @return True if moving was started
         */
        boolean startMovingToPane(int targetPane, PaneMovementListener listener,
                                  boolean waitForInteractingEnds) {
            boolean didStart = false;
            // A second start while already moving returns false and changes nothing.
            if (!mIsMoving) {
                mTargetPane = targetPane;
                mListener = listener;
                mWaitForInteractingEnds = waitForInteractingEnds;
                mIsMoving = true;

                // Touch is locked so that user drags cannot fight the stepping; stopMovingToPane
                // unlocks it.
                setTouchLocked(true);

                post(this);
                didStart = true;
            }
            return didStart;
        }

        /**
         * Stops the ongoing movement.
         *
         * @return true if movement was stopped
         */
        boolean stopMovingToPane() {
            boolean didStop = false;
            if (mIsMoving) {
                mListener = null;
                mIsMoving = false;
                removeCallbacks(this);
                setTouchLocked(false);
                didStop = true;
            }
            return didStop;
        }

        /**
         * Check if moving.
         *
         * @return true if moving has started.
         */
        boolean isMoving() {
            return mIsMoving;
        }

        /**
         * Check if waiting for interaction to end, i.e. scroll and/or overscroll
         * to stop before ending.
         *
         * @return true if waiting for interaction to end currently.
         */
        boolean isWaitingForInteractionEnds() {
            return (mIsMoving && mWaitForInteractingEnds);
        }

        @Override
        public void run() {
            if (mIsMoving) {
                if (mTargetPane <= maxPaneIndex()) {
                    final int currentPane = getCurrentPane();
                    if (mTargetPane == currentPane) {
                        // In waiting mode, reaching the pane is not enough; the interaction has to
                        // end as well.
                        if (!mWaitForInteractingEnds || !isInteracting()) {
                            // We have landed on the target pane
                            if (mListener != null) {
                                mListener.onMovementEnd(currentPane);
                            }
                            stopMovingToPane();
                        }
                    } else {
                        // Each step targets the neighbouring pane of the rounded current position.
                        if (mTargetPane < currentPane) {
                            PaneView.this.moveToPane(getCurrentPane() - 1);
                        } else {
                            PaneView.this.moveToPane(getCurrentPane() + 1);
                        }
                        // Repeated here until the target is reached. In waiting mode
                        // interactionEnd cancels this post and drives the next step.
                        postDelayed(this, MOVING_PANE_INTERVAL);
                    }
                } else {
                    // Cannot reach target. Stop moving to target.
                    stopMovingToPane();
                }
            }
        }
    }

    /**
     * Used to detect data set changes
     */
    private class PaneDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // Change animations are requested only for adapters with stable ids.
            onDataChanged(mAdapter.hasStableIds());
        }
    }

    /**
     * A filter for drawing onto an off-screen canvas.
     *
     * @hide
     */
    public interface DrawFilter {
        /**
         * Draws onto the given canvas.
         *
         * @param c The canvas.
         */
        boolean draw(Canvas c);

        /**
         * Set the size of the view.
         *
         * @param width             The width of the view.
         * @param height            The height of the view.
         */
        void onSizeChanged(int width, int height);

        /**
         * @return The off-screen canvas.
         */
        Canvas getOffScreenCanvas();

        /**
         * @return True if the filter is active.
         */
        boolean isActive();
    }

    /**
     * Listener for the PaneViewTouchListener.
     *
     * @hide
     */
    public interface PaneViewTouchListener {

        /**
         * A click was received.
         *
         * @param x The x coordinate.
         * @param y The y coordinate.
         */
        void onClick(int x, int y);

        /**
         * A long press was received.
         *
         * @param x The x coordinate.
         * @param y The y coordinate.
         * @return True, if it was handled by the listener.
         */
        boolean onLongPress(int x, int y);

        /**
         * Called when a secondary click occurs outside of any item
         *
         * @param x The x coordinate.
         * @param y The y coordinate.
         */
        void onSecondaryClick(int x, int y);
    }

    /**
     * Subclasses can shift the valid pane range; all range checks go through these two methods.
     */
    public int minPaneIndex() {
        return 0;
    }

    /**
     * -1 when there are no panes, so every moveToPane(int) call is rejected.
     */
    public int maxPaneIndex() {
        return mNumberOfPanes - 1;
    }

    /**
     * Via derivation a class can choose to not notify the scroll listeners
     *
     * @return Derivations should return true to keep the default behaviour.
     *
     * @hide
     */
    protected boolean shouldNotifyScrollListener() {
        return true;
    }

    /**
     * Set debug rectangle
     *
     * @param rect debug rectangle
     *
     * @hide
     */
    public void setDebugRect(Rect rect) {
        mDebugRect.set(rect);
        invalidate();
    }
}
