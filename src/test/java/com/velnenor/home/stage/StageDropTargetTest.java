/*
 * Starts on the default desktop, whose stage is already full, to check that dropping on the stage
 * works only once there is room. The test records the stage's count and world position, drags the
 * calendar there and expects it to stay on the desktop. It then drags the dialer from the stage to
 * a point on the desktop. Finally it drags the calendar again and expects it on the stage and off
 * the desktop, with the count back at its starting value. Items are found in either model by
 * package name.
 */
package com.velnenor.home.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sonyericsson.home.R;
import com.velnenor.flix.SceneView;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.ShadowCamera3d;
import com.velnenor.home.data.Item;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.desktop.DesktopView;
import com.velnenor.home.model.Model;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi", shadows = ShadowCamera3d.class)
public class StageDropTargetTest {

    @After
    public void forgetStorage() {
        HomeTestSupport.forgetStorage();
    }

    /**
     * Returns the first item whose package matches, or null when none does; the tests use the null
     * result to tell that an app is absent from a model.
     */
    private static Item find(Model model, String packageName) {
        for (Item item : model.getItems()) {
            if (packageName.equals(item.getPackageName())) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void aFullStageTakesAnAppOnlyOnceOneLeavesIt() throws InterruptedException {
        SceneView sceneView = HomeTestSupport.startHomeScreen();
        Scene scene = sceneView.getScene();
        HomeApplication app = (HomeApplication) sceneView.getContext().getApplicationContext();
        DesktopModel desktop = app.getDesktopModel();
        StageModel stage = app.mStageModel;
        DesktopView desktopView = (DesktopView) scene.findById(R.id.desktop);
        // The stage view is the parent of the drop-area node, and its world coordinates are where
        // each drag onto the stage ends.
        StageView stageView = (StageView) scene.findById(R.id.stage_droparea).getParent();
        float stageX = stageView.getWorldX();
        float stageY = stageView.getWorldY();
        // full is the stage count of the default layout, and the test uses it as the count the
        // stage keeps throughout.
        int full = stage.getCount();

        // The default stage is full: the calendar stays on the desktop.
        HomeTestSupport.drag(sceneView, desktopView.getPageItem(find(desktop, "com.android.calendar").mUniqueId),
                stageX, stageY);
        assertEquals(full, stage.getCount());
        assertTrue(find(desktop, "com.android.calendar") != null);

        // The phone app moves to an empty row of the desktop, and then the calendar fits.
        HomeTestSupport.drag(sceneView, stageView.getPageItem(find(stage, "com.android.dialer").mUniqueId),
                sceneView.getWidth() / 2f, sceneView.getHeight() * 0.43f);
        // The drop point is half the view's width and 0.43 of its height, so a 1000-pixel-high
        // view would receive it at y = 430. Dropping there puts the dialer into the desktop model.
        assertTrue(find(desktop, "com.android.dialer") != null);
        HomeTestSupport.drag(sceneView, desktopView.getPageItem(find(desktop, "com.android.calendar").mUniqueId),
                stageX, stageY);
        assertTrue(find(stage, "com.android.calendar") != null);
        // find on the desktop returns null here, so contains is asked about null and returns
        // false. The stage count is back at full because one app left and one came in.
        assertFalse(desktop.getItems().contains(find(desktop, "com.android.calendar")));
        assertEquals(full, stage.getCount());
    }
}
