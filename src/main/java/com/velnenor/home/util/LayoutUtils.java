package com.velnenor.home.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;

/**
 * This class contains utility methods for handling layout.
 */
public final class LayoutUtils {

    /**
     * Checks if the landscape layout shall be used for the scene.
     * @param scene The Scene instance to use
     * @return true if the landscape layout shall be used
     */
    public static boolean useLandscapeLayout(Scene scene) {
        // The value is read once from the first caller's resources and cached for the process;
        // usePortraitLayoutInLandscapeOrientation shares this cache.
        if (sPortraitLayoutInLandscape == null) {
            sPortraitLayoutInLandscape = scene.getContext().getResources()
                    .getBoolean(R.bool.portrait_layout_in_landscape);
        }
        return isLandscapeScene(scene) && !sPortraitLayoutInLandscape;
    }

    /**
     * Check if the scene is landscape?
     * @param scene to be checked
     * @return true if it is landscape
     */
    public static boolean isLandscapeScene(Scene scene) {
        // A square scene counts as portrait.
        return scene.getWidth() > scene.getHeight();
    }

    /**
     * Checks if the device orientation is landscape or not.
     * @param context A Context.
     * @return True if landscape, false if portrait.
     */
    public static boolean isLandscapeOrientation(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * @param context The context to use
     * @return true if the portrait layout shall be used
     */
    public static boolean usePortraitLayoutInLandscapeOrientation(Context context) {
        if (sPortraitLayoutInLandscape == null) {
            sPortraitLayoutInLandscape = context.getResources().getBoolean(
                    R.bool.portrait_layout_in_landscape);
        }
        return sPortraitLayoutInLandscape;
    }

    private static volatile Boolean sPortraitLayoutInLandscape;

    /**
     * @param scene The Scene instance to use
     * @return true if the RTL layout direction shall be used
     */
    public static boolean useRtlLayoutDirection(Scene scene) {
        Configuration config = scene.getContext().getResources().getConfiguration();
        return config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Enables perspective drawing.
     * @param comp the component to enable perspective drawing for
     */
    public static void enable3dDrawing(Component comp) {
        comp.setCameraProjection(3);
        comp.setCameraPerspective(getPerspectiveValue(comp.getScene().getContext()));
    }

    /**
     * Calculates and returns the perspective value for the scene.
     * @param context the context of the scene
     * @return the camera perspective value
     */
    private static float getPerspectiveValue(Context context) {
        float perspectiveValue;
        TypedValue outValue = new TypedValue();
        Resources res = context.getResources();
        res.getValue(R.dimen.camera_perspective_factor, outValue, true);
        float density = res.getDisplayMetrics().density;
        // For example, a factor of 3.0 at density 2.0 gives 1.5, so denser screens get a smaller
        // value.
        perspectiveValue = outValue.getFloat() / density;
        return perspectiveValue;
    }

    /**
     * Calculates an estimated z-coordinate from a given scale value.
     * @param context the context
     * @param scaleValue the scale value
     * @return the z-coordinate
     */
    public static float getZFromScaling(Context context, float scaleValue) {
        // This assumes scale = d / (d + z). Sampling at z = 1000 gives s, so d = 1000 * s / (1 -
        // s) and z = d * (1 - scaleValue) / scaleValue. For s = 0.5 and scaleValue 0.8, d = 1000
        // and z = 250. scaleValue must not be 0, and 1 gives z = 0.
        float distance = 1000f;
        float scale = getScalingFromZ(context, distance);
        return distance * scale / (1 - scale) * (1 - scaleValue) / scaleValue;
    }

    /**
     * Calculates an estimated scale value from a given z-coordinate.
     * @param context the context
     * @param z the z-coordinate
     * @return the scale value
     */
    public static float getScalingFromZ(Context context, float z) {
        float perspective = getPerspectiveValue(context);
        // Fetch display metrics
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float nearPlane = 6200f;
        // density is densityDpi / 160, so this is 6200 / 160 = 38.75 on every display.
        float displayConstant = nearPlane * (displayMetrics.density / displayMetrics.densityDpi);

        // Clamps a zero or negative perspective so the division below stays finite.
        if (perspective < 0.00001f) {
            perspective = 0.00001f;
        }
        Camera camera = new Camera();
        camera.setLocation(0, 0, displayConstant / perspective);

        // The horizontal scale of the projected matrix at the origin is taken as the scale for
        // depth z.
        camera.translate(0, 0, z);
        Matrix m = new Matrix();
        camera.getMatrix(m);
        float[] values = new float[9];
        m.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Get the current screen density in pixels per dp.
     * @param context the Context to get density from.
     * @return the density in pixels per dp.
     */
    public static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Get the pixel value in the current screen density as dp.
     * @param resources the Resources object to get density from.
     * @param pixelValue the pixel value
     * @return the value in dp
     */
    public static int pxToDp(Resources resources, float pixelValue) {
        // Rounds to the nearest whole dp, so 3 px at density 2.0 gives 2.
        return Math.round(pixelValue / resources.getDisplayMetrics().density);
    }

    /**
     * Get the dp value in the current screen density as pixels.
     * @param resources the Resources object to get density from.
     * @param dpValue the dp value
     * @return the value in pixels
     */
    public static int dpToPx(Resources resources, float dpValue) {
        return Math.round(dpValue * resources.getDisplayMetrics().density);
    }

    /**
     * Get the specified pixel value rounded downwards to an even number of dp pixels.
     * @param resources the Resources object to get density from.
     * @param pixelValue the pixel value to round
     * @return the pixel value
     */
    public static int roundToDpPx(Resources resources, float pixelValue) {
        float density = resources.getDisplayMetrics().density;
        // Snaps down to a whole number of dp, then converts back to px: 100 px at density 2.75 is
        // 36.36 dp, floored to 36, giving 99 px.
        return (int) Math.round((Math.floor(pixelValue / density)) * density);
    }

}
