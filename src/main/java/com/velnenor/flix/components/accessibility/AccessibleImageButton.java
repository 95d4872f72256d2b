package com.velnenor.flix.components.accessibility;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ImageButton;
import com.velnenor.flix.components.Scene;

/**
 * Image button that implements {@link AccessibleButtonListener}.
 */
public class AccessibleImageButton extends ImageButton implements AccessibleButtonListener {

    /**
     * Creates a new instance.
     * @param scene the scene to use
     */
    public AccessibleImageButton(Scene scene) {
        super(scene);
    }

    /**
     * Creates a new instance. The given <code>type</code> is not used; the button is always
     * created with type 0.
     * @param scene the scene to use
     * @param type not used
     * @see ImageButton
     */
    public AccessibleImageButton(Scene scene, byte type) {
        // The given type is ignored; the button is always built with type 0.
        super(scene, (byte) 0);
    }

    @Override
    public final Button createInternalButton(Scene scene) {
        // setDescription casts mButton to AccessibleButton, so this factory must keep returning
        // one.
        return new AccessibleButton(scene);
    }

    /**
     * Sets a description to this button that can be announced by accessibility tools like TalkBack.
     * @param description the text that would be announced
     */
    public final void setDescription(String description) {
        ((AccessibleButton) mButton).setDescription(description);
    }

}
