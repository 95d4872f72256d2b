package com.sonyericsson.home.layer;

import android.util.SparseArray;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.sonyericsson.animation.Renderer;
import com.sonyericsson.animation.ScaleAlphaRenderer;
import com.sonyericsson.animation.SpringMoveRenderer;
import com.sonyericsson.paneview.RendererFactory;
import com.sonyericsson.util.Recyclable;

/**
 * Keeps a list of overridden renderers to use for the specified adapter positions.
 */
public class LayerRendererFactory implements RendererFactory {

    private Interpolator mAddInterpolator;
    private Interpolator mDeleteInterpolator;
    private SparseArray<Renderer> mOverrideAddRenderers = new SparseArray<Renderer>();
    /**
     * The number of upcoming getDeleteRenderer() calls that return null.
     */
    private int mIgnoreNextDeleteRendererRequest;

    /**
     * Constructor.
     */
    public LayerRendererFactory() {
        mAddInterpolator = new DecelerateInterpolator();
        // Adds decelerate into place and deletes accelerate away.
        mDeleteInterpolator = new AccelerateInterpolator(1.5f);
    }

    /**
     * Set the renderer to be used for the item added at the specific position.
     * The renderer will only be used once for one item at the specific position.
     *
     * @param renderer The renderer to use for one add event.
     * @param position the adapter position for which this renderer will used.
     */
    public void setNextAddRenderer(Renderer renderer, int position) {
        // This replaces any pending override at the same position. It is consumed by the next
        // getAddRenderer() call for that position.
        mOverrideAddRenderers.put(position, renderer);
    }

    /**
     * Call this before notifyDataSetChanged for instance is called to ignore the item being
     * removed from the adapter. This will cause getDeleteRenderer() to return null for that
     * number next times.
     *
     * @param nbr The number of times getDeleteRenderer() should return null.
     */
    public void ignoreNextGetDeleteRenderer(int nbr) {
        // This overwrites any remaining count rather than adding to it. After
        // ignoreNextGetDeleteRenderer(2), calls return null, null, then a default renderer.
        mIgnoreNextDeleteRendererRequest = nbr;
    }

    protected Renderer createDefaultAddRenderer() {
        ScaleAlphaRenderer renderer = ScaleAlphaRenderer.obtain();
        renderer.setProperties(400, mAddInterpolator, 0,
                255, 0.25f, 1);
        return renderer;
    }

    protected Renderer createDefaultMoveRenderer() {
        return SpringMoveRenderer.obtain();
    }

    protected Renderer createDefaultDeleteRenderer() {
        ScaleAlphaRenderer renderer = ScaleAlphaRenderer.obtain();
        // These mirror the add renderer's numbers, with start and end values swapped.
        renderer.setProperties(400, mDeleteInterpolator, 255,
                0, 1, 0.25f);
        return renderer;
    }

    @Override
    public void updateStandardRenderer(Renderer renderer, int position) {
        // No op.
    }

    @Override
    public Renderer getAddRenderer(int position) {
        Renderer renderer;
        // indexOfKey() is negative when no override is set for this position.
        int index = mOverrideAddRenderers.indexOfKey(position);
        if (index >= 0) {
            renderer = mOverrideAddRenderers.valueAt(index);
            // Remove it so it cannot be reused.
            mOverrideAddRenderers.removeAt(index);
        } else {
            renderer = createDefaultAddRenderer();
        }
        return renderer;
    }

    @Override
    public Renderer getMoveRenderer(int position) {
        return createDefaultMoveRenderer();
    }

    @Override
    public Renderer getDeleteRenderer() {
        Renderer renderer = null;
        if (mIgnoreNextDeleteRendererRequest > 0) {
            mIgnoreNextDeleteRendererRequest--;
        } else {
            renderer = createDefaultDeleteRenderer();
        }
        return renderer;
    }

    @Override
    public Renderer getStandardRenderer(int position) {
        // Not used.
        return null;
    }

    @Override
    public void recycle(Renderer renderer) {
        // Renderers that are not Recyclable are simply dropped here.
        if (renderer instanceof Recyclable) {
            ((Recyclable)renderer).recycle();
        }
    }
}
