package com.sonyericsson.home.layer.apptray;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.sonyericsson.animation.Renderer;
import com.sonyericsson.home.R;
import com.sonyericsson.home.transfer.TransferTarget;
import com.sonyericsson.home.transfer.TransferView;

import java.lang.ref.WeakReference;

/**
 * Controls the drop zone view
 */
public class AppTrayDropZoneController {

    private Context mContext;
    private View mView;
    private ApptrayActionBar mActionBar;
    private DropZoneEventListener mListener;
    private TransferTarget mTransferTarget;
    private Animation mFadeInAnim;
    private Animation mFadeOutAnim;

    /**
     * Creates a controller that takes control over the view
     * @param context The context
     * @param dropZoneView the drop zone view
     * @param actionBar The action bar layer so that it can be hidden when drop zone is shown
     */
    public AppTrayDropZoneController(Context context, View dropZoneView, ApptrayActionBar actionBar) {
        mContext = context;
        mView = dropZoneView;
        mActionBar = actionBar;
        // The animations need mContext, so they are created after it is set. They are loaded once
        // and reused by every show and hide.
        createDropZoneAnimations();
        createDropZoneTransferTarget();
    }

    /**
     * Called when app tray is destroyed.
     */
    public void onDestroy() {
        // The view is hidden directly, with no fade-out. Clearing the listener stops further
        // callbacks from show and hint.
        mView.setVisibility(View.GONE);
        mContext = null;
        mListener = null;
    }

    /**
     * Shows the drop zone. This will also cause the action bar to hide
     * @param withAnimation True if the view should be faded in, false if no animation should be
     * used.
     */
    public void show(boolean withAnimation) {
        // The listener is told before the action bar hides and the view becomes visible.
        if (mListener != null) {
            mListener.onDropZoneShown();
        }
        // The action bar is hidden on every show. It is shown again only at the end of a fade-out,
        // never by hide(false).
        mActionBar.hide();
        mView.setVisibility(View.VISIBLE);
        // Without animation the view simply appears, since visibility is already set.
        if (withAnimation) {
            mView.startAnimation(mFadeInAnim);
        }
        // no else action needed.
    }

    /**
     * Hides the drop zone
     * @param withAnimation True to show a fade out animation when hiding the view, false if no
     * animation should be used. If true then the view will be hidden once the animation is done.
     */
    public void hide(boolean withAnimation) {
        // Hiding a zone that is already gone does nothing, so the fade-out is not replayed.
        if (mView.getVisibility() != View.GONE) {
            if (withAnimation) {
                mView.startAnimation(mFadeOutAnim);
            } else {
                mView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the listener that should receive call backs regarding the drop zone and dragged item
     * interaction.
     * @param listener the listener or null to remove the current listener
     */
    public void setDropZoneEventListener(DropZoneEventListener listener) {
        mListener = listener;
    }

    /**
     * Creates the animations that can be used in this controller
     */
    private void createDropZoneAnimations() {
        mFadeInAnim = AnimationUtils.loadAnimation(mContext, R.anim.apptray_dropzone_fadein);
        mFadeOutAnim = AnimationUtils.loadAnimation(mContext, R.anim.apptray_dropzone_fadeout);
        mFadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void onAnimationStart(Animation animation) {
                // Not used
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void onAnimationRepeat(Animation animation) {
                // Not used
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void onAnimationEnd(Animation animation) {
                // The check keeps a repeated end callback, or one arriving after hide(false)
                // already set GONE, from showing the action bar a second time.
                if (mView.getVisibility() != View.GONE) {
                    mView.setVisibility(View.GONE);
                    mActionBar.show();
                }
                // no else action needed.
            }
        });
    }

    /**
     * Create a transfer target that can be used for this view.
     */
    private void createDropZoneTransferTarget() {
        mTransferTarget = new TransferTarget() {

            /**
             * {@inheritDoc}
             */
            @Override
            public boolean hint(View view, int x, int y, Renderer hoverItem) {
                // This only reports the overlap to the listener. The drop zone never takes the
                // item itself, so cancelHint and drop do nothing.
                if (mListener != null) {
                    mListener.onDropZoneOverlappedByDraggedItem();
                }
                // no else action needed.
                return false;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void cancelHint(Renderer hoverItem) {
                // Not used
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void drop(View dropped, Renderer renderer, TransferTarget.DropListener dropListner) {
                // Not used
            }
        };
        // The target is stored only as a weak reference under the transfer tag, so the tag alone
        // does not keep it alive. mTransferTarget holds the strong reference for as long as this
        // controller lives.
        mView.setTag(TransferView.TRANSFER_TARGET_TAG, new WeakReference<TransferTarget>(
                mTransferTarget));
    }

    /**
     * Interface definition for a callback to be invoked when the dragged item is overlapping
     * the drop zone.
     */
    public interface DropZoneEventListener {

        /**
         * Called when the dragged item overlaps the drop zone
         */
        void onDropZoneOverlappedByDraggedItem();

        /**
         * Will be called when drop zone is shown.
         */
        void onDropZoneShown();
    }
}
