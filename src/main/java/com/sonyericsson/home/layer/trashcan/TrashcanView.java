package com.sonyericsson.home.layer.trashcan;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.sonyericsson.animation.Renderer;
import com.sonyericsson.home.HomeApplication;
import com.sonyericsson.util.SpringDynamics;
import com.sonyericsson.util.ViewCompat;

/**
 * A custom view for rendering the trashcan.
 */
public class TrashcanView extends View {

    //Listener to listen for OnXXX events.
    private TrashcanListener mListener;

    //Different drawables.
    private Drawable mTrashcan; //Bottom of trashcan
    private Drawable mLid; //Closed trashcan lid

    //Renderer and items used to animate trashing item into trashcan.
    private Renderer mTrashRenderer;
    private Rect mStartTrashRect = new Rect();
    private Rect mCurrentTrashRect = new Rect();
    private Rect mTargetTrashRect = new Rect();
    private View mTrashView;

    //Dynamics for animating the open and close of trashcan lid.
    private SpringDynamics mLidDynamics = new SpringDynamics();
    private static final int LID_MAX_OPEN_DEGREES = 120;
    private Runnable mLidRunnable;
    ViewCompat mViewCompat;

    //Triggers for handles if we bounced the lid or not so we only call lid bounced once.
    private boolean wasNegative;

    // Used to handle trashcan state and animation while trashing item
    private SpringDynamics mTrashDynamics;
    private Runnable mTrashRunnable;

    /** Set while the trash animation is running; closing the lid is deferred until it finishes. **/
    private boolean waitingForTrash;

    /** Whether the lid should be closed once the trash animation has finished. **/
    private boolean mCloseWhenTrashed;

    /**
     * Constructor.
     * @param context the context to get resources from.
     * @param attrs the xml attribs.
     */
    public TrashcanView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Setup the Dynamics for the lid
        mLidDynamics.setSpring(100, 0.6f);
        // Equal max and min give the spring one rest position: 0 is the closed lid, 1 is fully
        // open.
        mLidDynamics.setMaxPosition(0.0f);
        mLidDynamics.setMinPosition(0.0f);

        mLidRunnable = new Runnable() {

            @Override
            public void run() {
                mLidDynamics.update(SystemClock.uptimeMillis());

                if (!mLidDynamics.isAtRest(0.01f, 0.01f)) {
                    // Reposted every 10 ms until both position and velocity are within 0.01 of
                    // rest.
                    mViewCompat.postOnAnimation(mLidRunnable, 10);
                } else if (mListener != null) {
                    //If checks for correct trigger
                    if (mLidDynamics.getPosition() < 0.5f) {
                        mListener.onClosed();

                        //Reset for state back to not trashing
                        mTrashRenderer = null;
                        mTrashView = null;
                        // Snaps the lid to a still, closed state so the next open starts from zero
                        // velocity.
                        mLidDynamics.setState(0, 0, SystemClock.uptimeMillis());
                        removeCallbacks(mTrashRunnable);
                    } else {
                        mListener.onOpened();
                    }
                }
                invalidate();
            }
        };


        //Setup the Dynamics for the trashing animation
        mTrashDynamics = new SpringDynamics();
        mTrashDynamics.setSpring(75, 0.9f);
        mTrashDynamics.setMaxPosition(0.0f);
        mTrashDynamics.setMinPosition(0.0f);

