package com.velnenor.home.ui.pageview;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.util.Animation;
import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.presenter.view.ClickAnimation;
import com.velnenor.home.presenter.view.ClickColorFilterCache;
import com.velnenor.home.presenter.view.HomeAccessibleButton;

/**
 * Defines the base for all item views.
 */
@SuppressWarnings("unused")
public abstract class PageItemView extends Component implements KeyboardFocusManager.Focusable,
        ClickAnimation.ClickAnimationView {

    /**
     * Only one animation runs at a time; startAnimation removes the previous task from the scene
     * before adding the new one.
     */
    private ComponentAnimation mAnimation;

    /**
     * Current click highlight strength. Zero means no click filter, and the view's own
     * mColorFilter is restored.
     */
    private int mClickAlpha;

    /**
     * At most one click animation is held; removeClickAnimation cancels and recycles it before any
     * replacement is obtained.
     */
    ClickAnimation mClickAnim;

    protected ColorFilter mColorFilter;

    /**
     * When true, a click skips the release animation, so the view keeps its pressed look until
     * setStayPressed(false).
     */
    boolean mStayPressed;

    /**
     * Lifecycle values: 0 uninitialized, 1 created, 2 started, 3 resumed, 4 focused. Transitions
     * step through the values in between one at a time.
     */
    protected int mLifeCycleState = 0; // state = uninitialized

    /**
     * The item this view represents.
     */
    public final Item mItem;

    private final boolean mClickSoundSupported;

    public boolean mAnimateClick = true;

    protected final HomeAccessibleButton mButton;

    private final PageItemViewListener mPageItemViewListener;

    /**
     * mode bit 1 allows horizontal resizing and bit 2 vertical resizing. The min spans default to
     * one cell.
     */
    public static final class ResizeInfo {
        public int mode;
        public int minSpanX = 1;
        public int minSpanY = 1;
    }

    /**
     * Constructor. Creates a new instance with the specified scene and item to represent.
     *
     * @param scene The scene.
     * @param item The item.
     * @param clickSoundEnabled True if this view supports playing a click sound when clicked,
     *                          false otherwise.
     * @param itemViewListener The listener for the item.
     */
    public PageItemView(Scene scene, Item item, PageItemViewListener itemViewListener,
            boolean clickSoundEnabled) {
        super(scene);
        mItem = item;
        mPageItemViewListener = itemViewListener;
        mClickSoundSupported = clickSoundEnabled;
        setCullingEnabled(true);
        setKeepUpdatedTransformMatrix();
        // Press, release and cancel each replace any running click animation, and only when
        // mAnimateClick is set.
        mButton = new HomeAccessibleButton(scene) {
            @Override
            public final void onPress() {
                if (mAnimateClick) {
                    removeClickAnimation();
                    mClickAnim = ClickAnimation.obtainPressAnimation(PageItemView.this);
                    mClickAnim.addToScene();
                }
            }

            @Override
            public final void onRelease() {
                if (mAnimateClick) {
                    animateRelease();
                }
            }

            @Override
            public final void onCancel() {
                if (mAnimateClick) {
                    removeClickAnimation();
                    mClickAnim = ClickAnimation.obtainCancelAnimation(PageItemView.this);
                    mClickAnim.addToScene();
                }
            }

            @Override
            public final void onClick(float x, float y) {
                // The click is delivered before the release animation. With mStayPressed set, no
                // release animation starts and the view stays pressed.
                PageItemView.this.doClick();
                if (mAnimateClick && !mStayPressed) {
                    animateRelease();
                }
            }

            @Override
            public final void onLongPress(float x, float y) {
                PageItemView.this.doLongPress(x, y);
            }
        };
        mButton.setName("PageItemViewButton");
        mButton.setLongPressEnabled(true);
        mButton.setLongLongPressEnabled();
        mButton.setReleaseOnLongPress(false);
        mButton.setReleaseOnClick();
        // The button itself is kept out of keyboard focus; this view receives focus events and
        // forwards them to it in onKeyboardFocusEvent.
        mButton.setProperty("KeyboardFocusManager.NotFocusable");
        // Click sound starts out enabled only if this view supports it.
        mButton.mClickSoundEnabled = mClickSoundSupported;
        // Both widget item types are flagged on the button and get no accessibility highlight
        // rect.
        mButton.mBelongsToWidget = mItem instanceof AdvWidgetItem || mItem instanceof WidgetItem;
        mButton.allowAccessibilityHighlightRect(!(mItem instanceof AdvWidgetItem || mItem instanceof WidgetItem));
        addChild(mButton);
    }

    public boolean doHandleClick(Context context) {
        return false;
    }

    public boolean isDraggable() {
        return true;
    }

    /**
     * Sets this view to stay pressed after a click, use to keep the view pressed while waiting
     * for some other task before doing the default release animation.
     *
     * @param stayPressed True to keep the item pressed after click, false to do default release
     *            after click.
     */
    public final void setStayPressed(boolean stayPressed) {
        // Acts only on a change. Turning it off clears the pressed look at once: the animation is
        // dropped, alpha 0 restores mColorFilter, and the view is redrawn.
        if (mStayPressed != stayPressed) {
            mStayPressed = stayPressed;
            if (!stayPressed) {
                removeClickAnimation();
                setClickAlpha(0);
                invalidate();
            }
        }
    }

    /**
     * Enables click sound for the button component in this view if supported by this view and the
     * value of enableClickSound is true, disables it otherwise.
     *
     * @param enableClickSound Whether clicking this component should play click sound or not.
     */
    public final void enableClickSoundIfNeeded(boolean enableClickSound) {
        // Without support the request is ignored, so the sound stays off.
        if (mClickSoundSupported) {
            mButton.mClickSoundEnabled = enableClickSound;
        }
    }

    public final void setLongPressEnabled(boolean longPressEnabled) {
        mButton.setLongPressEnabled(longPressEnabled);
    }

    public boolean hasNotificationBadge() {
        return false;
    }

    public final void setConsumeTouchEvents(boolean consumeTouchEvents) {
        mButton.setConsumeTouchEvents(consumeTouchEvents);
    }

    public void setTouchEnabled(boolean enabled) {
        mButton.setTouchEnabled(enabled);
    }

    public final HomeAccessibleButton getButton() {
        return mButton;
    }

    public void setClickColorFilter(ColorFilter filter) {
        // Ignore in base class
    }

    public boolean supportResizing() {
        return false;
    }

    /**
     * Checks if at least one direction (horizontal, vertical or both) of the item location
     * could be resized in the target grid. The min spans of the resize info are clamped to the
     * current spans of the location.
     *
     * @param gridItemLoc Target item location
     * @param resizeInfo Min spans and allowed modes
     * @param grid Target grid information for location
     * @return True if the size could possibly be changed else false
     */
    public static boolean isPossibleToResize(ItemLocation gridItemLoc, ResizeInfo resizeInfo, Grid grid) {
        // A null location or null resize info gives false. Note that resizeInfo is modified: its
        // min spans are clamped in place.
        if (gridItemLoc != null && resizeInfo != null) {
            GridRect gridLoc = gridItemLoc.grid;
            // Example: minSpanX 3 on an item with colSpan 2 becomes 2.
            resizeInfo.minSpanX = Math.min(resizeInfo.minSpanX, gridLoc.colSpan);
            resizeInfo.minSpanY = Math.min(resizeInfo.minSpanY, gridLoc.rowSpan);

            // Bit 1 = horizontal resize, bit 2 = vertical resize
            final boolean fullyHorizontalResizable = (resizeInfo.mode & 1) != 0;
            final boolean fullyVerticalResizable = (resizeInfo.mode & 2) != 0;

            // A direction is resizable only if the min span is below the grid size. Example: mode
            // 1, minSpanX 2, mCols 4 gives true; with minSpanX 4 only one width fits, so it gives
            // false.
            final boolean allowHorizontalResize = fullyHorizontalResizable
                    && resizeInfo.minSpanX < grid.mCols;
            final boolean allowVerticalResize = fullyVerticalResizable
                    && resizeInfo.minSpanY < grid.mRows;

            return allowHorizontalResize || allowVerticalResize;
        }
        return false;
    }

    /**
     * Called to notify the view of a resize layout.
     */
    public void onResizeLayout(int x, int y) { }

    /**
     * @return True if this view supports scale animations.
     */
    public boolean supportsScaleAnimation() {
        return false;
    }

    /**
     * Returns the default padding for a Component.
     *
     * @return The default padding, in pixels.
     */
    public Rect getDefaultPadding() {
        // A new all-zero Rect on each call, so callers may change it.
        return new Rect();
    }

    /**
     * Same as {@link #setSize(float, float)} but calls onLayout.
     *
     * @param width The width to set.
     * @param height The height to set.
     * @param locationOnPage The location on the page that this view is placed at.
     */
    public final void layout(int width, int height, PageLocation locationOnPage) {
        // The size is set before onLayout so subclasses lay out against the new size, with the
        // button already resized.
        setSize(width, height);
        onLayout(width, height, locationOnPage.colSpan, locationOnPage.rowSpan);
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        // The button is kept the same size as the view, so the whole view area receives touches.
        mButton.setSize(width, height);
    }

    /**
     * Called to notify the view that the size of the indicated location is known and
     * that the view should layout itself inside that size.
     *
     * @param width The width, in pixels, of the location.
     * @param height The height, in pixels, of the location.
     * @param colSpan The column span of the location, in grid cells.
     * @param rowSpan The row span of the location, in grid cells.
     */
    public abstract void onLayout(int width, int height, int colSpan, int rowSpan);

    /**
     * Called when this view should remove all graphics.
     */
    public abstract void onRelease();

    /**
     * Starts the release click animation, replacing any running click animation.
     */
    protected final void animateRelease() {
        removeClickAnimation();
        mClickAnim = ClickAnimation.obtainReleaseAnimation(this);
        mClickAnim.addToScene();
    }

    /**
     * The animation is cancelled before it is recycled. The reference is then cleared so later
     * calls do nothing.
     */
    final void removeClickAnimation() {
        if (mClickAnim != null) {
            mClickAnim.cancel();
            mClickAnim.recycle();
            mClickAnim = null;
        }
    }

    protected void doClick() {
        if (mPageItemViewListener != null) {
            mPageItemViewListener.onClicked(this);
        }
    }

    /**
     * Performs a long press on the item.
     */
    protected void doLongPress(float x, float y) {
        if (mPageItemViewListener != null) {
            mPageItemViewListener.onLongPress(this);
        }
    }

    @Override
    public final void setClickAlpha(int alpha) {
        // Acts only on a change. A positive alpha uses the cached filter for that alpha; zero
        // restores mColorFilter.
        if (mClickAlpha != alpha) {
            mClickAlpha = alpha;
            if (alpha > 0) {
                setClickColorFilter(ClickColorFilterCache.getColorFilter(alpha));
            } else {
                setClickColorFilter(mColorFilter);
            }
        }
    }

    @Override
    public final int getClickAlpha() {
        return mClickAlpha;
    }

    @Override
    public final void onClickAnimationFinish() {
        // Runs when the current click animation ends. The animation is recycled and the reference
        // is cleared so removeClickAnimation will not cancel it again.
        mClickAnim.recycle();
        mClickAnim = null;
    }

    @Override
    public final void invalidate() {
        mScene.invalidateComponent(this);
    }

    /**
     * Called when the view is created.
     */
    public void onCreate() {
    }

    /**
     * Called when the view is started.
     */
    public void onStart() {
    }

    /**
     * Called when the view is resumed.
     */
    public void onResume() {
    }

    @Override
    public final boolean onKeyboardFocusEvent(KeyboardFocusManager eventHandler,
            int eventType, Component component, int property) {
        return mButton.onKeyboardFocusEvent(eventHandler, eventType, component, property);
    }

    /**
     * Called when the view is defocused.
     */
    public void onDefocus() {
    }

    /**
     * Called when the view is focused.
     */
    public void onFocus() {
    }

    /**
     * Called when the view is paused.
     */
    public void onPause() {
    }

    /**
     * Called when the view is stopped.
     */
    public void onStop() {
    }

    /**
     * Called when the view is destroyed.
     */
    public void onDestroy() {
    }

    /**
     * Called when the view is removed.
     */
    public void onRemove() {
    }

    /**
     * Starts the view, bringing it to the start state.
     *
     * @return True if it was updated.
     */
    public final boolean start() {
        // onCreate runs only from uninitialized; onStart runs from any state below started.
        // Calling this on a resumed or focused view returns false and changes nothing.
        if (mLifeCycleState <= 0 && mLifeCycleState <= 0) {
            onCreate();
            mLifeCycleState = 1; // state = created
        }
        if (mLifeCycleState < 2) {
            onStart();
            mLifeCycleState = 2; // state = started
            return true;
        }
        return false;
    }

    /**
     * Resumes the view, bringing it to the resume state.
     *
     * @return True if it was updated.
     */
    public final boolean resume() {
        // Runs start first if needed, so onCreate and onStart always come before onResume.
        if (mLifeCycleState < 2) {
            start();
        }
        if (mLifeCycleState < 3) {
            onResume();
            mLifeCycleState = 3;
            return true;
        }
        return false;
    }

    /**
     * Focuses the view, bringing it to the focused state.
     *
     * @return True if it was updated.
     */
    public final boolean focus() {
        // Runs resume first if needed, so the earlier callbacks run in order before onFocus.
        if (mLifeCycleState < 3) {
            resume();
        }
        if (mLifeCycleState < 4) {
            onFocus();
            mLifeCycleState = 4; // state = focused
            return true;
        }
        return false;
    }

    /**
     * Defocuses the view, bringing it to the defocused state.
     *
     * @return True if it was updated.
     */
    public final boolean defocus() {
        // Has an effect only from the focused state.
        if (mLifeCycleState == 4) {
            onDefocus();
            mLifeCycleState = 3; // state = resumed
            return true;
        }
        return false;
    }

    /**
     * Pauses the view, bringing it to the paused state.
     *
     * @return True if it was updated.
     */
    public final boolean pause() {
        // A focused view is defocused first, so onDefocus always comes before onPause. Below
        // resumed this returns false.
        if (mLifeCycleState >= 4) {
            defocus();
        }
        if (mLifeCycleState >= 3) {
            onPause();
            mLifeCycleState = 2; // state = started
            return true;
        }
        return false;
    }

    /**
     * Stops the view, bringing it to the stop state.
     *
     * @return True if it was updated.
     */
    public final boolean stop() {
        // Pauses first if needed. The view ends in the created state, not uninitialized.
        if (mLifeCycleState >= 3) {
            pause();
        }
        if (mLifeCycleState >= 2) {
            onStop();
            mLifeCycleState = 1; // state = created
            return true;
        }
        return false;
    }

    /**
     * Destroys the view, bringing it to the destroy state.
     *
     * @return True if it was updated.
     */
    public final boolean destroy() {
        // From the created state only onDestroy runs. From uninitialized it returns false.
        if (mLifeCycleState >= 2) {
            stop();
        }
        if (mLifeCycleState > 0) {
            onDestroy();
            mLifeCycleState = 0; // state = uninitialized
            return true;
        }
        return false;
    }

    /**
     * Releases the view, bringing it to the destroyed state.
     */
    public final void release() {
        // onRelease runs even when the view was already uninitialized. The state is then forced
        // back to 0.
        destroy();
        onRelease();
        mLifeCycleState = 0; // state = uninitialized
    }

    /**
     * Removes the view.
     */
    public final void remove() {
        // onRemove runs even when the view was already uninitialized. The state is then forced
        // back to 0.
        destroy();
        onRemove();
        mLifeCycleState = 0; // state = uninitialized
    }

    /**
     * Will bring the view to the current lifecycle state.
     */
    protected final void updateLifecycleState() {
        // Replays only the callback of the current state, not the ones before it. Any value
        // outside 0 to 4 throws.
        switch (mLifeCycleState) {
            case 0: // state = uninitialized
                break;
            case 1: // state = created
                onCreate();
                break;
            case 2: // state = started
                onStart();
                break;
            case 3: // state = resumed
                onResume();
                break;
            case 4: // state = focused
                onFocus();
                break;
            default:
                throw new IllegalArgumentException("Unknown lifecycle state " + mLifeCycleState);
        }
    }

    /**
     * Starts the specified animation, replacing any animation currently running.
     *
     * @param animation The animation to start.
     */
    public final void startAnimation(ComponentAnimation animation) {
        // A listener calls onFinish, which clears the reference when the animation ends.
        if (mAnimation != null) {
            mScene.removeTask(mAnimation);
        }
        mAnimation = animation;
        mAnimation.addListener(new Animation.Listener.Adapter() {
            @Override
            public void onFinish(Animation task) {
                PageItemView.this.onFinish(task);
            }
        });
        mScene.addTask(mAnimation);
    }

    /**
     * Cancels the currently running animation.
     */
    public final void cancelAnimation() {
        if (mAnimation != null) {
            mScene.removeTask(mAnimation);
            mAnimation = null;
        }
    }

    public final void onFinish(Animation task) {
        // Clears the reference so cancelAnimation does not remove a finished task.
        mAnimation = null;
    }

    /**
     * @return The bounds of this component on the screen, in absolute screen coordinates.
     */
    public final Rect getScreenBounds() {
        RectF boundingRectOnScreen = ComponentTransform.calculateComponentBoundingRectOnScreen(this);
        Rect bounds = new Rect();
        // Each edge is rounded to the nearest integer. Example: left 10.4 becomes 10, right 20.5
        // becomes 21.
        boundingRectOnScreen.round(bounds);
        return bounds;
    }

    /**
     * @return The resize information containing information about what the associated
     * widget can be dynamically resized to.
     */
    public ResizeInfo getResizeInfo() {
        // Null means no resize information; this matches supportResizing returning false by
        // default.
        return null;
    }
}
