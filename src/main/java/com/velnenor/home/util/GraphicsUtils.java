/*
 * Scales only the alpha byte of a packed ARGB color, keeping RGB unchanged.
 */
package com.velnenor.home.util;

public class GraphicsUtils {
    public static int multiplyAlpha(int argb, float fraction) {
        int alpha = argb >>> 24;
        alpha = (int)((float)alpha * fraction);
        return alpha << 24 | 16777215 & argb;
    }
}
