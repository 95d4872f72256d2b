package com.velnenor.home.apptray;

import android.content.res.Resources;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

/**
 * The drop zone at the top of the app tray. An item dragged into it goes to the desktop; when the
 * desktop has no room for the item, the zone says that the desktop is full.
 */
public final class AppTrayDropZoneView extends Component {

    /**
     * Tells if the desktop has room for the item being dragged.
     */
    public interface AppTrayDropZoneSpaceCallback {
        /**
         * @return true if the dragged item can be placed on the desktop
         */
        boolean isSpaceAvailable();
    }

    /**
     * The area that takes the drop.
     */
    final Component mDropArea;

    /**
     * True while the zone shows that the desktop is full.
     */
    boolean mIsShowingDesktopFull;

    AppTrayDropZoneSpaceCallback mAppTrayDropZoneSpaceCallback;

    private final NinePatchImage mBackground;
    private final Label mLabel;

    /**
     * @param scene the scene
     */
    public AppTrayDropZoneView(Scene scene) {
        super(scene);
        setId(R.id.dropzone);
        mBackground = new NinePatchImage(scene, R.drawable.home_apptray_dropzone);
        mLabel = new Label(scene);
        mDropArea = new Component(scene);
        mDropArea.setId(R.id.dropzone_droparea);
        addChild(mBackground);
        addChild(mLabel);
        addChild(mDropArea);
    }

    /**
     * @param callback tells if the desktop has room for the dragged item
     */
    public void setDropZoneSpaceCallback(AppTrayDropZoneSpaceCallback callback) {
        mAppTrayDropZoneSpaceCallback = callback;
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        updateConfiguration();
    }

    @Override
    public void visibilityChanged(boolean visible) {
        if (visible) {
            updateConfiguration();
        }
        super.visibilityChanged(visible);
    }

    /**
     * Updates the text, the background and the layout to the current state and configuration.
     */
    public void updateConfiguration() {
        // The desktop is asked only while the zone shows, that is during a drag.
        mIsShowingDesktopFull = isSetToVisible() && mAppTrayDropZoneSpaceCallback != null
                && !mAppTrayDropZoneSpaceCallback.isSpaceAvailable();
        Resources res = getScene().getContext().getResources();
        mBackground.setBitmap(mIsShowingDesktopFull ? R.drawable.home_apptray_dropzone_full
                : R.drawable.home_apptray_dropzone);
        mBackground.setContentSize(getWidth(), getHeight());
        mLabel.setText(res, mIsShowingDesktopFull
                ? R.string.home_app_tray_shortcut_dropzone_desktop_full
                : R.string.home_app_tray_shortcut_dropzone);
        mDropArea.setSize(getWidth(), getHeight());
        Layouter.place(mBackground, 0.5f, 0.5f, this, 0.5f, 0.5f);
        Layouter.place(mLabel, 0.5f, 0.5f, this, 0.5f, 0.5f);
        Layouter.place(mDropArea, 0.5f, 0.5f, this, 0.5f, 0.5f);
    }
}
