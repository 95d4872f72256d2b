package com.sonyericsson.home.data;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import com.sonyericsson.home.layer.desktop.DesktopResizeFrameView;

/**
 * {@link Info} object that holds a reference to a {@link DesktopResizeFrameView}
 */
public class ResizeFrameInfo extends Info {
    private final DesktopResizeFrameView mResizeFrameView;

    /**
     * Constructor
     *
     * @param resizeFrame The {@link DesktopResizeFrameView} held by this container
     */
    public ResizeFrameInfo(final DesktopResizeFrameView resizeFrame) {
        // The frame view must be non-null, because getLayoutRect calls it directly.
        mResizeFrameView = resizeFrame;
    }

    /**
     * Getter for the underlying {@link DesktopResizeFrameView}
     *
     * @return The {@link DesktopResizeFrameView} held by this container
     */
    public View getView() {
        return mResizeFrameView;
    }
    
    /**
     * Returns the {@link Rect} containing the position and size of the resize frame
     *
     * @return The {@link Rect} describing the position and size of the resize frame.
     */
    public Rect getLayoutRect() {
        return mResizeFrameView.getLayoutRect();
    }

    @Override
    public Intent getIntent() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        // Always reports not enabled. This entry also has no intent and no package.
        return false;
    }

    @Override
    public String getPackageName() {
        return null;
    }

}
