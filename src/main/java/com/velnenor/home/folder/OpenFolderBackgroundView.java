package com.velnenor.home.folder;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.Scene;

/**
 * Component covering the whole scene behind an open folder, consuming touch events.
 */
public class OpenFolderBackgroundView extends Button implements Scene.LifeCycleListener {

    public OpenFolderBackgroundView(Scene scene) {
        super(scene);
        // Touches are consumed so they do not reach components behind the open folder.
        setConsumeTouchEvents(true);
    }

    @Override
    public void onSceneCreated() {
    }

    @Override
    public void onSceneSizeChanged(Scene scene, int left, int top, int width, int height) {
        // Follows every scene size change so it always covers the whole scene.
        setSize(width, height);
    }
}
