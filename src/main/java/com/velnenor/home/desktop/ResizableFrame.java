/*
 * Shows a resizable border with four drag handles around a page item and turns handle drags into
 * grid cell bounds. Each ResizeHandle feeds drag deltas into moveFrame, which resizes the frame
 * within the minimum span and grid size and tracks the edges in mFrameLeft, mFrameTop, mFrameRight
 * and mFrameBottom. After each drag step the edges are rounded to cells, and the listener is told
 * when the cell bounds change. Handles only set flags during their own touch; the frame's
 * onTouchEvent then acts on them, either fading the other handles or snapping the edges to grid
 * lines. A touch that reaches the frame without touching a handle detaches the frame and reports
 * the exit.
 */
package com.velnenor.home.desktop;

import android.graphics.Rect;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Group;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.util.Animation;
import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.ui.pageview.PageItemView;

import java.util.ArrayList;

public final class ResizableFrame extends Component implements Scene.Touchable {

    /**
     * Forwards touch and hover events to a wrapped component through the scene, so the delegate
     * can sit in a different place in the scene than the component it stands for.
     */
    static final class TouchDelegate extends Component implements Scene.Touchable {

        /**
         * Target of every forwarded event, and the key addTouchOverride compares with equals to
         * avoid duplicate delegates.
         */
        final Component mComponent;

        public TouchDelegate(Scene scene, Component component) {
            super(scene);
            if (scene.getRuntimeMemoryLeakDetector() != null) {
                scene.getRuntimeMemoryLeakDetector().ignore(this);
            }
            mComponent = component;
        }

        @Override
        public boolean onTouchEvent(TouchEvent touchEvent) {
            return getScene().dispatchTouchEventTo(mComponent, touchEvent);
        }

        @Override
        public boolean onHoverEvent(TouchEvent touchEvent) {
            return getScene().dispatchHoverEventTo(mComponent, touchEvent);
        }
    }

    /**
     * Touch area along one frame edge whose drag moves only that edge; its edge number uses the 0
     * to 3 mapping listed in moveFrame.
     */
    final class ResizeHandle extends DraggableArea {

        private final int mEdge;

        public ResizeHandle(Scene scene, int edge) {
            super(scene);
            mEdge = edge;
        }

        /**
         * Calls super first so that DraggableArea records coordinates or emits the drag, then sets
         * the frame's flags. It returns false, and the frame's onTouchEvent later reads
         * mWasPressed, mWasReleased and mHandleTouched.
         */
        @Override
        public boolean onTouch(int action, boolean wasHandled, float x, float y, TouchEvent event) {
            super.onTouch(action, wasHandled, x, y, event);
            if (action == 3) {
                // Handles in this list stay visible while the others fade out, and the list is
                // cleared after the release is handled.
                mActiveHandles.add(this);
                mWasPressed = true;
            } else if (action == 0) {
                mWasReleased = true;
            }
            mHandleTouched = true;
            return false;
        }

        /**
         * Moves the edge, then compares the edges rounded to cells before and after. For example,
         * with 100 pixel cells, mFrameLeft 100 and mFrameRight 300 give gridLeft 1 and gridRight
         * 3, so the bounds become col 1 and colSpan 2.
         */
        @Override
        public void onDragged(float dx, float dy) {
            Grid grid = mGrid;
            float invGridCellWidth = 1.0f / grid.mCellWidth;
            float invGridCellHeight = 1.0f / grid.mCellHeight;
            int oldGridLeft = Math.round(mFrameLeft * invGridCellWidth);
            int oldGridTop = Math.round(mFrameTop * invGridCellHeight);
            int oldGridRight = Math.round(mFrameRight * invGridCellWidth);
            int oldGridBottom = Math.round(mFrameBottom * invGridCellHeight);
            // Edges 0 and 2 are the left and right edges.
            if (mEdge == 0 || mEdge == 2) {
                moveFrame(mEdge, dx);
            } else {
                moveFrame(mEdge, dy);
            }
            int gridLeft = Math.round(mFrameLeft * invGridCellWidth);
            int gridTop = Math.round(mFrameTop * invGridCellHeight);
            int gridRight = Math.round(mFrameRight * invGridCellWidth);
            int gridBottom = Math.round(mFrameBottom * invGridCellHeight);
            // If the grid bounds didn't change, we can avoid notifying the listener.
            if (gridLeft != oldGridLeft || gridTop != oldGridTop || gridRight != oldGridRight
                    || gridBottom != oldGridBottom) {
                // Rounded right and bottom values are grid lines after the last cell, so one is
                // subtracted to get the last covered column and row before the spans are computed.
                gridRight -= 1;
                gridBottom -= 1;
                // The shared mCellBounds object is updated in place and passed to the listener on
                // every change.
                GridRect gridBounds = mCellBounds;
                gridBounds.col = gridLeft;
                gridBounds.row = gridTop;
                gridBounds.colSpan = gridRight - gridLeft + 1;
                gridBounds.rowSpan = gridBottom - gridTop + 1;
                if (mListener != null) {
                    mListener.onResizableFrameCellBoundsChanged(ResizableFrame.this, mPageItemView,
                            mCellBounds);
                }
            }
        }
    }

