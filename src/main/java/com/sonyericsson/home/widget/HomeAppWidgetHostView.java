package com.sonyericsson.home.widget;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.sonyericsson.home.R;

/**
 * Home implementation of the {@link AppWidgetHostView}.
 */
public class HomeAppWidgetHostView extends AppWidgetHostView {

    private LayoutInflater mInflater;

    /**
     * Create a new {@link AppWidgetHostView} used Home.
     * @param context the context that is used for creating and inflating views
     */
    public HomeAppWidgetHostView(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    protected View getErrorView() {
        // The parent is passed only for its layout params. AppWidgetHostView adds the returned
        // view itself.
        return mInflater.inflate(R.layout.widget_error, this, false);
    }

    @Override
    public View focusSearch(View v, int direction) {
        // When attached, the search starts from the parent so it covers views outside this widget.
        // A detached view uses the default search.
        return getParent() != null ? getParent().focusSearch(v, direction)
                : super.focusSearch(v, direction);
    }
}
