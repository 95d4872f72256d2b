/*
 * Image button for deleting a home page. It sets the delete-pane bitmap, a fixed id, a name and an
 * accessibility description. The pivot of the component, its released and pressed images and its
 * inner button are all set to (0, 0), so that transforms of any of them share the top-left origin.
 */
package com.velnenor.home.desktop;

import android.content.res.Resources;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleImageButton;

public final class DeletePageButton extends AccessibleImageButton {
    ButtonListener mListener;

    public DeletePageButton(Scene scene) {
        super(scene);
        Resources resources = scene.getContext().getResources();
        this.setBitmap(R.drawable.delete_pane);
        this.setId(R.id.delete_page_button);
        this.setName("DeleteHomePage");
        this.setPivotPoint(0.0F, 0.0F);
        this.getReleasedImage().setPivotPoint(0.0F, 0.0F);
        this.getPressedImage().setPivotPoint(0.0F, 0.0F);
        this.getButton().setPivotPoint(0.0F, 0.0F);
        this.setKeepUpdatedTransformMatrix();
        this.setDescription(resources.getString(R.string.home_accessibility_desktop_delete_pane));
    }
}
