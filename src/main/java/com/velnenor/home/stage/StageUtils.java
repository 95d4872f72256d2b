package com.velnenor.home.stage;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.util.LayoutUtils;

/**
 * Utility functions specific for the stage.
 */
public final class StageUtils {

    /**
     * Gets the stage orientation based on the screen orientation.
     * @param scene
     *        The Scene that is used for getting the current screen orientation.
     * @return 0 when the landscape layout is used, otherwise 1.
     */
    public static int getCurrentStageOrientation(Scene scene) {
        // Only the landscape layout yields 0. A landscape screen that does not use that layout
        // still yields 1.
        return LayoutUtils.useLandscapeLayout(scene) ? 0 : 1;
    }
}
