/*
 * Drives a touch drag of an app-tray icon through the scene view, then removes that app's package
 * mid-drag. It checks that the transfer handler is no longer in a transfer and that the tray model
 * drops the item. It runs with native graphics, a fixed portrait configuration and the
 * ShadowCamera3d shadow, since the touch point is taken from the icon's projected on-screen
 * bounds.
 */
package com.velnenor.home.apptray;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.LauncherApps;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.velnenor.flix.SceneView;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.home.HomeFragment;
import com.velnenor.home.HomeStartTest;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.ShadowCamera3d;
import com.velnenor.home.apptray.AppTrayPreferenceManager.SortMode;
import com.velnenor.home.data.Item;
import com.velnenor.home.ui.pageview.PageItemView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** An app dragged inside the open app tray. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi", shadows = ShadowCamera3d.class)
public class AppTrayDragTest {

    @Rule
    public final ExternalResource mStorage = HomeTestSupport.freshStorage();

    @Test
    public void anAppUninstalledWhileDraggedEndsTheDrag() throws Exception {
        SceneView sceneView = HomeTestSupport.startHomeScreen();
        AppTrayPresenter presenter =
                HomeTestSupport.openAppTray(HomeFragment.getActiveInstance().getActivity());
        // The sort mode is set before the items are read, so page 0 reflects that mode once things
        // settle.
        presenter.handleSortModeItemClicked(SortMode.OWN_ORDER);
        HomeStartTest.settle();
        Item camera = null;
        // Keeps the last item on page 0 whose package is com.android.camera2. If none is there,
        // camera stays null and getItemView is asked for null.
        for (Item item : presenter.mAdapter.mPagedList.mPages.get(0)) {
            camera = "com.android.camera2".equals(item.getPackageName()) ? item : camera;
        }
        PageItemView view = presenter.mView.findPage(0).getItemView(camera);

        // A finger holds the Camera icon until it is picked up, then moves a little in the tray.
        HomeTestSupport.draw(sceneView);
        // Bounds are read after a draw, so they match the laid-out, projected icon; every touch
        // starts from their center.
        RectF bounds = ComponentTransform.calculateComponentBoundingRectOnScreen(view);
        long time = SystemClock.uptimeMillis();
        sceneView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN,
                bounds.centerX(), bounds.centerY(), 0));
        // Holding still for 1000 ms of looper time lets the press pick the icon up before any
        // move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Five moves, 20 px right and 100 ms apart in both event time and looper time, with a draw
        // after each. The last move is 100 px right of the start.
        for (int step = 1; step <= 5; step++) {
            sceneView.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000 + step * 100,
                    MotionEvent.ACTION_MOVE, bounds.centerX() + step * 20, bounds.centerY(), 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            HomeTestSupport.draw(sceneView);
        }
        // At this point the drag is the tray's own, aimed at its own drop target.
        assertTrue(presenter.mTransferHandler.isOurTransfer(presenter.mDropTarget));

        // Camera is uninstalled while the finger still holds it.
        shadowOf(sceneView.getContext().getPackageManager()).deletePackage("com.android.camera2");
        // The package is deleted from the package manager first and only then announced through
        // the launcher-apps callback, so a lookup made while handling the callback no longer finds
        // it.
        shadowOf(sceneView.getContext().getSystemService(LauncherApps.class))
                .notifyPackageRemoved("com.android.camera2");
        HomeStartTest.settle();

        // After settling, the drag has ended and the held item is gone from the tray model.
        assertFalse(presenter.mTransferHandler.isInTransfer());
        assertFalse(presenter.mAppTrayModel.getItems().contains(camera));
    }
}
