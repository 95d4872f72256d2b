/*
 * Tests IconNormalizer.getScale against a unit circle mask, with native graphics so the drawables
 * are really rasterized. A fully filled square must shrink to sqrt(pi/4) so that its area equals
 * the circle's, and it must be reported as not matching the mask. A filled circle keeps scale 1
 * and is reported as matching, through the boolean out-parameter.
 */
package com.velnenor.home.presenter.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // needs no launcher start
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconNormalizerTest {

    /**
     * Fills the whole 48 by 48 shape with opaque red so every pixel of the shape counts; the size
     * matches the 48 given to the normalizer.
     */
    private static ShapeDrawable icon(ShapeDrawable drawable) {
        drawable.getPaint().setColor(Color.RED);
        drawable.setIntrinsicWidth(48);
        drawable.setIntrinsicHeight(48);
        return drawable;
    }

    @Test
    public void squareShrinksToTheCircleAreaAndCircleKeepsItsSize() {
        IconNormalizer normalizer = new IconNormalizer(RuntimeEnvironment.getApplication(), 48);
        Path circle = new Path();
        circle.addOval(0, 0, 1, 1, Path.Direction.CW);
        // A one-element array used as an out-parameter: getScale writes into it whether the icon
        // matches the mask shape.
        boolean[] shape = new boolean[1];

        float squareScale = normalizer.getScale(icon(new ShapeDrawable(new RectShape())), circle, shape);
        // Worked example: a square of side s has area s squared and the inscribed circle has pi
        // times s squared over 4; scaling by k gives k squared times s squared, equal when k =
        // sqrt(pi/4), about 0.886.
        assertEquals(Math.sqrt(Math.PI / 4), squareScale, 0.01);
        assertFalse(shape[0]);

        float circleScale = normalizer.getScale(icon(new ShapeDrawable(new OvalShape())), circle, shape);
        assertEquals(1f, circleScale, 0.01f);
        assertTrue(shape[0]);
    }
}
