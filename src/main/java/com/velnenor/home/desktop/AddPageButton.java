/*
 * Image button for adding a home page. It sets the add-pane bitmap, the name "AddHomePage" and an
 * accessibility description read from the scene context's resources, and keeps its transform
 * matrix updated.
 */
package com.velnenor.home.desktop;

import android.content.res.Resources;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleImageButton;

public final class AddPageButton extends AccessibleImageButton {
    ButtonListener mListener;

    public AddPageButton(Scene scene) {
        super(scene);
        Resources resources = scene.getContext().getResources();
        this.setBitmap(R.drawable.add_pane);
        this.setName("AddHomePage");
        this.setKeepUpdatedTransformMatrix();
        this.setDescription(resources.getString(R.string.home_accessibility_desktop_add_pane));
    }
}
