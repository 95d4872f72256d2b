package com.velnenor.home.deletearea;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;

/**
 * An abstract class that holds the bounds for the delete drop target.
 */
@SuppressWarnings("WeakerAccess")
public abstract class DeleteDropZoneViewBase extends Component {
    /**
     * The inner hit area, separate from this container. Subclasses size and place it.
     */
    protected final Component mDropZone;

    /**
     * Construct a new DeleteDropZoneViewBase instance with a scene.
     *
     * @param scene The scene in which the view will be displayed
     */
    public DeleteDropZoneViewBase(Scene scene) {
        super(scene);
        mDropZone = new Component(scene);
        // The zone and its container get distinct ids, so each can be found on its own.
        mDropZone.setId(R.id.delete_dropzone);
        setId(R.id.delete_dropzone_container);
        addChild(mDropZone);
    }

    /**
     * @return the delete drop zone component.
     */
    public final Component getDropZone() {
        return mDropZone;
    }

    /**
     * Updates the image and layout to the current configuration.
     */
    public void updateConfiguration() {
    }
}
