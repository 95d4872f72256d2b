/*
 * Gives a view a rounded-rectangle outline. Callers set its bounds through updateOutlineRect,
 * which also derives the corner radius, and the view reads both when it asks for its outline.
 */
package com.velnenor.home.shortcut;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.sonyericsson.home.R;

/**
 * Custom outline provider used to show menu using "zoom in" or "zoom out"
 * animation effect when opened or closed.
 */
final class AppContextMenuOutlineProvider extends ViewOutlineProvider {
    final Rect outlineRect = new Rect();
    final float defaultRadius;
    float currentRadius;

    AppContextMenuOutlineProvider(Context context) {
        defaultRadius = context.getResources()
                .getDimensionPixelSize(R.dimen.app_shortcut_menu_round_rect_default_radius);
        currentRadius = defaultRadius;
    }

    final void updateOutlineRect(int left, int top, int right, int bottom) {
        outlineRect.set(left, top, right, bottom);
        // Caps the radius at half the height so a short rect gets fully rounded ends instead of
        // overlapping corners. For example, a default of 16 with a height of 20 gives a radius of
        // 10.
        currentRadius = Math.min(defaultRadius, outlineRect.height() / 2f);
    }

    final void updateOutlineRect(Rect rect) {
        updateOutlineRect(rect.left, rect.top, rect.right, rect.bottom);
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        // Uses the rect and radius from the last updateOutlineRect. Before any update the rect is
        // empty and the radius is the default.
        outline.setRoundRect(outlineRect, currentRadius);
    }

    @Override
    public final String toString() {
        return "AppContextMenuOutlineProvider [outlineRect=" + outlineRect
                + ", defaultRadius=" + defaultRadius + ", currentRadius=" + currentRadius
                + "]";
    }
}
