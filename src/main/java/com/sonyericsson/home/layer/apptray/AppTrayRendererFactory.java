package com.sonyericsson.home.layer.apptray;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.sonyericsson.animation.DisabledRenderer;
import com.sonyericsson.animation.FloatRenderer2;
import com.sonyericsson.animation.Renderer;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.layer.LayerRendererFactory;
import com.sonyericsson.home.resourceload.PackageLoader;

import java.util.HashSet;

/**
 * The factory that holds the "standard" renderers for the apptray.
 */
public class AppTrayRendererFactory extends LayerRendererFactory {
    /**
     * List of all standard renderers in use.
     */
    HashSet<Renderer> mAllStandardRenderers = new HashSet<Renderer>();
    private AppTrayAdapter mAdapter;
    private boolean mEnableFloatRenderers;
    private PackageLoader mPackageLoader;
    private Bitmap mBadgeIcon;
    private int mBadgeOffsetX;
    private int mBadgeOffsetY;

    /**
     * Constructor.
     *
     * @param adapter {@link AppTrayAdapter} for the apptray requesting the standard renderers
     * @param loader The {@link PackageLoader}.
     */
    public AppTrayRendererFactory(AppTrayAdapter adapter,
            PackageLoader loader) {
        mAdapter = adapter;
        mPackageLoader = loader;
    }

    @Override
    public Renderer getStandardRenderer(int position) {
        Renderer result;
        // The renderer class is fixed when it is obtained. Changing mEnableFloatRenderers later
        // does not swap renderers already handed out.
        if (mEnableFloatRenderers) {
            result = FloatRenderer2.obtain();
        } else {
            result = DisabledRenderer.obtain();
        }

        boolean disabled = true;
        Info info = mAdapter.getItem(position);
        // An item is drawn active only when the adapter enables it and it is not floating. With
        // float renderers on, that leaves only ActivityInfo items the loader reports as
        // uninstallable.
        if (mAdapter.isEnabled(position) && !isEnabledForFloating(info)) {
            disabled = false;
            if (showBadge(info)) {
                Bundle data = new Bundle();
                data.putParcelable("badge", mBadgeIcon);
                result.sendCommand("badge", mBadgeOffsetX, mBadgeOffsetY, data);
            }
        }
        Bundle data = new Bundle();
        data.putBoolean("disable", disabled);
        // "disable" is always sent, so a renderer from the pool or reused for another position
        // never keeps the previous item's state.
        result.sendCommand("disable", 0, 0, data);

        // Add to list of in use standard Renderers
        mAllStandardRenderers.add(result);
        return result;
    }

    @Override
    public void updateStandardRenderer(Renderer renderer, int position) {
        // Same rule as getStandardRenderer; keep both in step.
        boolean disabled = true;
        Info info = mAdapter.getItem(position);
        if (mAdapter.isEnabled(position) && !isEnabledForFloating(info)) {
            disabled = false;
            if (showBadge(info)) {
                Bundle data = new Bundle();
                data.putParcelable("badge", mBadgeIcon);
                renderer.sendCommand("badge", mBadgeOffsetX, mBadgeOffsetY, data);
            }
        }
        Bundle data = new Bundle();
        data.putBoolean("disable", disabled);
        renderer.sendCommand("disable", 0, 0, data);
    }

    /**
     * Always false when float renderers are off. Otherwise true for any non-activity item (null
     * included) and for activities that are not uninstallable.
     */
    private boolean isEnabledForFloating(Info info) {
        if (info instanceof ActivityInfo) {
            return mEnableFloatRenderers && !mPackageLoader.isUninstallable((ActivityInfo)info);
        } else {
            return mEnableFloatRenderers;
        }
    }

    private boolean showBadge(Info info) {
        // Null items and folders get no badge; any other Info does.
        return !(info == null || info instanceof InfoGroup);
    }

    /**
     * Return the standard Renderer to the pool so that it can be used later on.<br>
     * <b>Only Standard Renderers can be recycled and returned to the pool!</b>
     *
     * @param renderer the Renderer that will return to the pool
     */
    @Override
    public void recycle(Renderer renderer) {
        // Removed before going back to the pool so later broadcasts never reach a pooled renderer.
        mAllStandardRenderers.remove(renderer);
        super.recycle(renderer);
    }

    /**
     * Stops all the renderers from being rendered.
     */
    public void stopAllStandardAnimators() {
        sendCommandToStandardRenderers("stop");
    }

    /**
     * Pauses all the renderers so that they can be resume later.
     */
    public void pauseAllStandardAnimators() {
        sendCommandToStandardRenderers("pause");
    }

    /**
     * Resumes all previously paused renderers.
     */
    public void resumeAllStandardAnimators() {
        sendCommandToStandardRenderers("resume");
    }

    private void sendCommandToStandardRenderers(String command) {
        // Recycling a renderer from inside this loop would change the set during iteration and
        // throw ConcurrentModificationException.
        for (Renderer renderer : mAllStandardRenderers) {
            renderer.sendCommand(command, 0, 0, null);
        }
    }

    /**
     * Enables the standard Renderer for all the App Tray Icons.
     *
     * @param enabled If true the FloatRenderer will be used for
     *                newly obtained standard renderers.
     *
     *                If false the DisabledRenderer will be used.
     */
    public void enableRearrangeRenderers(boolean enabled) {
        // Only renderers obtained or updated after this call see the new value.
        mEnableFloatRenderers = enabled;
    }

    public Bitmap getBadgeIcon() {
        return mBadgeIcon;
    }

    /**
     * Sets the icon to use as a badge.
     *
     * @param bitmap The icon {@link Bitmap} or null.
     * @param offsetX The X offset of the badge.
     * @param offsetY The Y offset of the badge.
     */
    public void setBadgeIcon(Bitmap bitmap, int offsetX, int offsetY) {
        mBadgeIcon = bitmap;
        mBadgeOffsetX = offsetX;
        mBadgeOffsetY = offsetY;
    }
}
