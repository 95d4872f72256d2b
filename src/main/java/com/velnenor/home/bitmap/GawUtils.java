/*
 * Renders up to two initials of a title over a diagonal gradient, as a square bitmap of any
 * requested size. A static initializer builds one gradient paint per palette color, ending in a
 * darker, more saturated tint from setHsvFactors. generateArtwork picks one of these paints by the
 * title's hash and scales the canvas to unit coordinates. It then calls drawLetter for each
 * initial, so all shared paints and the HSV scratch array are used under the class lock.
 */
package com.velnenor.home.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates square artwork bitmaps showing the initials of a title.
 */
public final class GawUtils {
    private static final int[] sColors = new int[] {
            0xff4185f3, 0xff4185f3, 0xffdb3333, 0xfff99a1e, 0xff7eac3a, 0xff4f6778,
    };
    private static final Paint[] sPaints = new Paint[sColors.length];
    private static final Paint sTextPaint = new Paint();
    private static final Xfermode sOverlayXfermode = new PorterDuffXfermode(PorterDuff.Mode.ADD);

    /**
     * Scratch buffer that setHsvFactors overwrites on each call; the synchronized static methods
     * keep calls from interleaving.
     */
    private static final float[] sHsv = new float[3];

    static {
        for (int i = 0; i < sColors.length; i++) {
            sPaints[i] = new Paint();
            // The gradient runs from 0,0 to 1,1, which spans corner to corner once generateArtwork
            // scales the canvas to the icon size.
            sPaints[i].setShader(new LinearGradient(
                    0, 0, 1, 1, sColors[i], tint(sColors[i]), Shader.TileMode.CLAMP));
        }
        // This size is in unit coordinates, so each glyph is drawn at 1.8 times the icon's edge.
        sTextPaint.setTextSize(1.8f);
        sTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    }

    public static synchronized Bitmap generateArtwork(String title, int iconPixelSize) {
        if (TextUtils.isEmpty(title)) {
            return null;
        }
        // A size of 0 or less becomes 1; if createBitmap still throws, the method returns null.
        iconPixelSize = Math.max(1, iconPixelSize);
        Bitmap icon;
        try {
            icon = Bitmap.createBitmap(iconPixelSize, iconPixelSize, Bitmap.Config.ARGB_8888);
        } catch (IllegalArgumentException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
        Canvas canvas = new Canvas(icon);
        canvas.scale(iconPixelSize, iconPixelSize);
        Paint backgroundPaint =
                sPaints[((title.hashCode() % sPaints.length) + sPaints.length) % sPaints.length];
        canvas.drawPaint(backgroundPaint);

        Character firstChar = null;
        Character secondChar = null;
        if (!TextUtils.isEmpty(title)) {
            // The text is split on single spaces, and the pieces left empty by repeated spaces are
            // dropped: "  big  red dog" yields B and R.
            String[] splittedTitle = title.trim().split(" ");
            List<String> validWords = new ArrayList<String>();
            for (String str : splittedTitle) {
                if (!TextUtils.isEmpty(str.trim())) {
                    validWords.add(str.trim());
                }
            }
            // With one word, its first two letters are used; a one-letter word yields a single
            // initial.
            if (validWords.size() == 1) {
                String word = validWords.get(0);
                firstChar = Character.toUpperCase(word.charAt(0));
                if (word.length() > 1) {
                    secondChar = Character.toUpperCase(word.charAt(1));
                }
            } else if (validWords.size() > 1) {
                firstChar = Character.toUpperCase(validWords.get(0).charAt(0));
                secondChar = Character.toUpperCase(validWords.get(1).charAt(0));
            }
        }
        canvas.rotate(20, 0, 0);
        // letterSize only sets alpha here: 46 gives 23 and 28 gives 14. Both glyphs share the 1.8
        // text size.
        drawLetter(canvas, firstChar, 46, -0.2f);
        drawLetter(canvas, secondChar, 28, +0.3f);
        return icon;
    }

    /**
     * @param xOffsetFraction positive = to the right, negative = move left offset relative to size
     */
    private static void drawLetter(Canvas canvas, Character letter, int letterSize,
            float xOffsetFraction) {
        if (letter != null) {
            sTextPaint.setAntiAlias(true);
            sTextPaint.setColor(Color.argb((int) Math.min(255, 0.5f * letterSize), 255, 255, 255));
            // The first pass brightens the gradient additively, and the second pass blends
            // normally on top. The baseline at 1.05 lies just below the bottom edge.
            sTextPaint.setXfermode(sOverlayXfermode);
            canvas.drawText(letter.toString(), xOffsetFraction, 1.05f, sTextPaint);
            sTextPaint.setColor(Color.argb((int) Math.min(255, 0.5f * letterSize), 255, 255, 255));
            sTextPaint.setXfermode(null);
            canvas.drawText(letter.toString(), xOffsetFraction, 1.05f, sTextPaint);
        }
    }

    private static synchronized int tint(int color) {
        return setHsvFactors(color);
    }

    private static synchronized int setHsvFactors(int color) {
        Color.colorToHSV(color, sHsv);
        // Saturation grows by 10% and is capped at 1, and brightness drops to 75%: S 0.95 and V
        // 1.0 become 1.0 and 0.75.
        sHsv[1] = Math.min(sHsv[1] * 1.1f, 1.0f);
        sHsv[2] *= 0.75f;
        sHsv[2] = Math.min(sHsv[2], 1.0f);
        // The input color's alpha is kept unchanged.
        return Color.HSVToColor(Color.alpha(color), sHsv);
    }
}
