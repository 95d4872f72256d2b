/*
 * Lookups by id or by tag match only this view itself and never descend into its children, so a
 * search stops at this pane and its child views cannot be found through it.
 */
package com.sonyericsson.paneview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class FindBlockingPaneView extends PaneView {

    public FindBlockingPaneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View findViewTraversal(int id) {
        if (id == getId()) {
            return this;
        }
        return null;
    }

    @Override
    protected View findViewWithTagTraversal(Object tag) {
        if (tag != null && tag.equals(getTag())) {
            return this;
        }
        return null;
    }

}
