package com.sonyericsson.home.layer.trashcan;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.sonyericsson.animation.Renderer;
import com.sonyericsson.home.R;
import com.sonyericsson.home.data.AdvWidgetInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.WidgetInfo;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.layer.HintView;
import com.sonyericsson.home.transfer.TransferTarget;
import com.sonyericsson.home.transfer.TransferView;
import com.sonyericsson.util.AccessibilityHelper;
import com.sonyericsson.util.RectPool;

import java.lang.ref.WeakReference;

/**
 * Trashcan controller that controls the TrashcanView.
 */
public class TrashcanController {

    /**
     * Max time the trash can will wait to close after an item has been dropped.
     */
    private static final int MAX_TRASHCAN_CLOSE_DELAY = 400;

    /**
     * Listener interface for TrashcanController.
     */
    public interface TrashcanControllerListener {
        /**
         * Called when an item is dropped on the trashcan and the callback
         * should determine whether it is allowed to be deleted. To accept
         * drop 'DropListener#dropFinished' should be called with
         * result 1, to enable trash animation to resume.
         *
         * @param trashInfo The info that should be considered for trash.
         * @param handler DropListener with call back function that should be
         *            called when the info drop notification is handled.
         */
        void onDrop(Info trashInfo, TransferTarget.DropListener handler);

        /**
         * Called when the trashcan is closed (container for the trash).
         */
        void onClosed();

        /**
         * Called after trashcan has bounced shut and is hidden.
         */
        void onHidden();
    }

    private TrashcanControllerListener mListener;

    /**
     * Guards show() and hide() so their animations start only on a real change of state.
     */
    private boolean mShowing = false;

    private boolean mOpen = false;

    private boolean mOrientationLandscape;

    private Animation mHintShowAnimation;

    private Animation mHintHideAnimation;

    private Animation mTrashcanHideAnimation;

    private Animation mTrashcanShowAnimation;

    private HintView mDeleteHint;

    private TrashcanView mTrashcanView;

    private TransferTarget mTransferTarget;

    /**
     * Non-null from a drop until the lid closes. While set, hint() refuses new items, so only one
     * item is trashed at a time.
     */
    private Info mTrashInfo;

    private View mTrashView;

    private boolean mTrashAccepted;

    /**
     * Set only after an accepted drop that was animated with a renderer. Cleared when the lid
     * closes.
     */
    private boolean mVibrateOnLidBounce;

    private AccessibilityHelper mAccessibilityHelper;
    private Context mContext;

