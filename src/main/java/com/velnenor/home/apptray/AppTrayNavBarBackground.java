package com.velnenor.home.apptray;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;

/**
 * The nav bar background.
 */
public class AppTrayNavBarBackground extends NinePatchImage {

    /**
     * Constructor.
     *
     * @param scene The scene this component belongs to.
     */
    public AppTrayNavBarBackground(Scene scene) {
        super(scene, R.drawable.apptray_navbar_gradient);
        // Made visible at construction, so the gradient shows as soon as the component exists.
        setVisible(true);
    }
}
