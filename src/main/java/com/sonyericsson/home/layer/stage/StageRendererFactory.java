/*
 * Extends the layer renderer factory and overrides only its default move renderer, which it
 * returns as null.
 */
package com.sonyericsson.home.layer.stage;

import com.sonyericsson.animation.Renderer;
import com.sonyericsson.home.layer.LayerRendererFactory;

/**
 * Overridden to disable move animation.
 */
public class StageRendererFactory extends LayerRendererFactory {

    @Override
    public Renderer createDefaultMoveRenderer() {
        return null;
    }
}
