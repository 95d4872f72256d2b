/*
 * Tests the shortcut view creator in a started launcher: the view built for a shortcut item shows
 * the resource's label, and a click starts the item's intent from the application context with
 * FLAG_ACTIVITY_NEW_TASK set. The shadow application records the started intent, so the test
 * compares its data URI and flags with the original.
 */
package com.velnenor.home.presenter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeApplicationTest;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.presenter.resource.ShortcutResource;
import com.velnenor.home.ui.pageview.PageItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShortcutItemViewCreatorTest {

    @Test
    public void shortcutViewShowsItsLabelAndStartsItsIntentWhenClicked() throws Exception {
        HomeApplication app = HomeApplicationTest.startedApp();
        Scene scene = new Scene();
        scene.setContext(app);
        scene.setView(new View(app));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/news"));
        ShortcutItem item = new ShortcutItem("com.android.chrome", "News", intent);
        ShortcutResource resource = new ShortcutResource("News",
                Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888), false, null, null);

        PageItemView view = new ShortcutItemViewCreator(app.mPackageHandler, app.mUserSettings)
                .createPageItemView(item, resource, scene, null);

        // The created view is an IconLabelView, and its text comes from the resource's label.
        assertEquals("News", ((IconLabelView) view).getText().toString());
        // doHandleClick must return true, and the intent it starts is then read from the shadow
        // application's queue.
        assertTrue(view.doHandleClick(app));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(intent.getData(), started.getData());
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK; only that
        // bit is checked, so other flags may be set as well.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
