/*
 * Tests the view built for a promise item, which has a progress bar. Created with a resource at
 * progress 0, the bar's fill stays hidden. Updated with a resource at 0.75, the view stores that
 * progress, shows the fill and sizes it to 0.75 of the bar's width. The started application
 * supplies the user settings given to the creator.
 */
package com.velnenor.home.presenter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeApplicationTest;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.presenter.resource.PromiseResource;
import com.velnenor.home.ui.pageview.PageItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // nine-patch chunks are read from the bitmap
public class PromiseItemViewCreatorTest {

    @Test
    public void promiseViewFillsItsProgressBarAsTheInstallAdvances() throws Exception {
        HomeApplication app = HomeApplicationTest.startedApp();
        Scene scene = new Scene();
        scene.setContext(app);
        scene.setView(new View(app));
        PromiseItem item = new PromiseItem("com.example.game", "com.example.game.Main", 7);
        // A blank 192 by 192 bitmap serves as the icon; its pixels are never checked.
        Bitmap icon = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        PromiseItemViewCreator creator = new PromiseItemViewCreator(app.mUserSettings);

        PageItemView view = creator.createPageItemView(
                item, new PromiseResource("Game", icon, 0f, false), scene, null);
        PromiseItemViewCreator.PromiseItemView promise = (PromiseItemViewCreator.PromiseItemView) view;
        // At progress 0 the fill must not be visible.
        assertFalse(promise.mProgressBar.mProgressBar.isSetToVisible());

        creator.updatePageItemView(view, item, new PromiseResource("Game", icon, 0.75f, false));
        assertEquals(0.75f, promise.mProgressBar.mProgress, 0f);
        assertTrue(promise.mProgressBar.mProgressBar.isSetToVisible());
        // The fill width must be the progress times the bar width, within one pixel for rounding;
        // for example a 100 pixel bar gives a 75 pixel fill.
        assertEquals(0.75f * promise.mProgressBar.getWidth(),
                promise.mProgressBar.mProgressBar.getWidth(), 1f);
    }
}