    /**
     * Controller constructor.
     * @param context Context needed to retrieve resources.
     * @param trashcanView The trashcan view hierarchy. Typically an
     *            included inflated view.
     * @param accessibilityHelper Helper used to send accessibility events.
     */
    public TrashcanController(
            Context context,
            View trashcanView,
            AccessibilityHelper accessibilityHelper) {
        mContext = context;
        mAccessibilityHelper = accessibilityHelper;

        Resources resources = context.getResources();
        // Read once here, so later orientation changes are not seen by this instance.
        mOrientationLandscape = resources.getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;

        mHintShowAnimation = AnimationUtils.loadAnimation(context, R.anim.fadein);
        mHintHideAnimation = AnimationUtils.loadAnimation(context, R.anim.fadeout);
        mTrashcanHideAnimation = AnimationUtils.loadAnimation(context, R.anim.trashcan_hide);
        mTrashcanShowAnimation = AnimationUtils.loadAnimation(context, R.anim.trashcan_show);
        mTrashcanHideAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // This runs only when hide(true) starts the hide animation, so hide(false) never
                // reports onHidden.
                if (mListener != null) {
                    mListener.onHidden();
                }
            }
        });

        mDeleteHint = (HintView)trashcanView.findViewById(R.id.trashcan_hint);
        mDeleteHint.setHintType(HintView.HINT_TYPE_DELETE);

        final Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

        mTrashcanView = (TrashcanView)trashcanView.findViewById(R.id.trashcan);
        Resources res = context.getResources();
        mTrashcanView.setTrashcanDrawables(res.getDrawable(R.drawable.trash_bin), res
                .getDrawable(R.drawable.trash_lid));
        mTrashcanView.setListener(new TrashcanView.TrashcanListener() {
            private static final long INITIAL_VIBRATE_TIME = 30;
            private long vibrateTime = INITIAL_VIBRATE_TIME;

            @Override
            public void onOpened() {
                mOpen = true;
            }

            @Override
            public void onClosed() {
                if (mListener != null) {
                    mListener.onClosed();
                }
                // The message is built before mTrashView is cleared below. Moving the resets above
                // this line would drop the announcement.
                if (mAccessibilityHelper.isEnabled() && mTrashView != null) {
                    String message = String
                            .format(mContext
                                    .getString(R.string.home_accessibility_item_trashed),
                                    AdapterHelper.getLabelFromView(mTrashView));
                    mAccessibilityHelper.sendEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED,
                            message);
                }
                mTrashInfo = null;
                mTrashView = null;
                mTrashAccepted = false;
                mOpen = false;
                vibrateTime = INITIAL_VIBRATE_TIME;
                mVibrateOnLidBounce = false;
            }

            @Override
            public void onLidBounce() {
                if (mVibrateOnLidBounce) {
                    // Each bounce vibrates for half as long as the previous one: 30, 15, 7, 3, 1,
                    // then 0 ms. The length is reset to 30 when the lid closes.
                    vibrator.vibrate(vibrateTime);
                    vibrateTime /= 2;
                }
            }
        });

        mTransferTarget = new TransferTarget() {

            private boolean mHinting;

            @Override
            public boolean hint(View dragHandleView, int x, int y, Renderer renderer) {
                Info info = AdapterHelper.getInfoFromView(dragHandleView);
                boolean isWidgetInfo = (info instanceof WidgetInfo)
                        || (info instanceof AdvWidgetInfo);

                // Coordinates are relative to the trashcan, and edges are excluded. Widgets skip
                // the y check in landscape and the x check in portrait.
                final boolean acceptHint = mShowing
                        && mTrashInfo == null
                        // Widgets only have to be inside the trashcan along
                        // one axis, depending on orientation.
                        && (mOrientationLandscape && isWidgetInfo ||
                        y > 0 && y < mTrashcanView.getHeight())
                        && (!mOrientationLandscape && isWidgetInfo ||
                        x > 0 && x < mTrashcanView.getWidth());

                if (acceptHint) {
                    // Starts hinting once per hover, not on every move. Without a renderer it
                    // waits for a later call that has one.
                    if (!mHinting && renderer != null) {
                        startHinting(renderer);
                        mHinting = true;
                    }
                }

                return acceptHint;
            }

            @Override
            public void drop(final View view, final Renderer renderer,
                    final TransferTarget.DropListener dropListener) {
                // The fields are set before the listener runs, because dropFinished may arrive
                // later and reads mTrashInfo at that time.
                mTrashView = view;
                mTrashInfo = AdapterHelper.getInfoFromView(mTrashView);
                mTrashAccepted = false;
                if (mListener != null) {
                    mListener.onDrop(mTrashInfo, new TransferTarget.DropListener() {

                        @Override
                        public void dropFinished(int returnState) {
                            TrashcanController.this.onDrop(view, renderer, dropListener,
                                    mTrashInfo, returnState);
                        }
                    });
                } else {
                    // With no listener, every drop is accepted.
                    TrashcanController.this.onDrop(view, renderer, dropListener, mTrashInfo,
                            TransferTarget.DropListener.DROP_ACCEPTED_SOURCE);
                }
                // Lets the next hover start hinting again. The delete hint itself is stopped in
                // onDrop.
                mHinting = false;
            }

            @Override
            public void cancelHint(Renderer renderer) {
                if (mHinting) {
                    stopHinting(renderer);
                    mHinting = false;
                }
            }
        };
        // The view holds only a weak reference, and mTransferTarget keeps the target reachable
        // while this controller exists.
        mTrashcanView.setTag(TransferView.TRANSFER_TARGET_TAG, new WeakReference<TransferTarget>(
                mTransferTarget));
    }

    /**
     * Sets trashcan controller listener.
     * @param listener The listener.
     */
    public void setTrashcanControllerListener(TrashcanControllerListener listener) {
        mListener = listener;
    }

    /**
     * Hides the trashcan and starts the hide trashcan animation.
     */
    public void hide() {
        hide(true);
    }

    /**
     * Hides the trashcan.
     *
     * @param animate True if trashcan hide animation should be used when hiding, false otherwise
     *            (no animation).
     */
    public void hide(boolean animate) {
        if (mShowing) {
            // Android still draws a view while an animation is attached, so the hide animation
            // plays even though the view is already INVISIBLE.
            mTrashcanView.setVisibility(View.INVISIBLE);
            mTrashcanView.clearAnimation();
            if (animate) {
                mTrashcanView.startAnimation(mTrashcanHideAnimation);
            }
            // Without a renderer, no "delete_action_off" command is sent.
            stopHinting(null);
            mShowing = false;
        }
    }

    /**
     * Sets the view to VISIBLE and starts the show trashcan animation. This
     * should be done to make the trashcan view appear in a controlled manner.
     */
    public void show() {
        if (!mShowing) {
            mTrashcanView.setVisibility(View.VISIBLE);
            mTrashcanView.clearAnimation();
            mTrashcanView.startAnimation(mTrashcanShowAnimation);
            mShowing = true;
        }
    }

    /**
     * Returns showing state.
     *
     * @return whether the trashcan is showing or not.
     */
    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Returns last info deleted by the trashcan. #onDrop listener callback
     * should have reported result 1 in order for the info to be
     * returned.
     * @return The last trashed info that was accepted.
     */
    public Info getTrashInfo() {
        // Returns null until the listener accepts the drop, and again after the lid closes.
        return mTrashAccepted ? mTrashInfo : null;
    }

    /**
     * Called when destroying the activity.
     */
    public void onDestroy() {
        // If the lid is still open, the listener gets the onClosed it would otherwise miss.
        if (mListener != null && mOpen) {
            mListener.onClosed();
        }
        mTrashcanView.onDestroy();
    }

    private void startHinting(Renderer renderer) {
        mDeleteHint.startAnimation(mHintShowAnimation);
        mDeleteHint.setVisibility(View.VISIBLE);
        mTrashcanView.open();
        renderer.sendCommand("delete_action_on", 0, 0, null);
        if (mAccessibilityHelper.isEnabled()) {
            String message = mContext
                    .getString(R.string.home_accessibility_Drop_to_delete);
            mAccessibilityHelper.sendEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED, message);
        }
    }

    private void stopHinting(Renderer renderer) {
        if (mDeleteHint.getVisibility() == View.VISIBLE) {
            mDeleteHint.startAnimation(mHintHideAnimation);
            mDeleteHint.setVisibility(View.INVISIBLE);
        }

        // The lid is always closed, even if the hint was never shown.
        mTrashcanView.close(MAX_TRASHCAN_CLOSE_DELAY);
        if (renderer != null) {
            renderer.sendCommand("delete_action_off", 0, 0, null);
        }
    }

    private void onDrop(View trashView, Renderer renderer, TransferTarget.DropListener dropListener,
            Info trashInfo, int returnState) {
        if (returnState == TransferTarget.DropListener.DROP_ACCEPTED_SOURCE) {
            mTrashAccepted = true;
            if (renderer != null) {
                Rect visibleRect = RectPool.obtainRect();
                mTrashcanView.getGlobalVisibleRect(visibleRect);
                // Offsets the renderer by the negated on-screen corner of the trashcan. A trashcan
                // at (100, 600) gives an offset of (-100, -600).
                renderer.offset(-visibleRect.left, -visibleRect.top, SystemClock.uptimeMillis());
                // The pooled rect must not be used after it is recycled.
                RectPool.recycleRect(visibleRect);
                mTrashcanView.trashItem(trashView, renderer);
                mVibrateOnLidBounce = true;
            }
        } else {
            mTrashAccepted = false;
        }
        // Hinting stops before the caller's listener learns the result. The caller always receives
        // the same returnState.
        stopHinting(renderer);
        dropListener.dropFinished(returnState);
    }
}
