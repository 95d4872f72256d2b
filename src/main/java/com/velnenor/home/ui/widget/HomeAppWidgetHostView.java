package com.velnenor.home.ui.widget;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RemoteViews;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Widget host view that tracks the orientation at its last update and whether its
 * content contains an adapter view.
 */
public final class HomeAppWidgetHostView extends AppWidgetHostView {

    /**
     * The current orientation of this widget when it was updated.
     */
    private int mUpdateOrientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Flag indicating if the widget is scrollable.
     */
    public boolean mIsScrollable = true;

    private final Context mContext;

    /**
     * Creates a new widget host view.
     *
     * @param context the android context.
     */
    public HomeAppWidgetHostView(final Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public void updateAppWidget(final RemoteViews remoteViews) {
        // Recorded on every update, so getUpdateOrientation gives the orientation the latest
        // RemoteViews were applied in.
        mUpdateOrientation = mContext.getResources().getConfiguration().orientation;
        super.updateAppWidget(remoteViews);
        boolean scrollable = false;
        // Breadth-first search of the views just applied, stopping at the first AdapterView found.
        // Only ViewGroups are queued, since an AdapterView is always one.
        final Deque<ViewGroup> queue = new ArrayDeque<>();
        queue.add(this);
        while (!queue.isEmpty()) {
            final ViewGroup container = queue.removeFirst();
            if (container instanceof AdapterView<?>) {
                scrollable = true;
                break;
            }
            int childCount = container.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                final View view = container.getChildAt(i);
                if (view instanceof ViewGroup) {
                    queue.addLast((ViewGroup) view);
                }
            }
        }
        // Overwritten on every update, so the initial true holds only until the first update.
        mIsScrollable = scrollable;
    }

    /**
     * @return Orientation when last updated.
     */
    public int getUpdateOrientation() {
        return mUpdateOrientation;
    }
}
