/*
 * Checks that PersonalizeSearchActivity.showPersonalizeSearchActivity starts the plain activity
 * while no blurred wallpaper is loaded. It also checks that the same call starts the blurred
 * variant once the application's HomeWallpaperManager reports the blurred wallpaper as enabled.
 */
package com.velnenor.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.velnenor.home.permissions.PersonalizeSearchActivity;
import com.velnenor.home.permissions.PersonalizeSearchActivityBlurred;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeWallpaperManagerTest {

    @Test
    public void screensOpenOverTheBlurredWallpaperOnceItIsLoaded() throws Exception {
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        // A plain Activity is enough to host the call, since the test only reads the start
        // requests that the shadow records.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        PersonalizeSearchActivity.showPersonalizeSearchActivity(home);
        // getNextStartedActivity removes the intent it returns, so the later check sees only the
        // second start.
        assertEquals(PersonalizeSearchActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // A small bitmap filled solid blue is set as the system wallpaper, so the manager has
        // something to blur.
        Bitmap wallpaper = Bitmap.createBitmap(180, 320, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(Color.BLUE);
        WallpaperManager.getInstance(app).setBitmap(wallpaper);
        HomeWallpaperManager wallpaperManager = app.getHomeWallpaperManager();
        wallpaperManager.loadSystemWallpaperBlurred();
        // The blurred load finishes off the calling thread, so the main looper is pumped until the
        // manager reports it is enabled.
        HomeApplicationTest.idleUntil(wallpaperManager::isBlurredWallpaperEnabled);

        PersonalizeSearchActivity.showPersonalizeSearchActivity(home);
        assertEquals(PersonalizeSearchActivityBlurred.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