    /**
     * Turns a stream of touch events into per-event deltas: action 3 stores the start point, and
     * actions 4 and 5 report the distance moved since the last event.
     */
    private static abstract class DraggableArea extends TouchArea {

        private float mPrevX, mPrevY;
        private float mDownX, mDownY;

        public DraggableArea(Scene scene) {
            super(scene);
        }

        @Override
        public final boolean onHover(int action, boolean wasHandled, float x, float y,
                TouchEvent event) {
            return false;
        }

        @Override
        public boolean onTouch(int action, boolean wasHandled, float x, float y, TouchEvent event) {
            if (action == 3) {
                // Store initial coordinates at the beginning of a new drag gesture
                mPrevX = mDownX = event.mX;
                mPrevY = mDownY = event.mY;
            } else if (action == 4 || action == 5) {
                float curX = event.mX;
                float curY = event.mY;
                // The delta is taken from the previous event, not the first one, so the frame
                // grows step by step and moveFrame's clamping applies to each step.
                onDragged(curX - mPrevX, curY - mPrevY);
                mPrevX = curX;
                mPrevY = curY;
            }
            getScene().invalidate();

            // Consume the event.
            return true;
        }

        public abstract void onDragged(float dx, float dy);
    }

    final Group mHandles;
    final ResizeHandle mHandleLeft;
    final ResizeHandle mHandleTop;
    final ResizeHandle mHandleRight;
    final ResizeHandle mHandleBottom;
    final int mHandleThickness;

    final NinePatchImage mBorder;
    /**
     * Handles touched during the current gesture; animateUnusedHandles uses it to choose which
     * handle images to fade.
     */
    final ArrayList<ResizeHandle> mActiveHandles;
    final TouchDelegate mTouchDelegate;
    /**
     * One delegate per component registered through addTouchOverride, with no duplicates; detach
     * removes them from the main view container.
     */
    final ArrayList<TouchDelegate> mTouchOverrideDelegates;

    /**
     * Supplies cell size and column and row counts; moveFrame uses them for limits and the drag
     * and snap code uses them for rounding.
     */
    Grid mGrid;
    /**
     * Cell bounds last reported to the listener while dragging.
     */
    final GridRect mCellBounds;
    /**
     * Copy of mCellBounds with each span grown by one, so that col plus colSpan minus one is the
     * grid line index of the right or bottom edge that the snap animation may not pass.
     */
    final GridRect mAllowedCellBounds;
    /**
     * Padding that onSizeChanged subtracts from the frame size to place and size the border.
     */
    final Rect mDefaultPadding = new Rect();

    PageItemView.ResizeInfo mResizeInfo;
    ResizableFrameListener mListener;
    PageItemView mPageItemView;

    // Set when a handle has been pressed; handled in onTouchEvent.
    boolean mWasPressed;
    // Set when a handle has been released; handled in onTouchEvent.
    boolean mWasReleased;
    /**
     * Set on any handle touch; lets onTouchEvent consume the event instead of dismissing the
     * frame.
     */
    boolean mHandleTouched;

    // Frame edges in pixels relative to the grid.
    float mFrameLeft, mFrameTop, mFrameRight, mFrameBottom;