        mTrashRunnable = new Runnable() {

            @Override
            public void run() {
                mTrashDynamics.update(SystemClock.uptimeMillis());
                final float pos = mTrashDynamics.getPosition();
                // Each edge moves linearly from start to target by the spring position. For
                // example, left 100, target 40 and pos 0.5 give 70.
                mCurrentTrashRect.left = (int) (mStartTrashRect.left + (mTargetTrashRect.left - mStartTrashRect.left)
                                * pos);
                mCurrentTrashRect.right = (int) (mStartTrashRect.right + (mTargetTrashRect.right - mStartTrashRect.right)
                                * pos);
                mCurrentTrashRect.top = (int) (mStartTrashRect.top + (mTargetTrashRect.top - mStartTrashRect.top)
                                * pos);
                mCurrentTrashRect.bottom = (int) (mStartTrashRect.bottom + (mTargetTrashRect.bottom - mStartTrashRect.bottom)
                                * pos);

                //set alpha
                mTrashRenderer.sendCommand("set_alpha", (int)(255 * (1 - pos)), 0, null);

                if (!mTrashDynamics.isAtRest(0.01f, 0.01f)) {
                    mViewCompat.postOnAnimation(this, 10);
                } else {
                    // Cleared before close(0) so that close takes the direct branch instead of
                    // deferring again.
                    waitingForTrash = false;

                     //trigger close method when animation is done.
                    if (mCloseWhenTrashed) {
                        close(0);
                    }
                }

                //the parentview contains this. Invalidate so that when draw is called all areas are drawn.
                ((View)getParent()).invalidate();
            }
        };
        mViewCompat = ViewCompat.newInstance(this);
    }

    /**
     * @param listener the listener to listen for lifecycle events of the trashcan.
     */
    public void setListener(TrashcanListener listener) {
        mListener = listener;
    }

    /**
     * A method to set what drawables should be used as the trashcan drawables.
     * @param trashcan holds the drawable for the trashcan which doesn't have a lid.
     * @param lid holds the drawablee for the lid of the trashcan.
     */
    public void setTrashcanDrawables(Drawable trashcan, Drawable lid) {
        mTrashcan = trashcan;
        mLid = lid;
        requestLayout();
    }

    /**
     * Open the lid.
     */
    public void open() {
        // Restarts from the current position and velocity, so reversing a half-closed lid
        // continues smoothly.
        mLidDynamics.setState(mLidDynamics.getPosition(), mLidDynamics.getVelocity(), SystemClock
                        .uptimeMillis());
        mLidDynamics.setMaxPosition(1.0f);
        mLidDynamics.setMinPosition(1.0f);
        // Removing first keeps a single runnable driving the dynamics; two would step it twice per
        // frame.
        removeCallbacks(mLidRunnable);
        post(mLidRunnable);

        //Cancel any close that was waiting for the trash animation.
        mCloseWhenTrashed = false;
    }


    /**
     * Close the lid.
     * @param maxCloseDelay max delay before closing the lid if the trash animation is still running.
     */
    public void close(int maxCloseDelay) {
        // While the trash animation runs, the close is deferred until it ends or maxCloseDelay ms
        // pass, whichever comes first.
        if (!waitingForTrash) {
            mLidDynamics.setState(mLidDynamics.getPosition(), mLidDynamics.getVelocity(),
                            SystemClock.uptimeMillis());
            mLidDynamics.setMaxPosition(0.0f);
            mLidDynamics.setMinPosition(0.0f);
            removeCallbacks(mLidRunnable);
            post(mLidRunnable);
        } else {
            mCloseWhenTrashed = true;

            //If nothing is being trashed we need to avoid hanging forever waiting to trash nothing.
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mCloseWhenTrashed) {
                        waitingForTrash = false;
                        mCloseWhenTrashed = false;
                        close(0);
                    }
                }
            }, maxCloseDelay);
        }
    }

    /**
     * Run the animation to trash the given item into the trashcan.
     * @param view the view for the item that we are going to trash.
     * @param renderer the renderer to use to render the animation for the trashed item.
     */
    public void trashItem(View view, Renderer renderer) {

        // Set before anything else so a close() arriving during the animation is deferred.
        waitingForTrash = true;
        mTrashView = view;
        mTrashRenderer = renderer;

        mTrashDynamics.setMaxPosition(1.0f);
        mTrashDynamics.setMinPosition(1.0f);
        // Restarts the item at position 0 with no velocity, heading for 1.
        mTrashDynamics.setState(0, 0, SystemClock.uptimeMillis());

        renderer.getCurrentRect(mStartTrashRect);
        // Negative when the item's bottom is below the can's top. With can top 200 and item bottom
        // 230, the item is shifted up by 30. This needs the bounds set in onSizeChanged.
        int trashTopOverlay = mTrashcan.getBounds().top - mStartTrashRect.bottom;
        if (trashTopOverlay < 0) {
            mStartTrashRect.offset(0, trashTopOverlay);
        }

        removeCallbacks(mTrashRunnable);
        post(mTrashRunnable);
    }

    /**
     * Removes pending lid and trash animation callbacks.
     */
    public void onDestroy() {
        removeCallbacks(mLidRunnable);
        removeCallbacks(mTrashRunnable);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size leaves room for the lid to swing open. The factors 0.865 and 1.73 are cos 30
        // and twice that. With lid 40x10 and can height 50, portrait gives 97x90 and landscape
        // gives 68x120, plus padding.
        if (mLid != null && mTrashcan != null) {
            //This view is expected to be as small as possible.
            //Meaning that the trashcan bottom + lid + some padding.
            int wantedWidth = 0;
            int wantedHeight = 0;
            int lidWidth = mLid.getIntrinsicWidth();
            int lidHeight = mLid.getIntrinsicHeight();
            int trashcanHeight = mTrashcan.getIntrinsicHeight();

            // cos(30) = 0.865 sin(30) = 0.5
            if (Configuration.ORIENTATION_LANDSCAPE == getContext().getResources()
                            .getConfiguration().orientation && !HomeApplication.isScreenExtraLarge()) {
                wantedWidth = (int) (lidWidth * 1.5f + lidHeight * 0.865f);
                wantedHeight = trashcanHeight + 2 * lidWidth - lidHeight;
            } else {
                wantedHeight = trashcanHeight + lidWidth;
                wantedWidth = (int) (lidHeight * 1.73f) + lidWidth * 2;
            }
            setMeasuredDimension(getPaddingLeft() + wantedWidth + getPaddingRight(),
                            getPaddingTop() + wantedHeight + getPaddingBottom());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int lidWidth = mLid.getIntrinsicWidth();
        int lidHeight = mLid.getIntrinsicHeight();
        int trashcanWidth = mTrashcan.getIntrinsicWidth();
        int trashcanHeight = mTrashcan.getIntrinsicHeight();

        // Setup the Lid drawable.
        Rect lidBounds = new Rect(0, 0, lidWidth, lidHeight);
        // With lid 40x10 this gives left 28 and top 30, plus padding. This is the space the open
        // lid needs above and to the left.
        int lidLeft = (int) (lidWidth * 0.5f + lidHeight * 0.865f) + getPaddingLeft();
        int lidTop = lidWidth - lidHeight + getPaddingTop();
        lidBounds.offset(lidLeft, lidTop);
        mLid.setBounds(lidBounds);

        // Setup the trashcan drawable
        Rect trashcanBounds = new Rect(0, 0, trashcanWidth, trashcanHeight);
        // The can sits directly under the lid, sharing its left edge.
        trashcanBounds.offset(lidLeft, lidTop + lidHeight);
        mTrashcan.setBounds(trashcanBounds);

        // Setup the target rect used for trashing
        int trashLeft = lidLeft + trashcanWidth / 2;
        int trashTop = lidTop + lidHeight;
        // A zero-size point at the top centre of the can, so the item shrinks into it as the
        // position nears 1.
        mTargetTrashRect.set(trashLeft, trashTop, trashLeft, trashTop);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //Draw trashcan (static)
        mTrashcan.draw(canvas);

        // Calculate the rotation of the lid and draw it (rotates around bottom left corner)
        float lidPosition = mLidDynamics.getPosition();
        // A negative position is the spring overshooting past closed. It is mirrored so the lid
        // never rotates below closed. onLidBounce fires once on entering the negative range and
        // once on leaving it.
        if (lidPosition < 0) {
            lidPosition *= -1;
            if (!wasNegative && mListener != null) {
                mListener.onLidBounce();
            }
            wasNegative = true;
        } else {
            if (wasNegative) {
                if (mListener != null) {
                    mListener.onLidBounce();
                }
                wasNegative = false;
            }
        }
        canvas.save();
        // Position 1 turns the lid 120 degrees counter-clockwise around a point 3 px inside its
        // bottom-left corner.
        canvas.rotate(-lidPosition * LID_MAX_OPEN_DEGREES,
                        mLid.getBounds().left + 3, mLid.getBounds().bottom - 3);
        mLid.draw(canvas);
        canvas.restore();

        // Draw the "trashing" item if set.
        if (mTrashRenderer != null && mTrashView != null) {
            // The renderer and view are cleared when the lid finishes closing, which ends this
            // drawing.
            mTrashRenderer.draw(mTrashView, canvas, mCurrentTrashRect, SystemClock.uptimeMillis());
        }
    }

    /**
     * Just a simple interface for callback.
     */
    public interface TrashcanListener {
        /**
         * The trashcan lid have bounced.
         */
        public void onLidBounce();

        /**
         * The trashcan just got closed.
         */
        public void onClosed();

        /**
         * The trashcan just got opened.
         */
        public void onOpened();
    }
}
