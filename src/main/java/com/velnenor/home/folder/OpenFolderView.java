/*
 * Shows a folder's contents as a clipped FolderView that holds a header and a scrolling grid,
 * animating it out of and back into the closed folder's on-screen spot. open() records that closed
 * folder, sizes this view to the scene (which lays out the header and grid through setSize and
 * updateOpenFolderSizeAndPosition), then starts the open animation from the folder's position.
 * close() returns keyboard focus to the closed folder and either runs the close animation or calls
 * closeAnimationCallback at once. The adapter feeds both the grid and this view: a name change
 * relabels the header, and falling below the minimum item count closes the view without animation.
 */
package com.velnenor.home.folder;

import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.DisplayData;
import com.velnenor.home.presenter.HomeAnimationUtils;

/**
 * A view showing the contents of a folder.
 */
public final class OpenFolderView extends Component implements Scene.LifeCycleListener,
        OpenFolderAdapter.FolderDataObserver {

    /**
     * Listener for the opened folder.
     */
    public interface OpenFolderViewListener {
        /**
         * Called when the label is clicked.
         */
        void onLabelClicked();

        /**
         * Called when the folder has been closed.
         */
        void onClose();

        /**
         * Called when the scroll position has changed.
         */
        void onScrollPositionChanged();
    }

    /**
     * Mutable x/y pair filled by getRelativePosition; the single instance mPos is reused by open
     * and close.
     */
    private static final class Position {

        public float x;

        public float y;

        Position() {
        }
    }

    /**
     * Used by close() to move focus back to the closed folder, and shared with the grid.
     */
    private final KeyboardFocusManager mKeyboardFocusManager;

    public final GridView mGridView;

    /**
     * May be null; every forward from the grid, header and close path checks it first.
     */
    public OpenFolderViewListener mListener;

    private final OpenFolderHeaderView mHeaderView;

    private final FolderView mFolderView;

    private String mLabel;

    private final FolderOpenAnimation mOpenAnim;

    private final FolderCloseAnimation mCloseAnim;

    private final Position mPos = new Position();

    private OpenFolderAdapter mAdapter;

    /**
     * Starts true, so close() called before any open() returns immediately.
     */
    private boolean mIsClosed = true;

    /**
     * Set by open() and cleared in closeAnimationCallback; while it is null,
     * updateOpenFolderSizeAndPosition does nothing.
     */
    private Component mClosedFolderView;

    /**
     * Constructor.
     *
     * @param scene an instance of the Home {@link Scene}.
     * @param keyboardFocusManager An instance of {@link KeyboardFocusManager}
     */
    public OpenFolderView(Scene scene, KeyboardFocusManager keyboardFocusManager) {
        super(scene);
        setCameraProjection(2);
        mKeyboardFocusManager = keyboardFocusManager;
        // Tags each Focusable component added to this hierarchy with the KeyboardFocusGroup
        // property and removes the tag when it is removed.
        getListeners().addListener(new ComponentListeners.HierarchyChangeListener.Recursive() {

            @Override
            public void onComponentRemoved(Component component) {
                if (component instanceof KeyboardFocusManager.Focusable) {
                    component.removeProperty("KeyboardFocusGroup");
                }
            }

            @Override
            public void onComponentAdded(Component component) {
                if (component instanceof KeyboardFocusManager.Focusable) {
                    component.setProperty("KeyboardFocusGroup", "OpenFolderViewGroup");
                }
            }
        });
        // Hidden until open() makes it visible.
        setVisible(false);

        mFolderView = new FolderView(scene);
        mFolderView.setClippingEnabled(true);

        mGridView = new GridView(scene, mKeyboardFocusManager);
        mGridView.mListener = new GridView.GridViewListener() {
            @Override
            public void onScrollPositionChanged() {
                if (mListener != null) {
                    mListener.onScrollPositionChanged();
                }
            }
        };
        mGridView.mScrollDirection = 0;
        mGridView.setClippingEnabled(true);

        mHeaderView = new OpenFolderHeaderView(scene);
        mHeaderView.mClickListener = new OpenFolderHeaderView.OpenFolderHeaderListener() {
            @Override
            public void onLabelClicked() {
                if (mListener != null) {
                    mListener.onLabelClicked();
                }
            }
        };

        mFolderView.addChild(mHeaderView);
        mFolderView.addChild(mGridView);
        addChild(mFolderView);
        // Scaling pivots on the top edge's horizontal centre, so the open and close animations
        // grow and shrink around that point.
        mFolderView.setPivotPoint(0.5f, 0);
        setCameraProjection(2);
        // Both animations drive mFolderView, not this outer component.
        mOpenAnim = new FolderOpenAnimation(mFolderView);
        mCloseAnim = new FolderCloseAnimation(mFolderView);
    }

    @Override
    public void onSceneCreated() {
        // Intentionally not used.
    }

    /**
     * Last step of every close, either run directly or from FolderCloseAnimation.onFinish;
     * dropping mClosedFolderView makes later resizes skip layout.
     */
    final void closeAnimationCallback() {
        setVisible(false);
        mClosedFolderView = null;
        if (mListener != null) {
            mListener.onClose();
        }
    }

    /**
     * Scrolls the item container in the specified direction.
     *
     * @param direction the direction to scroll, -1 for up, 1 for down.
     */
    public void scrollContent(int direction) {
        // Only -1 and 1 are accepted; any other value, such as 0 or 2, only logs a warning.
        if (direction == -1) {
            mGridView.scrollContent(GridView.ScrollDirection.SCROLL_DIRECTION_UP);
        } else if (direction == 1) {
            mGridView.scrollContent(GridView.ScrollDirection.SCROLL_DIRECTION_DOWN);
        } else {
            Log.w("OpenFolderView", "Invalid scroll direction. Ignoring request.");
        }
    }

    /**
     * Opens the view with an animation, the view is given the size of the FLiX scene.
     *
     * @param closedFolderView the closed folder view to receive focus
     *                         when this view is closed.
     */
    public void open(Component closedFolderView) {
        // The anchor must be stored before setSize, because updateOpenFolderSizeAndPosition
        // returns early while mClosedFolderView is null.
        mIsClosed = false;
        mClosedFolderView = closedFolderView;
        mHeaderView.resetState();
        mFolderView.setScaling(1.0f);
        mFolderView.setDescendantAlpha(1.0f);
        // Item animations are off during this resize so the relayout doesn't animate the grid
        // items.
        enableItemAnimations(false);
        setSize(mScene.getWidth(), mScene.getHeight());
        enableItemAnimations(true);
        // The open animation is built with setVisibleOnStart, so the folder shows again when it
        // starts.
        mFolderView.setVisible(false);
        setVisible(true);
        // A close animation still pending would otherwise finish later and hide the freshly opened
        // view through closeAnimationCallback.
        mScene.removeTask(mCloseAnim);
        // mPos becomes the closed folder's world position in mFolderView's local position space,
        // the start point for growing towards the laid-out position.
        getRelativePosition(mFolderView, mClosedFolderView.getWorldX(),
                mClosedFolderView.getWorldY(), mPos);
        mOpenAnim.reset();
        mOpenAnim.setPosition(mPos.x, mPos.y, mFolderView.getX(), mFolderView.getY());
        mScene.addTask(mOpenAnim);
        mScene.invalidateComponent(this);
    }

    /**
     * Sizes and places the folder view with its header and grid, and scrolls the grid to the top.
     */
    public void updateOpenFolderSizeAndPosition() {
        if (mClosedFolderView == null) {
            return;
        }
        // Example for 1080x1920 with top inset 60, bottom 120 and header 100: portrait, so grid
        // height is (1920-120-60-100)*0.7 = 1148 and the folder is 1248 high; in landscape the
        // factor is 0.85.
        float screenWidth = mScene.getWidth();
        float screenHeight = mScene.getHeight();
        float headerHeight = mHeaderView.getHeight();
        boolean isPortrait = screenHeight > screenWidth;
        float margin = mScene.getContext().getResources().
                getDimensionPixelSize(R.dimen.open_folder_screen_margin);

        float usedPortionHeight = 0.7f;
        float usedPortionWidth = 0.85f;

        float maxGridHeight = screenHeight - DisplayData.getBottomInset()
                - DisplayData.getTopInset() - headerHeight;
        float maxGridWidth = screenWidth - DisplayData.getHorizontalInset() - margin;

        mGridView.setSize(maxGridWidth, maxGridHeight * (isPortrait ? usedPortionHeight :
                usedPortionWidth));
        // The folder is exactly as wide as the grid and as tall as grid plus header.
        mFolderView.setSize(mGridView.getWidth(), mGridView.getHeight() + headerHeight);

        // Set margin and header width
        float leftMargin = (DisplayData.getLeftInset() - DisplayData.getRightInset()) / 2.0f;
        // Half the difference of left and right insets shifts x; y is minus half the folder
        // height, -624 in the example above.
        float topMargin = -mFolderView.getHeight() / 2f;

        mHeaderView.setWidth(mFolderView.getWidth());

        // Apply margins
        mFolderView.setX(leftMargin);
        mFolderView.setY(topMargin);

        // Header top-centre goes to the folder's top-centre, then the grid's top-centre to the
        // header's bottom-centre; both are then floored to whole pixels.
        Layouter.place(mHeaderView, 0.5f, 0, mFolderView, 0.5f, 0);
        Layouter.place(mGridView, 0.5f, 0, mHeaderView, 0.5f, 1);
        Layouter.snapToPixelByFloor(mHeaderView);
        Layouter.snapToPixelByFloor(mGridView);

        // Move the grid content back to the top
        mGridView.mTouchScrollController.abort();
        mGridView.mTouchScrollController.moveTo(0.0f);
    }

    /**
     * Converts a world point into reference's local position space by adding the gap between its
     * local and world position; for example x=10, worldX=110 and point 300 give 10+300-110 = 200.
     */
    private static void getRelativePosition(Component reference, float x, float y,
        Position res) {
        res.x = reference.getX() + x - reference.getWorldX();
        res.y = reference.getY() + y - reference.getWorldY();
    }

    @Override
    public void setSize(float width, float height) {
        // Every resize re-lays out the folder, but the scene is redrawn only while this view is
        // visible.
        super.setSize(width, height);
        updateOpenFolderSizeAndPosition();
        if (isVisible()) {
            mScene.invalidate();
        }
    }

    @Override
    public void onSceneSizeChanged(Scene scene, int oldWidth, int oldHeight, int w, int h) {
        // Scene resizes apply without item animations.
        enableItemAnimations(false);
        setSize(w, h);
        enableItemAnimations(true);
    }

    /**
     * Closes the view.
     *
     * @param animate if true the closing will be animated.
     */
    public void close(boolean animate) {
        // mIsClosed makes a second close, or one before any open, a no-op.
        if (mIsClosed) {
            return;
        }
        mIsClosed = true;
        // If the closed folder can't take focus, the remembered last focus is cleared.
        if (!mKeyboardFocusManager.focus(mClosedFolderView)) {
            mKeyboardFocusManager.setLastFocused(null);
        }

        // Stops an unfinished open animation so it no longer drives the folder's transform during
        // the close.
        mScene.removeTask(mOpenAnim);
        getRelativePosition(mFolderView, mClosedFolderView.getWorldX(),
                mClosedFolderView.getWorldY(), mPos);
        if (animate) {
            // Close starts from the current position, scaling and alpha, so an interrupted open
            // reverses smoothly; at alpha 0.5 the duration is round(200*0.5) = 100 ms, fully open
            // it is 200 ms.
            float startAlpha = mFolderView.getDescendantAlpha();
            long duration = Math.round(200.0f * startAlpha);
            mCloseAnim.reset();
            mCloseAnim.setPosition(mFolderView.getX(), mFolderView.getY(),
                    mPos.x, mPos.y);
            mCloseAnim.setScaling(mFolderView.getScalingX(), 0.0f);
            mCloseAnim.setDescendantAlpha(startAlpha, 0.0f);
            mCloseAnim.setDuration(duration);
            mScene.addTask(mCloseAnim);
        } else {
            // Without animation the end step runs immediately.
            closeAnimationCallback();
        }
        mScene.invalidateComponent(this);
    }

    /**
     * Sets an adapter.
     *
     * @param adapter the OpenFolderAdapter.
     */
    public void setAdapter(OpenFolderAdapter adapter) {
        // Observers are removed from the old adapter on both this view and the grid before the
        // swap; a null adapter leaves the grid empty and the label unchanged.
        if (mAdapter != null) {
            mAdapter.unregisterFolderDataObserver(this);
        }
        mAdapter = adapter;
        if (mGridView.mAdapter != null) {
            mGridView.mAdapter.unregisterObserver(mGridView);
        }
        mGridView.mAdapter = adapter;
        if (mGridView.mAdapter != null) {
            mGridView.mAdapter.registerObserver(mGridView);
        }
        // Existing items are cleared and rebuilt from the new adapter's content.
        mGridView.mItemContainer.clear();
        mGridView.handleContentChanged();
        if (mAdapter != null) {
            setLabel(mAdapter.getFolderName());
            mAdapter.registerFolderDataObserver(this);
        }
    }

    private void setLabel(String label) {
        // Null or unchanged labels are ignored; on change the header's bottom-centre is re-placed
        // at the grid's top-centre.
        if (label != null && !label.equals(mLabel)) {
            mLabel = label;
            mHeaderView.setLabel(label);
            Layouter.place(mHeaderView, 0.5f, 1.0f, mGridView, 0.5f, 0.0f);
        }
    }

    @Override
    public void onFolderNameChanged() {
        // Reached only while registered on a non-null mAdapter.
        setLabel(mAdapter.getFolderName());
    }

    @Override
    public void onBelowMinimumNumberOfFolderItems() {
        // Closes at once, without animation, when the adapter reports too few items.
        close(false);
    }

    /**
     * Returns an item at a screen location.
     *
     * @param pos x,y location in the screen coordinate system.
     * @return index of item, -1 if not found.
     */
    public int getItemIndexAtScreenLocation(float[] pos) {
        // Index is row-major: with 4 columns, column 2 and row 1 give 4*1+2 = 6, returned only
        // when there are at least 7 items; a negative row or column gives -1.
        if (pos.length != 2) {
            throw new IllegalArgumentException("Coordinates must be of size == 2");
        }
        int col = mGridView.getCol(pos[0]);
        int row = mGridView.getRow(pos[1]);
        int position;
        if (col >= 0 && row >= 0) {
            position = mGridView.mNumberOfColumns * row + col;
        } else {
            position = -1;
        }
        if (position <= mGridView.mNumberOfItems - 1) {
            return position;
        }
        return -1;
    }

    /**
     * Gets the item's view where the position is located as a fraction.
     *
     * @param pos x,y that point to the selected item.
     *
     * @return item view fraction, -1 if not found.
     */
    public float getItemViewFraction(float[] pos) {
        // Unlike getItemIndexAtScreenLocation, a wrong-sized array returns -1 instead of throwing.
        if (pos.length != 2) {
            return -1.0f;
        }
        return mGridView.getColumnFraction(pos[0]);
    }

    /**
     * Cancel the touch event on the folder.
     * this should be used to cancel item pressed state when used with Accessibility hover events.
     */
    public void cancelItemPressed() {
        mScene.cancelTouch(this);
    }

    /**
     * Touch area that never claims touches but keeps the grid's culling area in step with every
     * change of its position.
     */
    private final class FolderView extends TouchArea {

        private boolean mIgnoreHoverEvent = false;

        public FolderView(Scene scene) {
            super(scene);
        }

        @Override
        public boolean onTouch(int action, boolean inside, float x, float y,
            TouchEvent event) {
            return false;
        }

        @Override
        public void setPosition(float x, float y) {
            super.setPosition(x, y);
            mGridView.updateCullingArea();
        }

        @Override
        public void setX(float x) {
            super.setX(x);
            mGridView.updateCullingArea();
        }

        @Override
        public void setY(float y) {
            super.setY(y);
            mGridView.updateCullingArea();
        }

        /**
         * With accessibility on, the first hover outside announces that the folder can be tapped
         * to close; the flag blocks repeats until an action value of 11 clears it.
         */
        @Override
        public boolean onHover(int action, boolean inside, float x, float y,
            TouchEvent event) {
            Accessibility accessibility = mScene.getAccessibility();
            if (accessibility.isEnabled()) {
                if (action == 11) {
                    mIgnoreHoverEvent = false;
                }
                if (!inside && !mIgnoreHoverEvent) {
                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                        mScene.getContext().getString(R.string.home_accessibility_folder_tapped_to_be_closed));
                    mIgnoreHoverEvent = true;
                }
            }
            return false;
        }
    }

    /**
     * Fixed 200 ms decelerating fade and scale from 0 to 1; the start and end positions are set
     * again by each open() call.
     */
    private final class FolderOpenAnimation extends ComponentAnimation {

        public FolderOpenAnimation(Component target) {
            super(target, 200L);
            setInterpolator(HomeAnimationUtils.getDecelerateInterpolator());
            setScaling(0.0f, 1.0f);
            setDescendantAlpha(0.0f, 1.0f);
            setVisibleOnStart();
            addListener(new Animation.Listener() {
                @Override
                public void onFinish(Animation animation) {
                }

                @Override
                public void onStart() {
                }
            });
        }
    }

    /**
     * Accelerating 200 ms fade and shrink that hides the folder at the end and calls
     * closeAnimationCallback; close() overrides its scaling, alpha, positions and duration each
     * time.
     */
    private final class FolderCloseAnimation extends ComponentAnimation {

        public FolderCloseAnimation(Component target) {
            super(target, 200L);
            setInterpolator(HomeAnimationUtils.getAccelerateInterpolator());
            setScaling(1.0f, 0.0f);
            setDescendantAlpha(1.0f, 0.0f);
            setInvisibleOnEnd(true);
            addListener(new Animation.Listener() {
                @Override
                public void onFinish(Animation animation) {
                    closeAnimationCallback();
                }

                @Override
                public void onStart() {
                }
            });
        }
    }

    /**
     * Enables/disables the item animations when resizing the view.
     *
     * @param enable Enables/disables the item animations when resizing the view.
     */
    public void enableItemAnimations(boolean enable) {
        // Flag read by the grid when it relays out its items.
        mGridView.mIsItemAnimationsEnabled = enable;
    }
}
