/*
 * Static helpers for Android views and plain numeric math: measuring a view from size hints,
 * rendering it into a padded bitmap, scale factors and sample sizes for fitting one size into
 * another, tolerant comparison, clamping and linear interpolation. createBitmapFromView measures
 * through measureView and rounds the measured size up to an even number. It then lays the view out
 * at that size and draws it one pixel in from each edge. The shared wrap-content LayoutParams is
 * handed to any view that has none.
 */
package com.velnenor.flix.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.util.Random;

/**
 * Utility class with a bunch of static methods.
 */
public final class Utils {

    /**
     * Color matrix that maps the average of the RGB channels to alpha.
     */
    private static final float[] RGB_TO_ALPHA = new float[] {
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            1f / 3, 1f / 3, 1f / 3, 0, 0 };

    /**
     * This single instance goes to every view measureView finds without params, so changing its
     * fields would affect all of them.
     */
    private static final ViewGroup.LayoutParams sLayoutParamsWrapContent = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    private static final Random sRandom = new Random();

    public static Bitmap createBitmapFromView(View view, int widthMeasureSpec, int heightMeasureSpec,
            Bitmap.Config config) {
        measureView(view, widthMeasureSpec, heightMeasureSpec, false);

        // Example: a measured width of 101 becomes 102, and the bitmap is then 104 wide once the
        // padding is added.
        int width = roundUpToNearest(view.getMeasuredWidth());
        int height = roundUpToNearest(view.getMeasuredHeight());

        // One pixel of padding on each side
        int pad = 1;

        Bitmap bitmap = Bitmap.createBitmap(width + 2 * pad, height + 2 * pad, config);
        Canvas canvas = new Canvas(bitmap);
        // Shifting the origin leaves a one-pixel undrawn border around the view's content.
        canvas.translate(pad, pad);

        // The view is laid out at the rounded size, which can be up to one pixel larger than it
        // measured.
        view.layout(0, 0, width, height);
        view.draw(canvas);

        return bitmap;
    }

    public static void measureView(View v, int width) {
        // A height of -1 lets a non-negative layout height be used exactly; otherwise the height
        // is left unspecified.
        measureView(v, width, -1, false);
    }

    public static void measureView(View v, int fixedWidth, int fixedHeight, boolean exactly) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp == null) {
            lp = sLayoutParamsWrapContent;
            v.setLayoutParams(lp);
        }

        int widthSpec, heightSpec;
        // A positive fixed size wins, as EXACTLY or AT_MOST. -1 falls back to a non-negative
        // layout size as EXACTLY. Anything else, including 0 or the negative WRAP_CONTENT and
        // MATCH_PARENT values, gives UNSPECIFIED.
        if (fixedWidth > 0) {
            if (exactly) {
                widthSpec = View.MeasureSpec.makeMeasureSpec(fixedWidth, View.MeasureSpec.EXACTLY);
            } else {
                widthSpec = View.MeasureSpec.makeMeasureSpec(fixedWidth, View.MeasureSpec.AT_MOST);
            }
        } else if (fixedWidth == -1 && lp.width >= 0) {
            widthSpec = View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY);
        } else {
            widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }

        if (fixedHeight > 0) {
            if (exactly) {
                heightSpec = View.MeasureSpec.makeMeasureSpec(fixedHeight, View.MeasureSpec.EXACTLY);
            } else {
                heightSpec = View.MeasureSpec.makeMeasureSpec(fixedHeight, View.MeasureSpec.AT_MOST);
            }
        } else if (fixedHeight == -1 && lp.height >= 0) {
            heightSpec = View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY);
        } else {
            heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }

        v.measure(widthSpec, heightSpec);
    }

    public static float calculateScalingToFit(float srcWidth, float srcHeight, float dstWidth,
            float dstHeight,
            boolean fillTarget) {
        float wScale = dstWidth / srcWidth;
        float hScale = dstHeight / srcHeight;

        // Example: 200x100 into 100x100 gives scales 0.5 and 1.0, so filling the target takes 1.0
        // and fitting inside takes 0.5.
        return fillTarget ? Math.max(wScale, hScale) : Math.min(wScale, hScale);
    }

    public static int calculateSampleSizeToFit(int srcWidth, int srcHeight, int dstWidth,
            int dstHeight) {
        float scaling = calculateScalingToFit(srcWidth, srcHeight, dstWidth, dstHeight, true);
        if (scaling < 1f) {
            // Example: 1000x800 into 100x100 fills at max(0.1, 0.125) = 0.125, giving 8. The cast
            // truncates, so a scale of 0.3 gives 3, and the result need not be a power of two.
            return (int) (1f / scaling);
        }
        return 1;
    }

    public static boolean equals(float lhs, float rhs) {
        final float epsilon = 0.0001f;
        // The tolerance is absolute, not relative to the values' size, and a NaN operand always
        // yields false.
        return Math.abs(lhs - rhs) < epsilon;
    }

    public static boolean equals(Object lhs, Object rhs) {
        boolean ret;

        if (lhs == rhs) {
            ret = true;
        } else if (lhs == null || rhs == null) {
            ret = false;
        } else if (lhs.getClass() != rhs.getClass()) {
            ret = false;
        } else {
            ret = lhs.equals(rhs);
        }

        return ret;
    }

    public static float calculateScalingToFit(float sourceSize, float targetSize) {
        return targetSize / sourceSize;
    }

    /**
     * Min is not checked against max, and when min exceeds max, any value above max returns max.
     */
    public static float clamp(float val, float min, float max) {
        if (val > max) {
            return max;
        } else if (val < min) {
            return min;
        }
        return val;
    }

    public static int clamp(int val, int min, int max) {
        if (val > max) {
            return max;
        } else if (val < min) {
            return min;
        }
        return val;
    }

    public static float linear(float start, float end, float t) {
        return start + t * (end - start);
    }

    private static int roundUpToNearest(float value) {
        float half = value / 2;
        // Positive values round up to the next even integer: 101 gives half 50.5, then 51, then
        // 102, while 100 stays 100. Negative values truncate toward zero, so -3 gives -1.5, then
        // -1, then -2.
        int rounded = half > 0 ? (int) (half + 0.9999999) : (int) (half);
        return rounded * 2;
    }
}
