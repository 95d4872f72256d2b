package com.velnenor.home.cui;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Scene;

/**
 * Creates a {@link CuiGridItemView} based on the type and {@link CuiGridItem}.
 *
 */
public class CuiGridItemViewFactory {

    /**
     * Creates a {@link CuiGridItemView} based on the type and {@link CuiGridItem}.
     * @param scene theme scene
     * @param cuiMainMenuType the main menu type the view is created for.
     * @param cuiGridItem the grid item data.
     * @param gridItemEventListener to receive the generated events.
     * @param cuiGridResource the bitmaps and label of the item, may be null.
     * @return the resulting view, or null if none matches.
     */
    public static CuiGridItemView createGridItemView(Scene scene, int cuiMainMenuType,
            CuiGridItem cuiGridItem,
            CuiGridItemView.CuiGridItemEventListener gridItemEventListener,
            CuiGridResource cuiGridResource) {
        // Remains null for a null item, an unmatched menu type or an unhandled item type under
        // type 4, so callers must handle a null result.
        CuiGridItemView cuiGridItemView = null;
        if (cuiGridItem != null) {
            Bitmap icon = null;
            Bitmap textWrapper = null;
            String label = null;
            // Without a resource, the icon, label and text wrapper bitmap are all passed to the
            // view as null.
            if (cuiGridResource != null) {
                icon = cuiGridResource.getBitmap1();
                textWrapper = cuiGridResource.getLabelBitmap();
                label = cuiGridResource.getLabel();
            }
            // Menu type 1 gives main menu views, 3 shortcuts, 2 widgets, 5 grid sizes and 6
            // transitions; type 4 is chosen again by the item's own grid item type.
            switch (cuiMainMenuType) {
                case 1:
                    cuiGridItemView = new MainMenuGridItemView(scene,
                            gridItemEventListener, cuiGridItem, icon, label, textWrapper);
                    break;
                case 3:
                    cuiGridItemView = new ShortcutGridItemView(scene,
                            gridItemEventListener, cuiGridItem, icon, label, textWrapper);
                    break;
                case 2:
                    // Under menu type 2, only grid item type 9 gets the more view.
                    if (9 == cuiGridItem.mGridItemType) {
                        cuiGridItemView = new MoreGridItemView(scene,
                                gridItemEventListener, cuiGridItem, icon, label, textWrapper);
                    } else {
                        // Every widget other than "More widget" is handles the same way
                        cuiGridItemView = new WidgetGridItemView(scene,
                                gridItemEventListener, cuiGridItem, icon, label, textWrapper);
                    }
                    break;
                case 5:
                    cuiGridItemView = new GridSizeGridItemView(scene,
                            gridItemEventListener, cuiGridItem, icon, label, textWrapper);
                    break;
                case 6:
                    cuiGridItemView = new TransitionGridItemView(scene,
                            gridItemEventListener, cuiGridItem, icon, label, textWrapper);
                    break;
                case 4:
                    // Grid item types 13 and 16 both produce a more view; 14, 15 and 17 each get
                    // their own view class.
                    switch (cuiGridItem.mGridItemType) {
                        case 13:
                            cuiGridItemView = new MoreGridItemView(scene,
                                    gridItemEventListener, cuiGridItem, icon, label, textWrapper);
                            break;

                        case 15:
                            cuiGridItemView = new LiveWallpaperGridItemView(scene,
                                    gridItemEventListener, cuiGridItem, icon, label, textWrapper);
                            break;

                        case 16:
                            cuiGridItemView = new MoreGridItemView(scene,
                                    gridItemEventListener, cuiGridItem, icon, label, textWrapper);
                            break;

                        case 17:
                            cuiGridItemView = new PhotosGridItemView(scene,
                                    gridItemEventListener, cuiGridItem, icon, label, textWrapper);
                            break;

                        case 14:
                            cuiGridItemView = new WallpaperGridItemView(scene,
                                    gridItemEventListener, cuiGridItem, icon, label, textWrapper);
                            break;

                        default:
                            // Ignoring unhandled grid item types.
                            break;
                    }
                    break;
                // Any other menu type creates no view.
                default:
            }
        }
        return cuiGridItemView;
    }
}
