package com.velnenor.home.folder;

import android.content.Context;

import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.util.FolderIconUtils;

/**
 * Creates hint graphic for a <code>FolderComponent</code>.
 */
public final class FolderHintCreator {
    final Context mContext;
    final Scene mScene;
    final Image mHintImage;
    final FolderIconUtils mFolderIconUtils;

    /**
     * Creates the hint image and gets the FolderIconUtils instance.
     *
     * @param scene The scene.
     */
    public FolderHintCreator(Scene scene) {
        // The context and image are both taken from the given scene, so the hint image belongs to
        // that scene.
        mContext = scene.getContext();
        mScene = scene;
        mHintImage = new Image(scene);
        mFolderIconUtils = FolderIconUtils.getInstance(mContext);
    }
}
