/*
 * Checks that the frame counter can be driven from the very first frame. Two draws into a 100 by
 * 100 bitmap must not throw and must leave exactly one frame counted.
 */
package com.velnenor.flix.debug;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // needs no launcher start
public class FpsCounterTest {

    @Test
    public void firstFrameIsCountedWithoutFailing() {
        FpsCounter counter = new FpsCounter();
        // The counter is assigned directly so that its total can be read after the draws.
        counter.mFrameCounter = new FpsCounter.FrameCounter();
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));

        counter.showFps(canvas);
        counter.showFps(canvas);

        assertEquals(1, counter.mFrameCounter.mTotalFrameCount);
    }
}
