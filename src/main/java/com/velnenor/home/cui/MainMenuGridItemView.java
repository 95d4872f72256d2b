/*
 * Builds the view for a main menu item, with the icon centred and the label below it. The item
 * type picks a fixed view id, and any type outside the accepted set throws at construction. The
 * gap between icon and label comes from a float resource, read as a fraction of the icon's height.
 */
package com.velnenor.home.cui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.TypedValue;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

/**
 * View for a main menu grid item used in the customize UI.
 */
public final class MainMenuGridItemView extends CuiGridItemView {

    private final float mIconTextOffset;

    public MainMenuGridItemView(Scene scene, CuiGridItemEventListener itemEventListener, CuiGridItem gridItem, Bitmap icon, String labelText, Bitmap mask) {
        super(scene, itemEventListener, gridItem, icon, labelText, mask);

        // Each accepted type number maps to one view id, and an unlisted type is rejected with
        // `IllegalArgumentException`.
        switch (gridItem.mGridItemType) {
            case 18:
                setId(R.id.cui_shortcuts);
                break;
            case 1:
                setId(R.id.cui_widgets);
                break;
            case 2:
                setId(R.id.cui_wallpapers);
                break;
            case 3:
                setId(R.id.cui_themes);
                break;
            case 4:
                setId(R.id.cui_settings);
                break;
            case 5:
                setId(R.id.cui_grid_size);
                break;
            case 6:
                setId(R.id.cui_transitions);
                break;
            default:
                throw new IllegalArgumentException("Only main menu types are supported");
        }

        Resources res = scene.getContext().getResources();
        TypedValue v = new TypedValue();
        // `getFloat` reads the raw float stored in the resource rather than a pixel size; the
        // value is used as a fraction of the icon's height.
        res.getValue(R.dimen.cui_main_menu_icon_text_offset, v, true);
        mIconTextOffset = v.getFloat();
    }

    @Override
    public void onLayout(int width, int height) {
        Layouter.place(mIconView, 0.5f, 0.5f, this, 0.5f, 0.5f);
        // The label's top centre sits at 1.0 plus the offset down the icon; for example, an offset
        // of 0.1 puts it 110% of the icon's height below the icon's top.
        Layouter.place(mLabelView, 0.5f, 0.0f, mIconView, 0.5f, 1.0f + mIconTextOffset, 0);
        Layouter.placeChildren(this, 0);
    }
}
