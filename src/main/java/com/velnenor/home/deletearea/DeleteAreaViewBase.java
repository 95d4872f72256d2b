package com.velnenor.home.deletearea;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Animation;

/**
 * Base class for views to be used by the DeleteArea.
 */
public abstract class DeleteAreaViewBase extends Component {

    /**
     * This is the drop target. Subclasses size and place it, typically in updateConfiguration.
     */
    protected final Component mDropArea;

    /**
     * Creates a Delete view.
     * @param scene The scene this view belongs to.
     */
    public DeleteAreaViewBase(Scene scene) {
        super(scene);
        mDropArea = new Component(scene);
        // Both the drop area and the container get fixed ids so they can be looked up by id.
        mDropArea.setId(R.id.delete_droparea);
        setId(R.id.delete_area_container);
        addChild(mDropArea);
    }

    public Component getDropArea() {
        return mDropArea;
    }

    /**
     * the visible size or position of the delete area may have changed
     * as a result of configurations changes.
     */
    public void updateConfiguration() {
    }

    /**
     * Called on touch over enter.
     */
    public abstract void enter();

    /**
     * Called on touch over exit.
     * @param listener An optional Animation listener. Could be null.
     */
    public abstract void exit(Animation.Listener listener);

    /**
     * Called when the user drops an item.
     * @param image The image which the user dropped.
     * @param listener An optional Animation listener. Could be null.
     */
    public abstract void dropItem(Image image, Animation.Listener listener);
}
