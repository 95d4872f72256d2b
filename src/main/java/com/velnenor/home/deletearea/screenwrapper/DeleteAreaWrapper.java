package com.velnenor.home.deletearea.screenwrapper;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.DisplayData;
import com.velnenor.home.deletearea.DeleteAreaPresenter;
import com.velnenor.home.deletearea.DeleteAreaView;
import com.velnenor.home.util.ComponentUtils;
import com.velnenor.home.util.LayoutUtils;

/**
 * Wrapper for the delete area view that will handle positioning and allowing showing delete area
 * over other elements.
 */
public class DeleteAreaWrapper implements DeleteAreaScreenWrapper {

    /**
     * This flag is static, so it is shared by all wrappers. It only gates future show calls and
     * never hides a view that is already visible.
     */
    private static boolean sIsAllowedToBeShown = true;

    /**
     * This tracks the intended state, not alpha. It changes as soon as an animation starts.
     */
    private boolean mIsDeleteAreaVisible = false;

    private final Scene mScene;

    private final DeleteAreaView mDeleteAreaView;

    private final ComponentAnimation mDeleteAreaAnimation;

    private final Component mContainer;

    /**
     * Creates a new Delete Area Screen Wrapper.
     * @param scene The scene this delete view belongs to.
     * @param rootContainer The root container for the delete area view.
     * @param dialogHandler The handler for creating and removing dialogs
     */
    public DeleteAreaWrapper(Scene scene, Component rootContainer,
            DialogHandler dialogHandler) {
        mScene = scene;
        mDeleteAreaView = new DeleteAreaView(scene);
        mDeleteAreaView.setCameraProjection(2);
        rootContainer.addChild(mDeleteAreaView);
        mContainer = rootContainer;
        // The view starts hidden. show() fades it in.
        mDeleteAreaView.setVisible(false);
        mDeleteAreaAnimation = new ComponentAnimation(mDeleteAreaView);

        new DeleteAreaPresenter(mDeleteAreaView, dialogHandler);

        // Constructing any wrapper re-enables showing for every instance.
        allowShown();
    }

    @Override
    public boolean isVisible() {
        return mIsDeleteAreaVisible;
    }

    @Override
    public void hide() {
        if (mIsDeleteAreaVisible) {
            mIsDeleteAreaVisible = false;
            // A running show is stopped so the shared animation can restart as a hide.
            mScene.removeTask(mDeleteAreaAnimation);
            mDeleteAreaView.hideDeleteIcon(mDeleteAreaAnimation);
        }
    }

    @Override
    public void show(boolean fromFront) {
        // A show request made while disallowed is dropped, not deferred.
        if (!mIsDeleteAreaVisible && sIsAllowedToBeShown) {
            mIsDeleteAreaVisible = true;
            mScene.removeTask(mDeleteAreaAnimation);
            mDeleteAreaView.showDeleteIcon(mDeleteAreaAnimation, fromFront);
        }
    }

    @Override
    public void allowShownIfOutsideDeleteArea(float x, float y) {
        // Positions inside the status bar never re-enable showing. Only a position below it and
        // outside the area does.
        if (!sIsAllowedToBeShown && !(y < DisplayData.getStatusBarHeight())) {
            boolean insideDeleteArea = ComponentUtils.intersectsScreenPosition(mDeleteAreaView, x, y);
            if (!insideDeleteArea) {
                allowShown();
                show(true);
            }
        }
    }

    /**
     * Allows the delete area view to be shown for all instances of this wrapper.
     */
    public static void allowShown() {
        if (!sIsAllowedToBeShown) {
            sIsAllowedToBeShown = true;
        }
    }

    /**
     * Makes delete area view not visible for all instances of this wrapper.
     */
    public static void disallowShown() {
        if (sIsAllowedToBeShown) {
            sIsAllowedToBeShown = false;
        }
    }

    @Override
    public void layout() {
        // In landscape the view is pinned to the container's top-left corner. Otherwise it is
        // centered horizontally at the top.
        if (LayoutUtils.useLandscapeLayout(mScene)) {
            Layouter.place(mDeleteAreaView, 0, 0, mContainer, 0, 0, 2);
        } else {
            Layouter.place(mDeleteAreaView, 0.5f, 0, mContainer, 0.5f, 0, 2);
        }
    }

    @Override
    public void updateConfiguration() {
        mDeleteAreaView.updateConfiguration();
    }
}
