package com.velnenor.home.stage;

import com.velnenor.flix.components.ComponentListeners;

/**
 * Keeps the drop target sized to the stage on every size change. For example, a 1080x300 stage
 * gives a 1080x600 target.
 */
final class StagePresenterBoundsListener implements ComponentListeners.BoundsChangeListener {

    private final StagePresenter presenter;

    StagePresenterBoundsListener(StagePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onSizeChanged(float newWidth, float newHeight) {
        // The drop target gets the same width as the stage and twice its height.
        presenter.mDropTarget.setSize(newWidth, newHeight * 2);
        // Placement runs after the resize, so it uses the new size.
        presenter.layoutDropTarget();
    }

}
