package com.sonyericsson.home.layer.desktop;

import com.sonyericsson.animation.Renderer;
import com.sonyericsson.home.layer.LayerRendererFactory;

/**
 * The renderer factory for the desktop.
 */
public class DesktopRendererFactory extends LayerRendererFactory {

    private DesktopModelManager mModelManager;

    /**
     * Sets the model manager.
     *
     * @param modelManager The model
     */
    public void setModelManager(DesktopModelManager modelManager) {
        // Until this is set, getMoveRenderer returns null for every index.
        mModelManager = modelManager;
    }

    /**
     * Returns the move renderer for the item at the given index. Items that
     * are not stored (the hint and the resize frame) get no move renderer,
     * nor does any item while no model manager is set.
     *
     * {@inheritDoc}
     */
    @Override
    public Renderer getMoveRenderer(int index) {
        // The index must be valid in the model, since isStorableItem reads it directly.
        if (mModelManager != null && mModelManager.isStorableItem(index)) {
            return super.getMoveRenderer(index);
        }
        return null;
    }
}
