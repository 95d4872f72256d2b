package com.velnenor.home.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import com.sonyericsson.home.R;

/**
 * A RecyclerView that is used to display search results.
 */
public class SearchRecyclerView extends RecyclerView {

    /**
     * OnItemTouchListener that disables all interaction with this list.
     */
    public final OnItemTouchListener mDisablingListener = new OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
            // Intercepting every event keeps all touches away from the items while this listener
            // is attached.
            return true;
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        }
    };

    private final LayoutAnimationController mLayoutAnimationController;

    private boolean mLayoutAnimationEnabled;

    private View mDefaultFocusCandidateView;

    /**
     * Constructor used when inflating the view from XML.
     * @param context The Context the view is running in, through which it can
     * access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public SearchRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mLayoutAnimationController = new LayoutAnimationController(AnimationUtils.loadAnimation(
                getContext(), R.anim.search_recycle_view_adapter_swap_anim));
        // Each child starts its animation a quarter of the animation's duration after the previous
        // child.
        mLayoutAnimationController.setDelay(0.25f);
    }

    /**
     * Sets the view that the list should focus on when the first item in the list has focus
     * and you move up. This exists because focus is normally handled by the layout frame which is
     * not necessarily part of this view so {@link android.view.View#focusSearch} will
     * return null often here.
     *
     * @param view The view that should be focused when moving up out of the list.
     */
    public void setDefaultFocusCandidateView(View view) {
        mDefaultFocusCandidateView = view;
    }

    @Override
    public View focusSearch(View focused, int direction) {
        View view = super.focusSearch(focused, direction);
        // The fallback applies only when moving up and the normal search finds nothing or stays on
        // the same view.
        if (direction == FOCUS_UP && (view == null || view == focused)
                && mDefaultFocusCandidateView != null) {
            view = mDefaultFocusCandidateView;
        }
        return view;
    }

    public void setLayoutAnimationEnabled(boolean enabled) {
        if (enabled != mLayoutAnimationEnabled) {
            mLayoutAnimationEnabled = enabled;
            if (!enabled) {
                // Turning the animation off also stops one that is already running.
                clearAnimation();
            }
        }
    }

    /**
     * Swaps the current adapter for a new one.
     *
     * @param adapter The new adapter to be used by this RecyclerView.
     * @param removeAndRecycleExistingViews If set to true, RecyclerView will
     * recycle all existing Views.
     * @param animate If set to true, the layout animation is run when it is enabled and the
     * view is shown.
     */
    public final void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews,
            boolean animate) {
        // Unfreezes the layout, swaps the adapter, marks all data as changed and requests layout
        super.swapAdapter(adapter, removeAndRecycleExistingViews);

        // Run the layout animation on the new content
        if (mLayoutAnimationEnabled && animate && isShown()) {
            // The controller is only set when no layout animation is installed yet, so it is
            // attached once and then reused.
            if (!canAnimate()) {
                setLayoutAnimation(mLayoutAnimationController);
            }
            scheduleLayoutAnimation();
        }
    }

    @Override protected float getTopFadingEdgeStrength() {
        // The strength is constant, so the top edge fades even at the start of the list, as long
        // as vertical fading edges are enabled.
        return 0.15f;
    }
}
