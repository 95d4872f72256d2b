/*
 * Wraps a delete drop zone view that it creates and adds as a child of the given container, and
 * keeps the shown state in one flag so that repeated show or hide calls do nothing. The
 * constructor hides the view and stores a DeleteAreaDropTarget under the drop zone's
 * "DropTarget.DropTarget" property. Show and hide follow the same order: flip the flag, cancel the
 * shared animation task, re-place the view with layout, then hand that same animation to the view.
 * Showing also asks the fragment handler to hide the status bar.
 */
package com.velnenor.home.deletearea.screenwrapper;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.deletearea.DeleteAreaDropTarget;
import com.velnenor.home.deletearea.DeleteDropZoneView;

public final class DeleteDropZoneWrapper implements DeleteDropZoneScreenWrapper {
    /**
     * This flag, not the view's own visibility, decides whether show and hide act. It changes
     * before the animation starts, so it reports the target state even while a transition is still
     * running.
     */
    private boolean mIsDeleteAreaVisible = false;
    private final Scene mScene;
    private final DeleteDropZoneView mDeleteDropZoneView;
    private final Component mContainer;
    private final FragmentHandler mFragmentHandler;
    /**
     * One animation object serves both directions, so removing it from the scene before reuse
     * stops a running show from still playing when a hide starts, and the other way round.
     */
    private final ComponentAnimation mDeleteAreaAnimation;

    public DeleteDropZoneWrapper(Scene scene, Component container, DialogHandler dialogHandler,
            FragmentHandler fragmentHandler) {
        mScene = scene;
        mDeleteDropZoneView = new DeleteDropZoneView(mScene);
        mDeleteDropZoneView.setCameraProjection(2);
        container.addChild(mDeleteDropZoneView);
        mContainer = container;
        mFragmentHandler = fragmentHandler;
        // The view starts hidden, which matches the flag's initial false.
        mDeleteDropZoneView.setVisible(false);

        mDeleteAreaAnimation = new ComponentAnimation(mDeleteDropZoneView);
        mDeleteDropZoneView.getDropZone().setProperty("DropTarget.DropTarget"
                , new DeleteAreaDropTarget(mDeleteDropZoneView, dialogHandler));
    }

    @Override
    public final boolean isVisible() {
        return mIsDeleteAreaVisible;
    }

    @Override
    public final void hide() {
        if (mIsDeleteAreaVisible) {
            mIsDeleteAreaVisible = false;
            mScene.removeTask(mDeleteAreaAnimation); //Cancel any current transition.
            layout();
            mDeleteDropZoneView.hide(mDeleteAreaAnimation);
        }
    }

    @Override
    public final void show(boolean isAppEventPage) {
        if (!mIsDeleteAreaVisible) {
            mIsDeleteAreaVisible = true;
            mScene.removeTask(mDeleteAreaAnimation); //Cancel any current transition.
            layout();
            mDeleteDropZoneView.show(mDeleteAreaAnimation, isAppEventPage);
            mFragmentHandler.showStatusBar(false);
        }
    }

    @Override
    public final void layout() {
        // Uses the same anchor pair for the view and the container, 0.5 horizontally and 0.0
        // vertically. Show and hide call it before animating, so the view is placed against the
        // container's current size.
        Layouter.place(mDeleteDropZoneView, 0.5F, 0.0F, mContainer, 0.5F, 0.0F);
    }

    @Override
    public final void updateConfiguration() {
        mDeleteDropZoneView.updateConfiguration();
    }
}
