package com.velnenor.home.desktop;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleImageButton;

/**
 * An AccessibleImageButton that keeps track of if the current page is selected as the home page or not.
 */
public final class SelectHomePageView extends AccessibleImageButton {
    private boolean mSelectAsHomePage;
    ButtonListener mListener;

    private Bitmap mHomePageSelectedBitmap;
    private Bitmap mHomePageUnselectedBitmap;

    /**
     * Creates a SelectHomePageView.
     * @param scene the scene.
     */
    public SelectHomePageView(Scene scene) {
        super(scene);
        Resources res = scene.getContext().getResources();
        // The unselected image is decoded first because mSelectAsHomePage starts false. The shown
        // bitmap must match the flag from the start, since selectAsHomePage(false) does nothing
        // until the flag changes.
        Bitmap bitmap = getBitmap(res, false);
        setBitmap(bitmap);
        setId(R.id.select_home_page_button);
        setName("SelectHomePage");
        mSelectAsHomePage = false;
        setDescription(res.getString(R.string.home_accessibility_desktop_set_as_home_pane));
        // The pivot is the top-right corner (1, 0), so scaling keeps the button anchored there.
        // The two images and the inner button get the same pivot so that they transform together.
        setPivotPoint(1.0f, 0.0f);
        getReleasedImage().setPivotPoint(1.0f, 0.0f);
        getPressedImage().setPivotPoint(1.0f, 0.0f);
        getButton().setPivotPoint(1.0f, 0);
        setKeepUpdatedTransformMatrix();
    }

    @Override
    public void onRemovedFrom(Component component) {
        super.onRemovedFrom(component);
        // Dropping the cached bitmaps here means a later getBitmap call decodes them again from
        // resources.
        mHomePageSelectedBitmap = null;
        mHomePageUnselectedBitmap = null;
    }

    /**
     * Will cause the image to swap between selected and not selected image according to the
     * selected parameter.
     * @param selected true if the image should be the selected image else false
     */
    public void selectAsHomePage(boolean selected) {
        // The bitmap is swapped only when the state changes, so repeating the same value costs
        // nothing.
        if (mSelectAsHomePage != selected) {
            mSelectAsHomePage = selected;
            Resources res = getScene().getContext().getResources();
            Bitmap bitmap = getBitmap(res, selected);
            setBitmap(bitmap);
        }
    }

    /**
     * Each state's bitmap is decoded at most once while it is cached, and reused after that.
     */
    private Bitmap getBitmap(Resources res, boolean selected) {
        Bitmap bitmap;
        if (selected) {
            if (mHomePageSelectedBitmap == null) {
                mHomePageSelectedBitmap =
                        BitmapFactory.decodeResource(res, R.drawable.set_home_pane_on, null);
            }
            bitmap = mHomePageSelectedBitmap;
        } else {
            if (mHomePageUnselectedBitmap == null) {
                mHomePageUnselectedBitmap =
                        BitmapFactory.decodeResource(res, R.drawable.set_home_pane_off, null);
            }
            bitmap = mHomePageUnselectedBitmap;
        }
        return bitmap;
    }
}
