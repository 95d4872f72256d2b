package com.sonyericsson.paneview;

import com.sonyericsson.animation.Renderer;

/**
 * A factory of Renderer objects that can be used to provide information to a
 * {@link RenderEngine} as how to render item objects.
 */
public interface RendererFactory {

    /**
     * @param item index inside adapter
     * @return the renderer for the specified object.
     */
    Renderer getStandardRenderer(int item);

    /**
     * @param sourcePane index of the pane from which rendered item is added
     * @return the renderer for the specified object.
     */
    Renderer getAddRenderer(int sourcePane);

    /**
     * @return the renderer to apply to the specified object when it's deleted.
     */
    Renderer getDeleteRenderer();

    /**
     * @param targetPane index of the pane to which rendered item is moved
     *
     * @return the renderer for the specified object.
     */
    Renderer getMoveRenderer(int targetPane);

    /**
     * @param renderer renderer to update
     * @param item index inside adapter
     *
     * Update standard renderer to be appropriate for item at position
     */
    void updateStandardRenderer(Renderer renderer, int item);

    /**
     * @param renderer renderer to recycle
     *
     * Recycle renderer
     */
    void recycle(Renderer renderer);
}
