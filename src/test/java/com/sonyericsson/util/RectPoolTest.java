/*
 * Checks that once a rect holding coordinates is recycled, the next rect the pool hands out is
 * empty. A caller therefore never sees coordinates left behind by an earlier user.
 */
package com.sonyericsson.util;

import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RectPoolTest {

    @Test
    public void aRecycledRectComesBackEmpty() {
        Rect rect = RectPool.obtainRect();
        rect.set(1, 2, 3, 4);
        RectPool.recycleRect(rect);
        assertTrue(RectPool.obtainRect().isEmpty());
    }
}