    /**
     * Builds the border, the four handles and the self delegate. The frame starts hidden.
     */
    public ResizableFrame(Scene scene, Grid grid) {
        super(scene);
        if (scene.getRuntimeMemoryLeakDetector() != null) {
            scene.getRuntimeMemoryLeakDetector().ignore(this);
        }
        mGrid = grid;
        mCellBounds = new GridRect();
        mAllowedCellBounds = new GridRect();
        // A centered pivot means the position is the frame's middle, which is why moveFrame shifts
        // the frame by half the size change.
        setPivotPoint(0.5f, 0.5f);

        mBorder = new NinePatchImage(scene, R.drawable.widget_resize_frame_holo);
        addChild(mBorder);

        mActiveHandles = new ArrayList<ResizableFrame.ResizeHandle>();
        mHandles = new Group(scene);
        addChild(mHandles);

        // Note: the pivot points are set to move the resize handle touch areas "outwards".
        mHandleLeft = new ResizeHandle(scene, 0);
        mHandleLeft.setPivotPoint(0.66999996f, 0.5f);
        mHandles.addChild(mHandleLeft);

        mHandleTop = new ResizeHandle(scene, 1);
        mHandleTop.setPivotPoint(0.5f, 0.66999996f);
        mHandles.addChild(mHandleTop);

        mHandleRight = new ResizeHandle(scene, 2);
        mHandleRight.setPivotPoint(0.33f, 0.5f);
        mHandles.addChild(mHandleRight);

        mHandleBottom = new ResizeHandle(scene, 3);
        mHandleBottom.setPivotPoint(0.5f, 0.33f);
        mHandles.addChild(mHandleBottom);

        Image handleImageLeft = new Image(scene, R.drawable.widget_resize_handle);
        handleImageLeft.setName("HandleImage");
        mHandleLeft.addChild(handleImageLeft);

        // The other handle images are built from the first image's bitmap instead of loading the
        // drawable again.
        Image handleImageTop = new Image(scene, handleImageLeft.getBitmap());
        handleImageTop.setName("HandleImage");
        mHandleTop.addChild(handleImageTop);

        Image handleImageRight = new Image(scene, handleImageTop.getBitmap());
        handleImageRight.setName("HandleImage");
        mHandleRight.addChild(handleImageRight);

        Image handleImageBottom = new Image(scene, handleImageRight.getBitmap());
        handleImageBottom.setName("HandleImage");
        mHandleBottom.addChild(handleImageBottom);

        mHandleThickness = mScene.getContext().getResources()
                .getDimensionPixelSize(R.dimen.widget_resize_frame_thickness);

        // Lays out the border and handles again on every size change, which happens on each
        // moveFrame step.
        getListeners().addListener(new ComponentListeners.BoundsChangeListener() {

            @Override
            public void onSizeChanged(float newWidth, float newHeight) {
                NinePatchImage border = mBorder;

                // Half the padding difference offsets the border so that uneven padding is split
                // around the center. For example, left 10 and right 4 give diffX 3.
                float diffX = (mDefaultPadding.left - mDefaultPadding.right) * 0.5f;
                float diffY = (mDefaultPadding.top - mDefaultPadding.bottom) * 0.5f;
                float width = Math.abs(newWidth - mDefaultPadding.left - mDefaultPadding.right);
                float height = Math.abs(newHeight - mDefaultPadding.top - mDefaultPadding.bottom);

                // Position the border at the padding offsets
                border.setPosition(diffX, diffY);
                border.setContentSize(width, height);

                // Each handle is as long as its border side plus one thickness and is centered on
                // that side.
                float borderWidth = border.getInnerWidth();
                float borderHeight = border.getHeight(2);

                // Determine the center of the border
                float centerX = border.getPointX(0.5f, 2);
                float centerY = border.getPointY(0.5f, 2);

                // Place each handle at the middle of its border edge.
                float handleY = centerY + diffY;
                mHandleLeft.setPosition(border.getPointX(0, 2) + diffX, handleY);
                mHandleLeft.setSize(mHandleThickness, mHandleThickness + borderHeight);

                float handleX = centerX + diffX;
                mHandleTop.setPosition(handleX, border.getPointY(0, 2) + diffY);
                mHandleTop.setSize(mHandleThickness + borderWidth, mHandleThickness);

                mHandleRight.setPosition(border.getPointX(1, 2) + diffX, handleY);
                mHandleRight.setSize(mHandleThickness, borderHeight + mHandleThickness);

                mHandleBottom.setPosition(handleX, border.getPointY(1, 2) + diffY);
                mHandleBottom.setSize(borderWidth + mHandleThickness, mHandleThickness);
            }
        });

        mTouchDelegate = new TouchDelegate(scene, this);
        mTouchOverrideDelegates = new ArrayList<TouchDelegate>();

        setVisible(false);
    }

