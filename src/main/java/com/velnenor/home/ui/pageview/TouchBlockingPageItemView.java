package com.velnenor.home.ui.pageview;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.home.data.Item;

/**
 * A page item view that blocks touch and hover events
 */
public abstract class TouchBlockingPageItemView extends PageItemView {
    /**
     * A touch area that consumes touch events inside it.
     */
    protected final TouchArea mBlockingArea;

    /**
     * Constructor.
     *
     * @param scene        The scene.
     * @param item         The item.
     * @param pageItemViewListener The PageItemView listener.
     */
    public TouchBlockingPageItemView(final Scene scene, final Item item,
            final PageItemViewListener pageItemViewListener) {
        super(scene, item, pageItemViewListener, false);

        // Prepare a blocking area that lies behind the button
        mBlockingArea = new TouchArea(scene) {
            // Only events inside the area are consumed; those outside pass on to whatever lies
            // under the item view.
            @Override
            public final boolean onHover(final int cursorId, final boolean inside, final float sceneX,
                    final float sceneY, final TouchEvent event) {
                // Consume the event only when the cursor is inside
                return inside;
            }

            @Override
            public final boolean onTouch(final int pointerId, final boolean inside, final float sceneX,
                    final float sceneY, final TouchEvent event) {
                // Do the same in touch
                return inside;
            }
        };
        mBlockingArea.setProperty("KeyboardFocusManager.NotFocusable");
        mBlockingArea.setName("PageItemView blocking area");

        // Placed before the button in child order, matching the comment above about lying behind
        // it.
        addChildBefore(getButton(), mBlockingArea);

        // The item view itself does not consume touch events
        setConsumeTouchEvents(false);
    }

    @Override
    public void setSize(final float width, final float height) {
        // Kept the same size as the view so the blocking area always covers all of it.
        super.setSize(width, height);

        // The blocking area covers the whole item view
        mBlockingArea.setSize(width, height);
    }

    @Override
    public void setTouchEnabled(final boolean enabled) {
        super.setTouchEnabled(enabled);

        // Enabling is mirrored, so a view with touch disabled also stops blocking.
        mBlockingArea.setTouchEnabled(enabled);
    }
}
