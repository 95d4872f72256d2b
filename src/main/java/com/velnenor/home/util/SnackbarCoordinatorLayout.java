/*
 * A CoordinatorLayout that removes the coordinator behavior from a Snackbar layout added through
 * the single-argument addView, so the snackbar sits as a plain child instead of being driven by
 * that behavior.
 */
package com.velnenor.home.util;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SnackbarCoordinatorLayout extends CoordinatorLayout {

    public SnackbarCoordinatorLayout(Context context) {
        super(context);
    }

    public SnackbarCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnackbarCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child) {
        // Clear the behavior of a Snackbar's layout before it is added as a child.
        if (child instanceof Snackbar.SnackbarLayout) {
            ViewGroup.LayoutParams params = child.getLayoutParams();
            // Only CoordinatorLayout's own LayoutParams carry a behavior. Params of any other
            // type, or null, are left unchanged.
            if (params instanceof LayoutParams) {
                ((LayoutParams) params).setBehavior(null);
            }
        }
        // The behavior is cleared before super.addView, so the child is attached without it.
        super.addView(child);
    }
}
