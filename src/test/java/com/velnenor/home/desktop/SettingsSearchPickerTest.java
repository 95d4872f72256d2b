/*
 * Checks two ways into the launcher from outside it. The first test starts the home screen, then
 * queries the settings search provider for the row whose target class ends in GridSizePicker. It
 * launches that class with ACTION_MAIN and checks that the resulting HomePickerActivity opens with
 * the desktop presenter in a CUI menu state and the grid size model on top of its menu stack. The
 * second test checks that the not-default dialog activity is already finishing after setup.
 */
package com.velnenor.home.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.home.R;
import com.velnenor.flix.SceneView;
import com.velnenor.home.HomeNotDefaultDialogActivity;
import com.velnenor.home.HomePickerActivity;
import com.velnenor.home.HomeStartTest;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.ShadowCamera3d;
import com.velnenor.home.cui.CuiGridGridSizeModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A search in the system settings finds the grid size through SearchIndexablesProvider, and its
 * row opens that menu through HomePickerActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi", shadows = ShadowCamera3d.class)
public class SettingsSearchPickerTest {

    /**
     * Runs after every test so that storage written by one test is not read by the next.
     */
    @After
    public void forgetStorage() {
        HomeTestSupport.forgetStorage();
    }

    @Test
    public void theGridSizeRowOpensTheGridSizeMenu() throws InterruptedException {
        // The home screen runs, as the default launcher.
        SceneView running = HomeTestSupport.startHomeScreen();

        // Stays null unless some row matches, so the equality check after the loop also fails when
        // no grid size row exists.
        String target = null;
        // The raw indexables table is read through the provider's content URI, and
        // try-with-resources closes the cursor even if an assertion inside the loop throws.
        try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.velnenor.home.settings.searchindexablesprovider"
                        + "/settings/indexables_raw"), null, null, null, null)) {
            while (rows.moveToNext()) {
                String cls = rows.getString(rows.getColumnIndexOrThrow("intentTargetClass"));
                // Only the end of the class name is matched here, while the full name is checked
                // after the loop; if several rows match, the last one is kept.
                if (cls.endsWith("GridSizePicker")) {
                    assertEquals(Intent.ACTION_MAIN,
                            rows.getString(rows.getColumnIndexOrThrow("intentAction")));
                    target = cls;
                }
            }
        }
        assertEquals("com.velnenor.home.GridSizePicker", target);

        // The settings app starts the row's alias, which runs HomePickerActivity.
        Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(
                new ComponentName(RuntimeEnvironment.getApplication(), target));
        // setup() drives the activity through its start lifecycle, and the scene view is then
        // found by walking down from the window's decor view.
        SceneView picker = HomeStartTest.findSceneView(Robolectric.buildActivity(
                HomePickerActivity.class, intent).setup().get().getWindow().getDecorView());
        // Lets pending work on the scene finish, so the presenter state read below is the one
        // reached after startup.
        HomeStartTest.settle();

        DesktopView desktop = (DesktopView) picker.getScene().findById(R.id.desktop);
        // The desktop's delete-page listener field is cast to the presenter to reach its state;
        // the cast fails if another listener is installed.
        DesktopPresenter presenter = (DesktopPresenter) desktop.mDeletePageListener;
        assertTrue(DesktopPresenter.isCuiMenuState(presenter.mState));
        assertTrue(presenter.mCuiPresenter.mMenuStack.peek().model
                instanceof CuiGridGridSizeModel);
    }

    /**
     * setup() runs the whole start lifecycle, so isFinishing is already true if the activity
     * called finish while it was being created.
     */
    @Test
    public void theNotDefaultDialogClosesItselfWhenHomeIsAlreadyTheDefault() {
        // Home became the default launcher before the dialog activity was created.
        assertTrue(Robolectric.buildActivity(HomeNotDefaultDialogActivity.class).setup().get()
                .isFinishing());
    }
}
