package com.velnenor.home.apptray;

import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.transfer.DropTarget;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.transfer.Transferable;

/**
 * The Presenter class for the AppTrayDropZoneView. The responsibility of
 * AppTrayDropZonePresenter is to setup the Flix animations required and
 * handles the animation logic for showing and hiding the AppTrayDropZoneView.
 */
public final class AppTrayDropZonePresenter {

    /**
     * Interface for listening to events about the DropZone
     */
    public interface AppTrayDropZoneListener {
        /**
         * This method is called back when a {@link Transferable} item is dragged
         * over into the app tray drop zone.
         *
         * @param transferable
         *            The transferable that got entered into the app drop zone.
         */
        void onEnterDropZone(Transferable transferable);
    }

    final Scene mScene;
    final AppTrayDropZoneView mDropZone;
    final int mTopOffset;

    AppTrayDropZoneListener mDropZoneListener;

    private ComponentAnimation mCloseAnimation = null;
    ComponentAnimation mShowAnimation = null;

    final ApptrayDropZoneTarget mDropTarget = new ApptrayDropZoneTarget();

    /**
     * Constructor for the AppTrayDropZonePresenter
     *
     * @param scene
     *            the scene
     * @param dropZone
     *            the drop zone view
     */
    public AppTrayDropZonePresenter(Scene scene, final AppTrayDropZoneView dropZone) {
        mScene = scene;
        mDropZone = dropZone;
        // The target reads mDropZoneListener and mDropZone from this presenter, so registering it
        // here means it sees later changes to the listener.
        mDropZone.mDropArea.setProperty("DropTarget.DropTarget", mDropTarget);
        // Always zero here, so close() moves the view up by exactly its own height.
        mTopOffset = 0;
    }

    /**
     * Closes the drop zone
     *
     * @param animated true if the operation should be animated
     */
    public final void close(final boolean animated) {
        // Cancels any running show or close animation first, so two animations never drive Y at
        // the same time.
        stopAnimationsIfNeeded();
        if (animated) {
            mCloseAnimation = new ComponentAnimation(mDropZone, 200L);
            // Slides from the current Y to just above its own top edge. For example, Y 0 and
            // height 120 ends at -120.
            mCloseAnimation.setY(mDropZone.getY(), mDropZone.getY() - mDropZone.getHeight() - mTopOffset);
            mCloseAnimation.addListener(new Animation.Listener() {

                @Override
                public void onStart() {

                }

                @Override
                public void onFinish(Animation animation) {
                    // Hidden only when the slide ends, so the view stays visible while it moves
                    // out.
                    mDropZone.setVisible(false);
                }
            });
            mCloseAnimation.setInterpolator(HomeAnimationUtils.getAccelerateInterpolator());
            mScene.addTask(mCloseAnimation);
        } else {
            mDropZone.setVisible(false);
        }
    }

    /**
     * Removes each running animation from the scene and clears its field. With nothing running it
     * does nothing.
     */
    final void stopAnimationsIfNeeded() {
        if (mCloseAnimation != null) {
            mScene.removeTask(mCloseAnimation);
            mCloseAnimation = null;
        }
        if (mShowAnimation != null) {
            mScene.removeTask(mShowAnimation);
            mShowAnimation = null;
        }
    }

    /**
     * Is responsible for letting AppTrayDropZonePresenter handle incoming
     * transfers and fire the AppTrayDropZoneListener when a
     * {@link Transferable} is dragged into the drop zone
     */
    final class ApptrayDropZoneTarget implements DropTarget {

        /**
         * Latch so the listener fires once per entry. It is cleared when the listener fires and
         * set again on exit. While the show animation runs, that animation holds it false.
         */
        boolean mEnableDropZone = true;

        @Override
        public boolean enter(Transferable transferable, Image layoutImage, TransferEvent event) {
            // enter and over share this check, so whichever runs first fires the listener. Nothing
            // fires while mIsShowingDesktopFull is set or no listener is registered.
            if (mEnableDropZone && mDropZoneListener != null
                        && !mDropZone.mIsShowingDesktopFull) {
                mEnableDropZone = false;
                transferable.setIsCancellable();
                mDropZoneListener.onEnterDropZone(transferable);
            }
            // Always accepts the enter, even when the listener was not called.
            return true;
        }

        @Override
        public void over(Transferable transferable, TransferView transferView, TransferEvent event) {

            if (mEnableDropZone && mDropZoneListener != null
                    && !mDropZone.mIsShowingDesktopFull) {
                mEnableDropZone = false;
                transferable.setIsCancellable();
                mDropZoneListener.onEnterDropZone(transferable);
            }
        }

        @Override
        public boolean yield(TransferEvent event) {
            return false;
        }

        @Override
        public void drop(Transferable transferable, int dragAndDropAction,
                Image transferredComponent, DropCallback dropCallback) {
            // Completes the drop at once with 0 and null. Nothing is placed in the drop zone.
            dropCallback.dropFinished(0, null);
        }

        @Override
        public void exit(Image transferedComponent) {
            mEnableDropZone = true;
        }
    }

    static final class ShowAnimationListener implements Animation.Listener {
        final AppTrayDropZonePresenter mPresenter;

        ShowAnimationListener(AppTrayDropZonePresenter presenter) {
            super();
            mPresenter = presenter;
        }

        /**
         * The target stays latched off while the view slides in. It is re-armed only when the
         * animation finishes.
         */
        public void onStart() {
            mPresenter.mDropTarget.mEnableDropZone = false;
            mPresenter.mDropZone.setVisible(true);
        }

        public void onFinish(Animation animation) {
            mPresenter.mDropTarget.mEnableDropZone = true;
        }
    }
}
