/*
 * Checks the desktop pane indicator's editing animations under Robolectric. Starting editing must
 * leave an animation on the view that keeps its end state after finishing. Ending editing must
 * start a second, separate animation.
 */
package com.sonyericsson.home.layer.desktop;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.animation.Animation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DesktopPaneIndicatorTest {

    @Test
    public void editingSlidesDownAndLeavingSlidesBackUp() {
        DesktopPaneIndicator indicator =
                new DesktopPaneIndicator(RuntimeEnvironment.getApplication(), null);

        indicator.activateEditing();
        Animation down = indicator.getAnimation();
        assertNotNull(down);
        assertTrue(down.getFillAfter());

        indicator.deactivateEditing();
        assertNotNull(indicator.getAnimation());
        // A different object shows that ending editing set a new animation rather than leaving the
        // slide-down in place.
        assertNotSame(down, indicator.getAnimation());
    }
}
