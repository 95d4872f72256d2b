/*
 * Checks where components land on screen under a parent with a camera projection. A touch area at
 * depth 0 must appear exactly where it was laid out. One pushed back in depth must come out
 * smaller and drawn toward the centre. The scene is drawn once before the rectangles are computed.
 */
package com.velnenor.flix.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // needs no launcher start
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComponentTransformTest {

    @Test
    public void componentInA3dParentIsOnScreenWhereItIsLaidOutAndShrinksFurtherAway() {
        Context context = RuntimeEnvironment.getApplication();
        Scene scene = new Scene();
        scene.setContext(context);
        scene.setView(new View(context));
        scene.setSize(400, 800);
        scene.setPosition(200, 400);
        Component parent = new Component(scene);
        parent.setSize(400, 800);
        parent.setCameraProjection(3);
        scene.addChild(parent);
        TouchArea near = new TouchArea(scene);
        near.setSize(100, 50);
        // Positions count from the scene's centre at 200,400. That puts this area's centre at x
        // 200 − 100 = 100 and y 400 + 200 = 600. Half of the 100 by 50 size then gives left 50 and
        // top 575.
        near.setPosition(-100, 200);
        parent.addChild(near);
        TouchArea far = new TouchArea(scene);
        far.setSize(100, 50);
        // This area has the same size as near and sits 200 further right, but 500 back in depth.
        // Without perspective its centre would be at x 300 and its width would be 100.
        far.setPosition(100, 200, -500);
        parent.addChild(far);

        scene.draw(new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888)));

        RectF nearRect = ComponentTransform.calculateComponentBoundingRectOnScreen(near);
        assertEquals(50f, nearRect.left, 0.5f);
        assertEquals(575f, nearRect.top, 0.5f);
        assertEquals(100f, nearRect.width(), 0.5f);
        assertTrue(near.contains(100, 600));
        RectF farRect = ComponentTransform.calculateComponentBoundingRectOnScreen(far);
        assertTrue(farRect.width() < 100f && farRect.centerX() < 300f);
    }
}
