/*
 * Starts the home screen and makes two drags on the desktop view. Dropping the clock app on the
 * calendar app leaves a folder holding both at the calendar's cell. Dropping the email app on an
 * empty spot puts it in row 2.
 */
package com.velnenor.home.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sonyericsson.home.R;
import com.velnenor.flix.SceneView;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.ShadowCamera3d;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi", shadows = ShadowCamera3d.class)
public class DesktopDropTargetTest {

    @After
    public void forgetStorage() {
        HomeTestSupport.forgetStorage();
    }

    /**
     * Returns the first desktop item of the package, or throws an AssertionError naming the
     * package when there is none.
     */
    private static Item find(DesktopModel model, String packageName) {
        for (Item item : model.getItems()) {
            if (packageName.equals(item.getPackageName())) {
                return item;
            }
        }
        throw new AssertionError(packageName + " not on the desktop");
    }

    @Test
    public void anAppDroppedOnAnotherMakesAFolderAndOnAnEmptyCellMovesThere()
            throws InterruptedException {
        SceneView sceneView = HomeTestSupport.startHomeScreen();
        DesktopModel model = ((HomeApplication) sceneView.getContext().getApplicationContext())
                .getDesktopModel();
        DesktopView view = (DesktopView) sceneView.getScene().findById(R.id.desktop);
        Item calendar = find(model, "com.android.calendar");
        Item clock = find(model, "com.android.deskclock");
        // The calendar's page and cell are copied as a 1 by 1 location before the drag, so
        // whatever sits there afterwards can be found.
        ItemLocation calendarPlace = new ItemLocation(calendar.mLocation.page,
                calendar.mLocation.grid.col, calendar.mLocation.grid.row, 1, 1);

        HomeTestSupport.drag(sceneView, view.getPageItem(clock.mUniqueId),
                view.getPageItem(calendar.mUniqueId));
        // The item at the cell is cast to FolderItem, so anything other than a folder there fails
        // the test with a ClassCastException.
        FolderItem folder = (FolderItem) model.getItemAtLocation(calendarPlace);
        assertEquals(2, model.getNumberOfItemsInFolder(folder));
        assertFalse(model.getItems().contains(clock));

        // Row 2 of the home page is empty.
        Item email = find(model, "com.android.email");
        // The drop point is mid-width and 43 percent down the view. With the view size set by the
        // test's display qualifiers, the asserts show that point falls in row 2.
        HomeTestSupport.drag(sceneView, view.getPageItem(email.mUniqueId),
                sceneView.getWidth() / 2f, sceneView.getHeight() * 0.43f);
        assertEquals(2, email.mLocation.grid.row);
    }
}