    public void updateAllowedCellBounds() {
        mAllowedCellBounds.set(mCellBounds);
        mAllowedCellBounds.colSpan++;
        mAllowedCellBounds.rowSpan++;
    }

    /**
     * Adds at most one delegate per component, sized and placed like that component at the time of
     * the call.
     */
    public void addTouchOverride(Component component) {
        boolean alreadyAdded = false;
        for (TouchDelegate delegate : mTouchOverrideDelegates) {
            if (delegate.mComponent.equals(component)) {
                alreadyAdded = true;
                break;
            }
        }
        if (!alreadyAdded) {
            TouchDelegate delegate = new TouchDelegate(getScene(), component);
            delegate.setSizeTo(component);
            delegate.move(component.getX(), component.getY());
            mTouchOverrideDelegates.add(delegate);
        }
    }

    /**
     * Hides the frame and drops the item only if one is attached, then removes the frame, its self
     * delegate and every override delegate from the scene.
     */
    public void detach() {
        if (mPageItemView != null) {
            setVisible(false);
            mPageItemView = null;
        }
        removeFromScene();
        mTouchDelegate.removeFromScene();

        Component container = getScene().findById(R.id.main_view_container);
        for (Component childDelegate : mTouchOverrideDelegates) {
            container.removeChild(childDelegate);
            childDelegate.removeFromScene();
        }
    }

    @Override
    public boolean onHoverEvent(TouchEvent touchEvent) {
        return false;
    }

    /**
     * A press and a release never happen in the same call because of the else branch. Any touch
     * with no handle flag set closes the frame and reports an exit.
     */
    @Override
    public boolean onTouchEvent(TouchEvent touchEvent) {
        // Press and release of the handles are deferred and handled here.
        if (mWasPressed) {
            mWasPressed = false;
            animateUnusedHandles(false);
            if (mListener != null) {
                mListener.onResizableFramePressed(mPageItemView);
            }
        } else if (mWasReleased) {
            mWasReleased = false;
            // Wake up the unused handles.
            animateUnusedHandles(true);

            // Create animation to bounce widget to closest grid cell.
            Animation snapToGridAnimation = new Animation(200) {
                private float mDiffLeft;
                private float mDiffTop;
                private float mDiffRight;
                private float mDiffBottom;

                // Works out the distances once at the start. Each edge rounds to its nearest grid
                // line and is kept within the allowed bounds. For example, with 100 pixel cells,
                // mFrameRight 340 and an allowed right line of 3, gridRight is 3 and mDiffRight is
                // -40.
                @Override
                public void onStart() {
                    float cellWidth = mGrid.mCellWidth;
                    float cellHeight = mGrid.mCellHeight;

                    int left = mAllowedCellBounds.col;
                    int top = mAllowedCellBounds.row;
                    int right = mAllowedCellBounds.col + mAllowedCellBounds.colSpan - 1;
                    int bottom = mAllowedCellBounds.row + mAllowedCellBounds.rowSpan - 1;

                    // Calculate how far each edge is from the closest allowed grid line.
                    int gridLeft = Math.round(mFrameLeft / cellWidth);
                    mDiffLeft = (gridLeft >= left ? gridLeft : left) * cellWidth - mFrameLeft;

                    int gridTop = Math.round(mFrameTop / cellHeight);
                    mDiffTop = (gridTop >= top ? gridTop : top) * cellHeight - mFrameTop;

                    int gridRight = Math.round(mFrameRight / cellWidth);
                    mDiffRight = (gridRight <= right ? gridRight : right) * cellWidth - mFrameRight;

                    int gridBottom = Math.round(mFrameBottom / cellHeight);
                    mDiffBottom = (gridBottom <= bottom ? gridBottom : bottom) * cellHeight
                            - mFrameBottom;
                }

                @Override
                public void onUpdate(float progress, float factor) {
                    // Progress the animation on all four borders.
                    if (mDiffLeft != 0) {
                        moveFrame(0, mDiffLeft * factor);
                    }
                    if (mDiffTop != 0) {
                        moveFrame(1, mDiffTop * factor);
                    }
                    if (mDiffRight != 0) {
                        moveFrame(2, mDiffRight * factor);
                    }
                    if (mDiffBottom != 0) {
                        moveFrame(3, mDiffBottom * factor);
                    }
                }
            };
            snapToGridAnimation.setInterpolator(HomeAnimationUtils.getDecelerateInterpolator());
            getScene().addTask(snapToGridAnimation);

            // Cleared only after the fade-in above, which needs the list to know which handles to
            // animate.
            mActiveHandles.clear();
            if (mListener != null) {
                mListener.onResizableFrameReleased(this, mPageItemView);
            }
        }
        if (mHandleTouched) {
            // Consume the event
            mHandleTouched = false;
            return true;
        }
        detach();
        if (mListener != null) {
            mListener.onResizableFrameExited();
        }
        return false;
    }

