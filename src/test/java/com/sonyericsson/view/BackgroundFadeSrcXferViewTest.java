/*
 * Checks that setting a color on a background fade view asks for a redraw, which the Robolectric
 * shadow reports as an invalidation.
 */
package com.sonyericsson.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BackgroundFadeSrcXferViewTest {

    @Test
    public void aNewColorOnAShownViewIsRedrawn() {
        BackgroundFadeSrcXferView view =
                new BackgroundFadeSrcXferView(RuntimeEnvironment.getApplication(), null);

        view.setColor(Color.BLACK);

        assertTrue(shadowOf(view).wasInvalidated());
    }
}
