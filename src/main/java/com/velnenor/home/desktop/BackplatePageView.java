/*
 * Page view that draws a nine-patch backplate behind its content by inserting it at child index 0.
 * Alpha changes go to the backplate and its descendants, and the backplate is hidden outright at
 * or below a small threshold. The nudge tint is a lighting color filter on the backplate's paint,
 * which is switched on and off through a flag.
 */
package com.velnenor.home.desktop;

import android.graphics.LightingColorFilter;
import android.graphics.Paint;

import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.ui.pageview.PageView;

public class BackplatePageView extends PageView {
    final NinePatchImage mBackplate;
    private boolean mHasColorFilter = false;

    public BackplatePageView(Scene scene, int pageId, NinePatchImage backplate) {
        super(scene, pageId);
        this.mBackplate = backplate;
        this.mContent.addChildAt(0, this.mBackplate);
    }

    public void setBackplateAlpha(float alpha) {
        this.mBackplate.setAlpha(alpha);
        this.mBackplate.setDescendantAlpha(alpha);
        // Hide the backplate when it is practically transparent
        if(alpha <= 0.001953125F) {
            this.mBackplate.setVisible(false);
        } else {
            this.mBackplate.setVisible(true);
        }

    }

    public final void setNudgeColor() {
        // The flag makes repeated calls skip rebuilding the paint and invalidating the scene.
        // resetNudgeColor uses the same guard in reverse.
        if(!this.mHasColorFilter) {
            Paint paint = this.mBackplate.getPaint();
            // LightingColorFilter multiplies each pixel's color channels by the first argument and
            // adds the second, which is zero here.
            paint.setColorFilter(new LightingColorFilter(-254673113, 0));
            this.mBackplate.setPaint(paint);
            this.mScene.invalidate();
            this.mHasColorFilter = true;
        }

    }

    public final void resetNudgeColor() {
        if(this.mHasColorFilter) {
            Paint paint = this.mBackplate.getPaint();
            paint.setColorFilter(null);
            // The changed paint is written back and the scene invalidated, so the removed filter
            // shows on the next frame.
            this.mBackplate.setPaint(paint);
            this.mScene.invalidate();
            this.mHasColorFilter = false;
        }

    }
}