    /**
     * Fades every handle image not in mActiveHandles over 200 ms, out on press and back in on
     * release. It does nothing if no handle was touched.
     */
    private void animateUnusedHandles(boolean doAnimateIn) {
        if (mActiveHandles.isEmpty()) {
            // No handle has been touched -> no need to animate
            return;
        }
        int nbrOfChildren = mHandles.getNbrChildren();
        for (int i = 0; i < nbrOfChildren; i++) {
            // The cast holds because only ResizeHandle objects are added to mHandles.
            ResizeHandle handle = (ResizeHandle) mHandles.getChild(i);
            if (!mActiveHandles.contains(handle)) {
                Component component = handle.findByName("HandleImage");
                if (doAnimateIn) {
                    getScene().addTask(
                            new ComponentAnimation(component, 200).setAlpha(0, 1));
                } else {
                    getScene().addTask(
                            new ComponentAnimation(component, 200).setAlpha(1, 0));
                }
            }
        }
    }

    /**
     * Moves one edge by offset pixels and keeps the frame at or above the minimum span and inside
     * the grid. For example, with width 300, a minimum width of 200 and a left offset of 150, the
     * offset is cut to 100, the width becomes 200, the center moves 50 and mFrameLeft grows by
     * 100.
     */
    final void moveFrame(int edge, float offset) {
        float width = getWidth();
        float height = getHeight();

        float gridCellWidth = mGrid.mCellWidth;
        float gridCellHeight = mGrid.mCellHeight;

        // The maximum is the full grid size in pixels and limits how far right or down an edge can
        // go.
        float maxWidth = mGrid.mCols * gridCellWidth;
        float maxHeight = mGrid.mRows * gridCellHeight;

        // mResizeInfo has to be set before any edge is moved, since each call reads its minimum
        // spans.
        float minWidth = mResizeInfo.minSpanX * gridCellWidth;
        float minHeight = mResizeInfo.minSpanY * gridCellHeight;

        // Edges: 0 = left, 1 = top, 2 = right, 3 = bottom.
        switch (edge) {
            case 0:
                // The minimum size check runs first, so when both limits apply the clamp to the
                // minimum size wins.
                if (width - offset < minWidth) {
                    offset = width - minWidth;
                } else if (mFrameLeft + offset < 0) {
                    // Lock the frame to the desktop bounds.
                    offset = -mFrameLeft;
                }
                // Since the pivot is centered, moving the middle by half the change keeps the
                // opposite edge in place.
                move(offset * 0.5f, 0);
                setSize(width - offset, height);
                mFrameLeft += offset;
                break;
            case 1:
                if (height - offset < minHeight) {
                    offset = height - minHeight;
                } else if (mFrameTop + offset < 0) {
                    offset = -mFrameTop;
                }
                move(0, offset * 0.5f);
                setSize(width, height - offset);
                mFrameTop += offset;
                break;
            case 2:
                // For the right and bottom edges a negative offset shrinks the frame, so the clamp
                // keeps the new size at the minimum and the bounds check uses the grid's far side.
                if (width + offset < minWidth) {
                    offset = -(width - minWidth);
                } else if (mFrameRight + offset > maxWidth) {
                    offset = maxWidth - mFrameRight;
                }
                move(offset * 0.5f, 0);
                setSize(width + offset, height);
                mFrameRight += offset;
                break;
            case 3:
                if (height + offset < minHeight) {
                    offset = -(height - minHeight);
                } else if (mFrameBottom + offset > maxHeight) {
                    offset = maxHeight - mFrameBottom;
                }
                move(0, offset * 0.5f);
                setSize(width, height + offset);
                mFrameBottom += offset;
                break;
            default:
                throw new IllegalArgumentException("Unknown edge " + edge);
        }
    }
}
