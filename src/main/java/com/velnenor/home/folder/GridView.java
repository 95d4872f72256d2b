package com.velnenor.home.folder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.LongSparseArray;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.GestureDetector;
import com.velnenor.flix.util.ListTouchHelper;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.SpringDynamics;
import com.velnenor.grid.CellSize;
import com.velnenor.home.ComponentFocusListener;
import com.velnenor.home.data.Item;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageLocation;
import com.velnenor.home.ui.pageview.PageViewGroup;
import com.velnenor.home.ui.pageview.PageViewObserver;

import java.util.HashMap;
import java.util.Map;

/**
 * A scrollable grid of items. If the number of items is larger than the grid can handle, the grid will be scrollable.
 * <p/>
 * Handling of the adding/updating/removing of items is the duty of the adapter.
 *
 * @see OpenFolderAdapter
 */
public final class GridView extends TouchArea implements Scene.Touchable.Dispatcher, ComponentFocusListener,
        PageViewObserver {

    /**
     * Call-back methods for listening to important GridView events.
     */
    public interface GridViewListener {
        /**
         * Called when the scroll position has changed.
         */
        void onScrollPositionChanged();
    }

    /**
     * The data adapter that provides methods for creating the PageItemViews.
     */
    OpenFolderAdapter mAdapter;


    /* Used for finding the item to remove */
    private final LongSparseArray<PageItemView> mCurrentItemViews;

    /**
     * The cell size of the smallest allowed cell.
     * Used to calculate the number of columns.
     */
    private CellSize mMinimumCellSize;

    /**
     * The number of items in the grid.
     */
    int mNumberOfItems;

    /**
     * The number of columns that this grid has.
     */
    int mNumberOfColumns;

    private final int mMaxColumns;

    private final int mGridBottomPadding;

    private final boolean mDynamicCellSizeEnabled;

    /**
     * The thickness of the scrollbar.
     */
    private final int mScrollbarWidth;

    /**
     * The length of the scrollbar.
     */
    private final int mScrollbarHeight;

    /**
     * The top fade image.
     */
    private final NinePatchImage mTopFadeImage;

    /**
     * The bottom fade image.
     */
    private final NinePatchImage mBottomFadeImage;

    private final NinePatchImage mBackground;

    /**
     * Clips the item container and the scrollbar.
     */
    private final Component mClippingView;

    /**
     * The container for the item views.
     * This component is confined within the grid margins, and can be moved inside of this area.
     */
    final Component mItemContainer;

    /**
     * The number of rows that this grid has. Used to calculate the grid height.
     */
    private int mNumberOfRows;

    /**
     * The area reserved for touch-scrolling.
     */
    private final TouchArea mTouchScrollArea;

    final GestureDetector mGestureDetector;

    /**
     * Used to scroll the grid up and down, taking in account the item sizes and grid bounds.
     */
    ListTouchHelper mTouchScrollController;

    /**
     * Used to listen to the move/stop events from the ListTouchHelper.
     */
    private ListTouchHelper.Listener mTouchListener;

    Rectangle mScrollbar;

    /**
     * The maximum alpha value for the scrollbar.
     */
    float mMaxScrollbarAlpha;

    /**
     * The maximum scroll position, measured in cells.
     */
    float mMaxScrollPosition;

    /**
     * 0 for vertical scrolling, 1 for horizontal scrolling.
     */
    int mScrollDirection = 0;

    /**
     * This means we're scrollable.
     */
    boolean mScrollingEnabled;

    /**
     * Controls the fading of the scrollbar.
     */
    SpringDynamics mScrollBarFadeDynamics;

    /**
     * Fades the scrollbar.
     */
    private ScrollBarFadeTask mScrollbarFadeTask;

    /**
     * The current size of a cell.
     */
    CellSize mCellSize;

    /**
     * The listener, if set.
     */
    GridViewListener mListener;

    /**
     * The minimum allowed position for the scrollbar.
     */
    float mScrollbarStartPosition;

    /**
     * Indicates whether the pressed state for the content is on or off.
     */
    private boolean mInPressedState = false;

    /**
     * The keyboard focus manager.
     */
    private final KeyboardFocusManager mKeyboardFocusManager;

    /**
     * Variable that stores the ongoing move animations. It is used
     * in {@link #placeItemView(PageItemView, PageLocation)} to determine if there is an ongoing
     * move animation for a PageItemView. If there is, we cancel it. If we don't
     * cancel the previous move animation, the result will be a flickering effect
     * of the item view. It will simply jump from one position to another.
     */
    final Map<PageItemView, Animation> mOngoingMoveAnimations = new HashMap<PageItemView, Animation>();

    /**
     * True if the creation/destruction/location animations should be enabled,
     * false if they should not be played.
     */
    boolean mIsItemAnimationsEnabled = true;


    /**
     * @param scene The base scene to use.
     * @param keyboardFocusManager The keyboard focus manager.
     */
    public GridView(Scene scene, final KeyboardFocusManager keyboardFocusManager) {
        super(scene);
        mKeyboardFocusManager = keyboardFocusManager;
        mCurrentItemViews = new LongSparseArray<PageItemView>();
        Context context = scene.getContext();
        Resources res = context.getResources();

        mCellSize = new CellSize(res.getDimensionPixelSize(R.dimen.open_folder_default_cell_width), res.getDimensionPixelSize(R.dimen.open_folder_default_cell_height));

        // The minimum size gets its own copy, separate from mCellSize.
        mMinimumCellSize = mCellSize.copy(mCellSize.width, mCellSize.height);

        final float sideMargin = res.getDimensionPixelSize(R.dimen.open_folder_side_margin);
        final float bottomMargin = res.getDimensionPixelSize(R.dimen.open_folder_bottom_margin);
        final float topMargin = res.getDimensionPixelSize(R.dimen.open_folder_top_margin);

        mMaxColumns = res.getInteger(R.integer.open_folder_max_columns);

        mDynamicCellSizeEnabled = res.getBoolean(R.bool.allow_grid_size_change);

        final float scale = res.getDisplayMetrics().density;
        // These sizes are scaled by display density; at density 2 the bar is 6 by 100 px.
        mScrollbarWidth = Math.round(3f * scale);
        mScrollbarHeight = Math.round(50f * scale);

        if (FolderUtil.hasAllFolderResourcesVersion1(res)) {
            mTopFadeImage = new NinePatchImage(scene, R.drawable.home_folder_popup_body_top_fade);
            mBottomFadeImage = new NinePatchImage(scene, R.drawable.home_folder_popup_body_bottom_fade);
        }
        else {
            mTopFadeImage = new NinePatchImage(scene, R.drawable.home_folder_popup_body_top_fade_v2);
            mBottomFadeImage = new NinePatchImage(scene, R.drawable.home_folder_popup_body_bottom_fade_v2);
        }

        mBackground = new NinePatchImage(scene);

        mClippingView = new Component(scene);
        mClippingView.setName("ClippingView");
        mClippingView.setClippingEnabled(true);

        mItemContainer = new Component(scene);
        mItemContainer.setName("ItemContainer");

        mTopFadeImage.setName("TopFadeImage");
        mBottomFadeImage.setName("BottomFadeImage");

        mTouchScrollArea = new GridTouchScrollArea(scene);
        mTouchScrollArea.setTrackTouchFromOutside(false);

        // Add the item container as a child of the clipping view
        mClippingView.addChild(mItemContainer);

        // The add order sets the drawing order: background, clipped items, the touch scroll area,
        // then the fades on top. Touch dispatch walks this order in reverse.
        addChild(mBackground);
        addChild(mClippingView);
        addChild(mTouchScrollArea);
        // Add the fades AFTER the clipping view, to be at the top (Z-wise).

        addChild(mTopFadeImage);
        addChild(mBottomFadeImage);

        mGestureDetector = new GestureDetector(scene.getContext());

        if (mTouchScrollController == null) {
            context = getScene().getContext();
            mTouchScrollController = new ListTouchHelper(context, getScene().getScheduler());
            if (mScrollDirection == 0) {
                mTouchScrollController.setDirection(0, true);
            }
            else {
                mTouchScrollController.setDirection(1, true);
            }
            mTouchScrollController.adjustScrolling(2.0f, 2.0f, 1.1f, 3.0f);
            mTouchScrollController.setRubberbandLength(3.0f);
            // There is nothing to scroll until content arrives; setSize and handleContentChanged
            // set the real bounds.
            mTouchScrollController.setBounds(0, 0);

            mTouchListener = new TouchScrollListener();
            mTouchScrollController.addListener(mTouchListener);

            // Add the scroller as a gesture listener
            mGestureDetector.addGestureListener(mTouchScrollController);

            // Create the scrollbar
            mScrollbar = new Rectangle(mScene);
            mScrollbar.setColor(0x80808080);
            mMaxScrollbarAlpha = 128.f / 255.f;
            // The bar starts invisible and fades in only while scrolling.
            mScrollbar.setAlpha(0);
            mClippingView.addChild(mScrollbar);

            // Spring dynamics, mass, tension. This will fade the scrollbar out.
            mScrollBarFadeDynamics = new SpringDynamics();
            mScrollBarFadeDynamics.setSpring(100f, 1f);
            mScrollBarFadeDynamics.setTarget(0f);
            mScrollBarFadeDynamics.setAtRestDistance(0.001953125f); // 1/512

            mScrollbarFadeTask = new ScrollBarFadeTask();
        }

        setId(R.id.open_folder);
        if (FolderUtil.hasAllFolderResourcesVersion1(res)) {
            setBackground(R.drawable.home_folder_popup_body);
        }
        else {
            setBackground(R.drawable.home_folder_popup_body_v2);
        }
        setInnerMargin(new RectF(sideMargin, topMargin, sideMargin, bottomMargin));
        this.mGridBottomPadding = res.getDimensionPixelSize(R.dimen.open_folder_vertical_grid_padding);
    }

    /**
     * Sets a new background to the grid view.
     *
     * @param id
     *            The background resource.
     */
    private void setBackground(int id) {
        Context context = mScene.getContext();
        Bitmap bitmap = NinePatchImage.decodeNinePatch(context.getResources(), id, null);
        if (null == bitmap) {
            // A background that cannot be decoded stops construction.
            throw new IllegalArgumentException();
        }
        mBackground.setBitmap(bitmap);
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);

        mBackground.setSize(width, height);

        mTouchScrollArea.setSize(width, height);

        mTopFadeImage.setSize(width, mTopFadeImage.getHeight());
        mBottomFadeImage.setSize(width, mBottomFadeImage.getHeight());

        // The clipping view is shorter than the grid by the bottom padding, so items are clipped
        // above that strip.
        mClippingView.setSize(width, height - mGridBottomPadding);

        mItemContainer.setSizeToParent();

        updateCullingArea();

        Layouter.place(mBackground, 0.5f, 0.5f, this, 0.5f, 0.5f);
        Layouter.place(mTopFadeImage, 0.5f, 0.0f, this, 0.5f, 0.f);
        Layouter.place(mClippingView, 0.5f, 0.0f, mTopFadeImage, 0.5f, 0.0f);
        Layouter.place(mBottomFadeImage, 0.5f, 1.0f, mBackground, 0.5f, 1.0f);
        Layouter.snapToPixel(mBottomFadeImage);
        Layouter.snapToPixel(mTopFadeImage);

        if (mScrollbar != null) {
            if (mScrollDirection == 0) {
                mScrollbar.setSize(mScrollbarWidth, mScrollbarHeight);
                Layouter.place(mScrollbar, 1.0f, 0.0f, this, 1.02f, 0.0f, 2);
                mScrollbarStartPosition = mScrollbar.getY();
            }
            else if (mScrollDirection == 1) {
                mScrollbar.setSize(mScrollbarHeight, mScrollbarWidth);
                Layouter.place(mScrollbar, 0.0f, 1.0f, this, 0.0f, 1.0f);
                mScrollbarStartPosition = mScrollbar.getX();
            }
        }

        // The grid size must be computed first, because the scroll bounds use the new row count
        // and the layout uses the new cell size.
        calculateGridSize(width, height);
        updateScrollBounds();
        layoutGridItems();
    }

    @Override
    public void setPosition(float x, float y) {
        super.setPosition(x, y);
        updateCullingArea();
    }

    @Override
    public void setX(float x) {
        super.setX(x);
        updateCullingArea();
    }

    @Override
    public void setY(float y) {
        super.setY(y);
        updateCullingArea();
    }

    /**
     * Update the culling area in the scene based on the grid position and the margin configuration.
     */
    public void updateCullingArea() {
        // Called from every position setter and from setSize so that culling follows the grid.
        RectF margin = getInnerMargin();
        float crx = getWorldX() - getWidth() / 2f + margin.left;
        float cry = getWorldY() - getHeight() / 2f + margin.top;
        setCullingArea(crx, cry, crx + getWidth() - margin.left - margin.right,
                cry + getHeight() - margin.top - margin.bottom);
    }

    private void layoutGridItems() {
        int nbrChildren = mItemContainer.getNbrChildren();
        PageLocation location = PageLocation.obtain();
        for (int i = 0; i < nbrChildren; i++) {
            PageItemView child = (PageItemView) mItemContainer.getChild(i);
            populatePageLocation(location, i);
            placeItemView(child, location);
        }
        location.recycle();
    }

    /**
     * Sets the PageLocation of an item view based on it's actual position in the
     * grid. The growing hole will also be taken into consideration when calculating
     * these positions.
     * @param location PageLocation to be populated
     * @param index Index of the item view
     */
    private void populatePageLocation(PageLocation location, int index) {
        // Turns a child index into a grid slot while a drag is in progress. An item lifted from
        // mOriginalPosition leaves a gap, so later items move back one slot, and an open hole at
        // mHolePosition pushes items at or after it forward one slot. With original 2 and hole 5,
        // index 4 lands in slot 3 and index 6 stays in slot 6. Either value is ignored while it is
        // negative.
        OpenFolderAdapter a = mAdapter;
        int position;
        // Calculate the adjusted position that the item should have
        if (index < a.mFolderItems.size()) {
            position = a.mFolderItems.get(index).mLocation.position;
            if (a.mOriginalPosition >= 0 && index > a.mOriginalPosition) {
                position--;
                if (a.mHolePosition >= 0 && index > a.mHolePosition) {
                    position++;
                }
            } else if (a.mHolePosition >= 0 && index >= a.mHolePosition) {
                position++;
            }
        } else {
            // Indices past the folder items, such as removed views still fading out, get slot -1.
            // Java's truncating division and remainder then give col -1 and row 0 for any positive
            // column count.
            position = -1;
        }
        // Amount of columns must not be zero
        location.col = mNumberOfColumns != 0 ? position % mNumberOfColumns : 0;
        location.row = mNumberOfColumns != 0 ? position / mNumberOfColumns : 0;
    }

    /**
     * Sets the position and size of an item view.
     * @param itemView The item view to be placed
     * @param location PageLocation of the item view
     */
    private void placeItemView(final PageItemView itemView, PageLocation location) {
        // Item positions are relative to the centre of the container. Column 1 with 100 px cells,
        // a 400 px container, a 10 px left margin and no padding gives 100 - 200 + 50 + 10 = -40.
        final float targetX = location.col
                * mCellSize.width - mItemContainer.getWidth() / 2f + mCellSize.width / 2
                + getInnerMargin().left + getPadding().left;
        final float targetY = location.row
                * mCellSize.height - mItemContainer.getHeight() / 2f + mCellSize.height / 2
                + getInnerMargin().top + getPadding().top;
        final float startX = itemView.getX();
        final float startY = itemView.getY();

        // The view is laid out for the current cell size before it starts moving.
        itemView.layout((int) mCellSize.width, (int) mCellSize.height, location);

        Animation move = mOngoingMoveAnimations.remove(itemView);
        if (move != null) {
            getScene().removeTask(move);
        }
        if (startX != targetX || startY != targetY) { // if item needs to be moved
            if (mIsItemAnimationsEnabled) {
                ComponentAnimation a = new ComponentAnimation(itemView) {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        mOngoingMoveAnimations.remove(itemView);
                    }

                };
                a.setDuration(300L);
                a.setInterpolator(PageViewGroup.MOVE_ITEM_ANIM_INTERPOLATOR);
                a.setX(startX, targetX);
                a.setY(startY, targetY);

                mOngoingMoveAnimations.put(itemView, a);

                getScene().addTask(a);
            } else {
                itemView.setPosition(targetX, targetY);
            }
        }
    }

    @Override
    public void onComponentFocused(Component component) {
        if (mTouchScrollController != null) {
            float dest;
            float delta;
            dest = component.getY() + mItemContainer.getHeight() / 2f - mCellSize.height / 2f
                    - getInnerMargin().top - getPadding().top;
            delta = (dest - component.getHeight()) / mCellSize.height;
            mTouchScrollController.snapTo(delta);
        }
    }

    /**
     * Rearranges items according to the adapter data and map(sparse array).
     * This method can be called directly or from a view observer when the
     * adapter data set has changed.
     */
    final void handleContentChanged() {
        // The rebuild works in a fixed order. Existing views are first stashed by unique id and
        // the container is emptied. Views are then re-added in adapter order, reusing a stashed
        // view when its id comes back. Whatever is left in the stash has no adapter item and is
        // removed. Afterwards the container order equals the adapter order, which layoutGridItems
        // relies on when it uses child indices as item indices.
        final int nbrChildren = mItemContainer.getNbrChildren();

        // With no views yet there is nothing to move from, so the first fill places items directly
        // instead of animating them. Animations are switched back on at the end of every call, so
        // they cannot stay off across a rebuild.
        if (0 == nbrChildren) {
            // disable animations if there are no item views
            mIsItemAnimationsEnabled = false;
        }

        if (mAdapter != null) {

            final int numItems = mAdapter.getItemCount();
            // The grid is resized here only when the item count changes; size changes go through
            // setSize.
            if (numItems != mNumberOfItems) {
                mNumberOfItems = numItems;
                calculateGridSize(getWidth(), getHeight());
            }


            // Add all the child views to the sparse array and remove them from the container
            for (int i = 0; i < nbrChildren; i++) {
                PageItemView child = (PageItemView) mItemContainer.getChild(i);
                Item item = child != null ? child.mItem : null;
                if (item != null) {
                    mCurrentItemViews.put(item.mUniqueId, child);
                }
            }
            mItemContainer.clear();

            // Add all the child views
            PageLocation location = PageLocation.obtain();
            for (int i = 0; i < mNumberOfItems; i++) {
                PageItemView child = mCurrentItemViews.get(mAdapter.getItemId(i));

                if (child != null) {
                    mCurrentItemViews.remove(mAdapter.getItemId(i));
                }

                if (child == null) {
                    child = mAdapter.getItemView(i);
                } else {
                    mAdapter.updateItemView(child, i);
                }
                if (child != null) {
                    populatePageLocation(location, i);
                    placeItemView(child, location);
                    mItemContainer.addChild(child);
                    // The first item in adapter order takes keyboard focus on every rebuild.
                    if (i == 0) {
                        mKeyboardFocusManager.focus(child);
                    }
                }
            }
            location.recycle();

            // Release all views that were not re-used and removed from the map.
            final int size = mCurrentItemViews.size();
            for (int i = 0; i < size; i++) {
                final PageItemView deletedItemView = mCurrentItemViews.valueAt(i);
                // Removed views are put back into the container only for the fade and shrink. The
                // animation releases and detaches each one when it ends. Without animations they
                // are released at once.
                if (mIsItemAnimationsEnabled) {
                    // TODO define where the deleted icon goes
                    mItemContainer.addChild(deletedItemView);
                    ComponentAnimation deleteItemAnim = new ComponentAnimation(deletedItemView) {
                        @Override
                        @SuppressWarnings("synthetic-access")
                        public void onFinish() {
                            deletedItemView.release();
                            mItemContainer.removeChild(deletedItemView);
                            super.onFinish();
                        }
                    };
                    deleteItemAnim.setDuration(300L);
                    deleteItemAnim.setInterpolator(PageViewGroup.DELETE_ITEM_INTERPOLATOR);
                    deleteItemAnim.setDescendantAlpha(1f, 0f);
                    deleteItemAnim.setScaling(1f, .25f);
                    getScene().addTask(deleteItemAnim);
                }
                else {
                    deletedItemView.release();
                }
            }
            // Emptied so the next rebuild starts with no stashed views.
            mCurrentItemViews.clear();

            // Update scrollbounds which depends on the items just added
            updateScrollBounds();

        } else {
            // Without an adapter every view is released and scrolling is pinned to a zero range.
            final int children = mItemContainer.getNbrChildren();
            final int count = children;
            for (int i = 0; i < count; i++) {
                PageItemView child = (PageItemView) mItemContainer.getChild(i);
                if (child != null) {
                    child.release();
                }
            }
            mItemContainer.clear();
            if (mTouchScrollController != null) {
                mTouchScrollController.setBounds(0, 0);
            }
        }

        // re-enable item animations
        mIsItemAnimationsEnabled = true;
    }

    /**
     * Update the scroll bounds, using the grid size.
     */
    private void updateScrollBounds() {
        if (mScrollDirection == 0) {
            final RectF margins = new RectF(getInnerMargin().left + getPadding().left,
                    getInnerMargin().top + getPadding().top, getInnerMargin().right +
                            getPadding().right, getInnerMargin().bottom + getPadding().bottom);
            final float verticalPadding = margins.top + margins.bottom;
            final float grid = getHeight() - verticalPadding;

            // The maximum is counted in cells: the number of rows minus the rows that fit. 5 rows
            // with 300 px of grid and 100 px cells give 5 - 3 = 2. It goes negative when
            // everything fits; for example, 2 rows give -1, and scrolling is then disabled.
            mMaxScrollPosition = ((float) mNumberOfRows) - (grid / mCellSize.height);
            mTouchScrollController.setBounds(0f, mMaxScrollPosition);

            mScrollingEnabled = mNumberOfRows * mCellSize.height > grid;
        } else if (mScrollDirection == 1) {
            mMaxScrollPosition = ((float) mNumberOfColumns)
                    - (getWidth() / mCellSize.width);
            mTouchScrollController.setBounds(0f, mMaxScrollPosition);
            mScrollingEnabled = mNumberOfColumns * mCellSize.width > getWidth();
        }

        if (mScrollingEnabled) {
            mTopFadeImage.setVisible(true);
            mBottomFadeImage.setVisible(true);
        } else {
            mTopFadeImage.setVisible(false);
            mBottomFadeImage.setVisible(false);
        }

        if (mScrollbar != null) {
            mScrollbar.setVisible(mScrollingEnabled);
        }

        // When the content fits, the container goes back to the origin so no earlier scroll offset
        // is left behind.
        if (!mScrollingEnabled) {
            mItemContainer.setPosition(0, 0);
        }
    }

    /**
     * Update the cell size that will be used, using the available space.
     *
     * @param availableWidth The width available.
     * @param availableHeight The height available.
     */
    private void calculateGridSize(final float availableWidth, final float availableHeight) {

        // Reduce the available space with the margins
        final RectF margins = getInnerMargin();
        final float actualWidth = availableWidth - (margins.left + margins.right);
        final float actualHeight = availableHeight - (margins.top + margins.bottom);

        if (mScrollDirection == 0) {
            // Calculate how many columns there should be based on the requested
            // size and the minimum cell size allowed.
            mNumberOfColumns = Math.max(1, (int) Math.floor(actualWidth / mMinimumCellSize.width));
            // Example: 700 px of width with 160 px minimum cells gives floor(4.375) = 4 columns.
            // With a maximum of 3 columns, the 220 px left over is split, so each cell becomes
            // 233.3 px wide. Only the width grows; the cell height is kept.
            final int clampedColumnCount = Math.min(mNumberOfColumns, mMaxColumns);

            // Check if we got any excess space.
            final float excess = actualWidth - (clampedColumnCount * mMinimumCellSize.width);

            // Split up the excess space for all columns.
            if (excess > 0) {
                // The excess is not positive only on an exact fit or when the width is narrower
                // than one minimum cell. In the narrow case one column is used. In both cases
                // mCellSize is left as it was.
                final float division = excess / clampedColumnCount;
                mCellSize = new CellSize(mMinimumCellSize.width + division, mCellSize.height);
                mNumberOfColumns = clampedColumnCount;
            }
            // Rows round up and are at least one: 10 items in 4 columns take 3 rows, and an empty
            // folder still has 1.
            mNumberOfRows = Math.max(1, (int) Math.ceil(mNumberOfItems / ((double) mNumberOfColumns)));

        } else if (mScrollDirection == 1) {
            // Calculate how many rows fit on the screen
            mNumberOfRows = (int) Math.floor(actualHeight / mCellSize.height);

            // Calculate the number of columns based on the number of items and rows
            mNumberOfColumns = (int) Math.ceil(mNumberOfItems / ((double) mNumberOfRows));
        }
    }

    /**
     * Get the first position of a cell given an X coordinate.
     *
     * @param x The X coordinate.
     * @return The column.
     */
    protected final int getCol(float x) {
        final int col;
        // Coordinates at or past the width give -1.
        if (x < mWidth) {
            final float pos = mScrollDirection == 0 ? 0f : mTouchScrollController.getPosition();
            col = (int) ((x + pos * mCellSize.width) / mCellSize.width);
        } else {
            col = -1;
        }
        return col;
    }

    /**
     * Get the first position of a cell given an Y coordinate.
     *
     * @param y The Y coordinate.
     * @return The row.
     */
    protected final int getRow(float y) {
        final int row;
        if (y < mHeight) {
            final float pos = mScrollDirection == 0
                    ? mTouchScrollController.getPosition() : 0f;
            // The scroll offset, in cells, is added before dividing. With y 250, an offset of 1.5
            // and 100 px cells, the row is (250 + 150) / 100 = 4. The cast truncates toward zero,
            // so small negative coordinates also give 0.
            row = (int) ((y + pos * mCellSize.height) / mCellSize.height);
        } else {
            row = -1;
        }
        return row;
    }

    /**
     * Get the fraction that the X coordinate is relative to the column it resides in.
     *
     * @param x   The X coordinate.
     * @return The column-fraction.
     */
    protected final float getColumnFraction(float x) {

        if (x < mWidth) {
            final float pos = mScrollDirection == 0 ? 0f : mTouchScrollController.getPosition();
            // With x 130, 100 px cells and no offset, the fraction is 0.3.
            final float actualX = (x + pos * mCellSize.width) % mCellSize.width;
            return actualX / mCellSize.width;
        } else {
            return -1f;
        }
    }

    /**
     * Scrolls the content a small step in the given direction.
     *
     * @param direction The direction to scroll ({@link ScrollDirection}).
     */
    protected final void scrollContent(int direction) {
        // Each call moves 0.08 cells, and only while the position is inside 0 to
        // mMaxScrollPosition. The step itself is not trimmed, so a position of 1.95 with a maximum
        // of 2 moves to 2.03.
        float pos = mTouchScrollController.getPosition();
        if (mScrollDirection == 0) {
            if (direction == ScrollDirection.SCROLL_DIRECTION_UP
                    && pos > 0) {
                mTouchScrollController.moveTo(pos - 0.08f);
            } else if (direction == ScrollDirection.SCROLL_DIRECTION_DOWN
                    && pos < mMaxScrollPosition) {
                mTouchScrollController.moveTo(pos + 0.08f);
            }
        } else {
            if (direction == ScrollDirection.SCROLL_DIRECTION_LEFT && pos > 0) {
                mTouchScrollController.moveTo(pos - 0.08f);
            } else if (direction == ScrollDirection.SCROLL_DIRECTION_RIGHT
                    && pos < mMaxScrollPosition) {
                mTouchScrollController.moveTo(pos + 0.08f);
            }
        }
    }

    final void invalidate() {
        getScene().invalidate(getDrawnLeft(), getDrawnTop(), getDrawnLeft() + getWidth(),
                getDrawnTop() + getHeight());
    }

    /**
     * Starts fading the scrollbar to the given alpha value.
     *
     * @param to The target alpha value.
     */
    final void animateScrollbarAlphaTo(float to) {
        mScrollBarFadeDynamics.setTarget(to);
        // Removed before being added again so that repeated calls leave one fade task, not
        // several.
        getScene().removeTask(mScrollbarFadeTask);
        getScene().addTask(mScrollbarFadeTask);
    }

    /**
     * This method is called when the configuration changes. It will store the preferable cell size
     * when adapting to the current screen width. The minimum size will update the maximum amount of
     * columns.
     *
     * @param preferableCellSize The cell size that will be filled as much as possible.
     */
    public final void updateConfiguration(CellSize preferableCellSize) {
        // Only the cell sizes change here; columns and rows are recomputed on the next setSize.
        // With dynamic sizing the given object itself is kept.
        if (mDynamicCellSizeEnabled) {
            mMinimumCellSize = preferableCellSize;
        } else {
            // Always use the default cell size
            Context context = mScene.getContext();
            Resources res = context.getResources();

            mMinimumCellSize = new CellSize(res.getDimensionPixelSize(R.dimen.open_folder_default_cell_width), res.getDimensionPixelSize(R.dimen.open_folder_default_cell_height));
        }
        // mCellSize always gets its own copy, which drops any width added earlier from spare
        // space.
        mCellSize = mMinimumCellSize.copy(mMinimumCellSize.width, mMinimumCellSize.height);
    }

    @Override
    public boolean onDispatchTouchEvent(TouchEvent event) {
        final int action = event.mAction;

        // Once a down has landed inside the grid, later events are passed on even outside its
        // bounds until up or cancel. This way a drag that leaves the grid still reaches its
        // children.
        if (!mInPressedState && !contains(event.mX, event.mY)) {
            // This grid does not currently have any pressed state AND
            // this data does not apply to this grid, so ignore it.
            return false;
        } else if (action == 0) {
            // Down: now in pressed state
            mInPressedState = true;
        } else if (action == 1 || action == 3) {
            // Up or cancel: neutralize the pressed state
            mInPressedState = false;
        }

        final int nbrChildren = getNbrChildren();
        // Children are tried from the last added down, so the fades and the touch scroll area see
        // an event before the clipping view that holds the items.
        for (int i = nbrChildren - 1; i >= 0; i--) {
            final Component child = getChild(i);
            if (!child.isVisible() || child.isCulled()) {
                continue;
            }
            if (getScene().dispatchTouchEventTo(child, event)) {
                return true;
            }
        }

        // Events inside the grid are reported as handled even when no child took them.
        return true;
    }

    @Override
    public boolean onDispatchHoverEvent(TouchEvent event) {
        boolean consumed = false;
        if (contains(event.mX, event.mY)) {
            final int nbrChildren = getNbrChildren();
            for (int i = nbrChildren - 1; i >= 0; i--) {
                final Component child = getChild(i);
                if (!child.isVisible() || child.isCulled()) {
                    continue;
                }
                if (getScene().dispatchHoverEventTo(child, event)) {
                    consumed = true;
                    break;
                }
            }
        }
        return consumed;
    }

    @Override
    public void onContentChanged() {
        handleContentChanged();
    }

    @Override
    public void onPageItemChanged(long itemId) {
        // Any single item change triggers a full rebuild; the id is not used.
        handleContentChanged();
    }

    @Override
    public void onPageItemOrderChanged() {
        // Only repositions views already in the container; no views are created or released.
        layoutGridItems();
    }

    @Override
    public boolean onTouch(int id, boolean accepted, float x, float y, TouchEvent event) {
        return accepted;
    }

    @Override
    public boolean onHover(int id, boolean accepted, float x, float y, TouchEvent event) {
        return false;
    }

    /**
     * A TouchArea for touch scrolling.
     */
    private final class GridTouchScrollArea extends TouchArea {
        public GridTouchScrollArea(Scene scene) {
            super(scene);
        }

        @Override
        public boolean onTouch(int id, boolean accepted, float x, float y, TouchEvent event) {
            // Feeds the gesture detector and returns false so the event still goes on to the items
            // beneath.
            mGestureDetector.onTouchEvent(event);
            return false;
        }

        @Override
        public boolean onHover(int id, boolean accepted, float x, float y, TouchEvent event) {
            return false;
        }
    }

    /**
     * Used to fade the scrollbar in and out by using {@link SpringDynamics} to excite the scene.
     */
    private final class ScrollBarFadeTask implements Scheduler.Task {
        @Override
        public boolean onUpdate(long time) {
            mScrollBarFadeDynamics.update(time);
            mScrollbar.setAlpha(mScrollBarFadeDynamics.getValue());
            // The task keeps running and redrawing until the spring settles; returning false ends
            // it.
            if (!mScrollBarFadeDynamics.isAtRest()) {
                invalidate();
                return true;
            }
            return false;
        }
    }

    /**
     * Listens to the touch events from the {@link ListTouchHelper}.
     */
    private final class TouchScrollListener extends ListTouchHelper.Listener.Adapter {
        @Override
        public void onMoveStarted() {
            // Once a scroll starts, the touch on the items is cancelled so the press does not also
            // act on an item.
            mScene.cancelTouch(mItemContainer);
        }

        @Override
        public void onMove(float speed) {
            if (null != mAdapter && mScrollingEnabled) {
                animateScrollbarAlphaTo(mMaxScrollbarAlpha);
                final float pos = mTouchScrollController.getPosition();

                // Move the scrollbar according to the scroll position
                if (mScrollbar != null) {
                    // mScrollingEnabled is true only when the maximum is positive, so this
                    // division is safe here. Position 1 of a maximum of 2 puts the bar halfway
                    // along its track. The track is the grid height minus the margins and the
                    // bar's own length.
                    final float fraction = pos / mMaxScrollPosition;
                    if (mScrollDirection == 0) {
                        final RectF margin = getInnerMargin();
                        final float range = getHeight() - margin.top - margin.bottom - mScrollbar.getHeight();
                        mScrollbar.setY(mScrollbarStartPosition + range * fraction);
                    } else if (mScrollDirection == 1) {
                        final float range = getWidth() - mScrollbar.getWidth();
                        mScrollbar.setX(mScrollbarStartPosition + range * fraction);
                    }
                }

                // Move the item container according to the scroll position
                float x = 0f;
                float y;
                if (mScrollDirection == 0) {
                    // An offset of 1.5 with 100 px cells moves the container up by 150 px.
                    y = -pos * mCellSize.height;
                } else if (mScrollDirection == 1) {
                    x = -pos * mCellSize.width;
                    y = 0f;
                } else {
                    y = 0f;
                }
                mItemContainer.setPosition(x, y);

                if (mListener != null) {
                    mListener.onScrollPositionChanged();
                }
                invalidate();
            }
        }

        @Override
        public void onStop() {
            if (mScrollbar != null) {
                animateScrollbarAlphaTo(0f);
                invalidate();
            }
        }
    }

    /**
     * These are used in the {@link GridView#scrollContent(int)} call.
     */
    public static final class ScrollDirection {

        /**
         * Used for the {@link GridView#scrollContent} method.
         */
        public static final int SCROLL_DIRECTION_UP = 1;

        /**
         * Used for the {@link GridView#scrollContent} method.
         */
        public static final int SCROLL_DIRECTION_DOWN = 2;

        /**
         * Used for the {@link GridView#scrollContent} method.
         */
        public static final int SCROLL_DIRECTION_RIGHT = 3;

        /**
         * Used for the {@link GridView#scrollContent} method.
         */
        public static final int SCROLL_DIRECTION_LEFT = 4;

        protected ScrollDirection() { }
    }
}
