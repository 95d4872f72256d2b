/*
 * Stage view with a fixed thickness taken from the stage_breadth dimension. It spans the scene's
 * full height when vertical and its full width otherwise. Its page view takes the whole size,
 * hints pivot at the origin, and the content-size and transfer or drop hooks do nothing.
 */
package com.velnenor.home.stage.fixed;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Scene;
import com.velnenor.grid.Grid;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.stage.StageView;

public class FixedStageView extends StageView {

    public FixedStageView(Scene scene, Grid grid, UserSettings settings) {
        super(scene, grid, settings);
    }

    @Override
    protected void pageViewResized(float w, float h) {
        mPageView.setSize(w, h);
    }

    @Override
    protected void updateSize() {
        // The thickness is fixed by the resource, so only the length along the stage follows the
        // scene's current size.
        float allocatedThickness = HomeApplication.getResourceManager(mScene.getContext())
                .getDimensionPixelSize(R.dimen.stage_breadth);
        if (mIsVertical) {
            float h = mScene.getHeight();
            setSize(allocatedThickness, h);
        } else {
            float w = mScene.getWidth();
            setSize(w, allocatedThickness);
        }
    }

    @Override
    public void updateContentSize() {
        // do nothing
    }

    @Override
    protected float getHintPivotX() {
        // Hints pivot at their top-left corner rather than at a computed point.
        return 0f;
    }

    @Override
    protected float getHintPivotY() {
        return 0f;
    }

    @Override
    public void prepareForIncomingTransfer() {
        // Do nothing
    }

    @Override
    public void prepareForDrop() {
        // do nothing
    }

    @Override
    public void cleanupAfterTransfer() {
        // do nothing
    }
}
