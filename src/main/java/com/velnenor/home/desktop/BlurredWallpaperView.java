/*
 * Holds a blurred wallpaper image, an optional dim layer and an optional overlay image as children
 * of one clipped component, and fades either the whole view or only the overlay in and out. Show
 * and hide each first cancel the animation held in mCurrentAnim and the pending window-opaque
 * task, then start their own. setBlurredImage swaps in a new wallpaper image and can cross-fade it
 * over the old one. The window is made non-opaque when the dim layer is added or a hide begins,
 * and made opaque again by a delayed task after a full show. getBlurredScreenshot renders a
 * component to a bitmap and has the wallpaper manager blur it.
 */
package com.velnenor.home.desktop;

import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.HomeWallpaperManager;
import com.velnenor.home.flix.components.util.CancelableComponentAnimation;
import com.velnenor.home.ui.pageview.PageItemView;

public final class BlurredWallpaperView extends Component {
    /**
     * The animation currently in flight: show, hide or a wallpaper cross-fade. cancelAnimations
     * cancels it, and the finish handlers clear it.
     */
    private CancelableComponentAnimation mCurrentAnim;
    private Component mDim;
    final FragmentHandler mFragmentHandler;

    final CancelableComponentAnimation mShowAnim;
    /**
     * A full show with a wallpaper image queues this as a delayed task. cancelAnimations removes
     * it, so a hide that starts before it runs keeps the window non-opaque.
     */
    final Scheduler.Task mSetWindowOpaqueTask = new Scheduler.Task() {
        @Override
        public final boolean onUpdate(long time) {
            BlurredWallpaperView.this.mFragmentHandler.setWindowOpaque(true);
            return false;
        }
    };

    /**
     * The previous wallpaper image, held only during a swap in setBlurredImage. It is removed
     * either at once or at the end of the cross-fade.
     */
    private Image mTempWallpaperImage;
    private final CancelableComponentAnimation mHideAnim;
    private Image mWallpaperOverlayImage;
    public Image mWallpaperImage;
    /**
     * The last requested offsets, reapplied to each new wallpaper image. They start at 0.5
     * horizontally and 0.0 vertically.
     */
    private float mOffsetX;
    private float mOffsetY;

    public BlurredWallpaperView(Scene scene, FragmentHandler fragmentHandler) {
        super(scene);
        this.setVisible(false);
        this.setId(R.id.blurred_wallpaper_view);
        this.setCameraProjection(2);
        this.setClippingEnabled(true);
        this.mFragmentHandler = fragmentHandler;
        this.mOffsetX = 0.5F;
        this.mOffsetY = 0.0F;
        this.mShowAnim = new CancelableComponentAnimation(this, 200L);
        // Fades descendant alpha from 0 to 1, and the listener sets descendant alpha to 1 when the
        // fade finishes.
        this.mShowAnim.setDescendantAlpha(0.0F, 1.0F).setVisibleOnStart(this).addListener(new ComponentAnimation.Listener.Adapter() {
            @Override
            public final void onFinish(ComponentAnimation animation) {
                if(animation != null) {
                    animation.getComponent().setDescendantAlpha(1.0F);
                }

            }
        });
        this.mHideAnim = new CancelableComponentAnimation(this, 200L);
        // After fading out, the listener restores descendant alpha to 1 so the hidden view does
        // not keep a value of 0. It also clears the overlay bitmap, so isOverlayImageBitmapSet
        // returns false until setOverlayImage supplies a new one.
        this.mHideAnim.setDescendantAlpha(1.0F, 0.0F).setVisibleOnStart().setInvisibleOnEnd(true).addListener(new ComponentAnimation.Listener.Adapter() {
            @Override
            public final void onFinish(ComponentAnimation animation) {
                if(animation != null) {
                    animation.getComponent().setDescendantAlpha(1.0F);
                }

                if(BlurredWallpaperView.this.mWallpaperOverlayImage != null) {
                    BlurredWallpaperView.this.mWallpaperOverlayImage.setVisible(false);
                    BlurredWallpaperView.this.mWallpaperOverlayImage.setBitmap((Bitmap)null);
                }

                BlurredWallpaperView.this.mCurrentAnim = null;
            }
        });
    }

    public final void setBlurredImage(Bitmap bitmap, float scale, boolean animate) {
        this.setDimVisibility(false);
        if(this.mWallpaperImage != null) {
            // The old image stays attached so that it can remain visible underneath while the new
            // one fades in.
            this.mTempWallpaperImage = this.mWallpaperImage;
        }

        this.mWallpaperImage = new Image(this.mScene);
        this.addChildBeforeOverlayImage(this.mWallpaperImage);
        this.mWallpaperImage.setBitmap(bitmap);
        // The displayed size is the bitmap size times scale; for example, a 540x960 bitmap at
        // scale 2 becomes 1080x1920.
        this.mWallpaperImage.setSize((float)bitmap.getWidth() * scale, (float)bitmap.getHeight() * scale);
        this.layout();
        this.updateOffsets(this.mOffsetX, this.mOffsetY);
        this.cancelAnimations();
        if(animate) {
            CancelableComponentAnimation animation = new CancelableComponentAnimation(this.mWallpaperImage, 300L);
            animation.setAlpha(0.0F, 1.0F);
            animation.setVisibleOnStart(this);
            if(this.mTempWallpaperImage != null) {
                // The old image is removed only once the new one has faded from 0 to 1, so the
                // background never flashes empty.
                animation.setRemoveOnEnd(this.mTempWallpaperImage, true);
                this.mTempWallpaperImage = null;
            }

            this.mCurrentAnim = animation;
            this.mScene.addTask(this.mCurrentAnim);
        } else if(this.mTempWallpaperImage != null) {
            // Without animation, the old image is removed at once.
            this.removeChild(this.mTempWallpaperImage);
            this.mTempWallpaperImage = null;
        }

    }

    public final void setOverlayImage(Bitmap bitmap) {
        if(bitmap != null) {
            if(this.mWallpaperOverlayImage == null) {
                this.mWallpaperOverlayImage = new Image(this.mScene);
                this.addChild(this.mWallpaperOverlayImage);
            }

            // A running hide would, on finishing, hide the overlay and clear its bitmap, undoing
            // this call, so it is cancelled first.
            if(this.mHideAnim.isRunning()) {
                this.cancelAnimations();
            }

            this.mWallpaperOverlayImage.setVisible(true);
            this.mWallpaperOverlayImage.setBitmap(bitmap);
            this.mWallpaperOverlayImage.setScalingToSize(this.getWidth(), this.getHeight());
        }

    }

    public final void setDimVisibility(boolean visible) {
        if(visible && this.mDim == null) {
            // The window becomes non-opaque for as long as a dim layer exists.
            this.mFragmentHandler.setWindowOpaque(false);
            this.mDim = new Component(this.mScene);
            this.mDim.setName("DimLayer");
            int color = ContextCompat.getColor(this.mScene.getContext(), R.color.background_dim_color);
            this.mDim.setBackgroundColor(color);
            this.mDim.setVisible(true);
            this.addChildBeforeOverlayImage(this.mDim);
            this.mDim.setSizeToParent();
        } else if(!visible && this.mDim != null) {
            this.removeChild(this.mDim);
            this.mDim = null;
        }

    }

    /**
     * Keeps the overlay as the topmost child by inserting new children just before it when it
     * exists.
     */
    private void addChildBeforeOverlayImage(Component component) {
        if(this.mWallpaperOverlayImage != null) {
            this.addChildBefore(this.mWallpaperOverlayImage, component);
        } else {
            this.addChild(component);
        }

    }

    public final void updateOffsets(float offsetX, float offsetY) {
        this.mOffsetX = offsetX;
        this.mOffsetY = offsetY;
        if(this.mWallpaperImage != null) {
            // An image smaller than the view on an axis is centred on that axis whatever was
            // requested. For example, an 800-wide image in a 1080-wide view gets offsetX 0.5,
            // while mOffsetX keeps the requested value.
            if(this.mWallpaperImage.getWidth() < this.getWidth()) {
                offsetX = 0.5F;
            }

            if(this.mWallpaperImage.getHeight() < this.getHeight()) {
                offsetY = 0.5F;
            }

            Layouter.place(this.mWallpaperImage, offsetX, offsetY, this, offsetX, offsetY);
        }

    }

    public final void layout() {
        this.setSizeToParent();
        if(this.mWallpaperImage != null) {
            // If either side is smaller than the view, the image is scaled to fit; otherwise it is
            // drawn at scale 1. For example, a 1000x2000 image in a 1080x1920 view is too narrow
            // and so is scaled to fit.
            if(this.mWallpaperImage.getWidth() < this.getWidth() || this.mWallpaperImage.getHeight() < this.getHeight()) {
                this.mWallpaperImage.setScalingToFit(this.getWidth(), this.getHeight());
            } else {
                this.mWallpaperImage.setScaling(1.0F);
            }
        }

        if(this.mDim != null) {
            this.mDim.setSizeToParent();
        }

    }

    @Override
    public final void clear() {
        super.clear();
        this.cancelAnimations();
        this.setVisible(false);
        if(this.mWallpaperOverlayImage != null) {
            this.removeChild(this.mWallpaperOverlayImage);
            this.mWallpaperOverlayImage = null;
        }

        this.mWallpaperImage = null;
    }

    public final void cancelAnimations() {
        if(this.mCurrentAnim != null) {
            this.mCurrentAnim.cancel();
            this.mCurrentAnim = null;
        }

        this.mScene.removeTask(this.mSetWindowOpaqueTask);
    }

    public final void show(boolean overlayOnly) {
        this.cancelAnimations();
        // A show while the view is already set visible only cancels the running animations.
        if(!this.isSetToVisible()) {
            this.mShowAnim.reset();
            this.mShowAnim.setRunnableOnFinish((Runnable)null);
            // With overlayOnly and an overlay bitmap set, only the overlay fades in. Otherwise the
            // whole view fades, and a set overlay is made visible first.
            if(overlayOnly && this.isOverlayImageBitmapSet()) {
                this.mWallpaperOverlayImage.setVisible(true);
                this.mShowAnim.setComponentToAnimate(this.mWallpaperOverlayImage);
            } else {
                if(this.isOverlayImageBitmapSet()) {
                    this.mWallpaperOverlayImage.setVisible(true);
                }

                this.mShowAnim.setComponentToAnimate(this);
                if(this.mWallpaperImage != null) {
                    // When the show finishes, the opaque-window task is queued only if the show
                    // animation still reports running at that moment.
                    this.mShowAnim.setRunnableOnFinish(() -> {
                        if(this.mShowAnim.isRunning()) {
                            this.mScene.addDelayedTask(this.mSetWindowOpaqueTask);
                        }

                        this.mCurrentAnim = null;
                    });
                }
            }

            this.mCurrentAnim = this.mShowAnim;
            this.mScene.addTask(this.mShowAnim);
        }

    }

    private boolean isOverlayImageBitmapSet() {
        return this.mWallpaperOverlayImage != null && this.mWallpaperOverlayImage.getBitmap() != null;
    }

    public final void hide(boolean overlayOnly) {
        // If overlayOnly is requested but no overlay exists, nothing happens, not even cancelling
        // animations.
        if(!overlayOnly || this.mWallpaperOverlayImage != null) {
            this.cancelAnimations();
            if(this.isSetToVisible()) {
                // The window is made non-opaque before the fade so that what lies behind it can
                // show through.
                this.mFragmentHandler.setWindowOpaque(false);
                this.mHideAnim.reset();
                if(overlayOnly && this.isOverlayImageBitmapSet()) {
                    this.mHideAnim.setComponentToAnimate(this.mWallpaperOverlayImage);
                } else {
                    this.mHideAnim.setComponentToAnimate(this);
                }

                this.mCurrentAnim = this.mHideAnim;
                this.mScene.addTask(this.mHideAnim);
            }

        }
    }

    /**
     * Recursively sets culling on every PageItemView, but descends only into visible children.
     */
    private static void setCullingOnItems(Component component, boolean enabled) {
        if(component instanceof PageItemView) {
            component.setCullingEnabled(enabled);
        }

        for(int i = 0; i < component.getNbrChildren(); ++i) {
            Component child = component.getChild(i);
            if(child.isVisible()) {
                setCullingOnItems(child, enabled);
            }
        }

    }

    public static Bitmap getBlurredScreenshot(HomeWallpaperManager wallpaperManager, Component component, float scale) {
        if(wallpaperManager != null && component != null) {
            // The component is rendered at 1/scale; for example, scale 4 gives 0.25. Culling is
            // turned off during the render so that items are drawn, and both settings are restored
            // afterwards. The method returns null if either argument is null or no bitmap is
            // created.
            component.setScaling(1.0F / scale);
            setCullingOnItems(component, false);
            Bitmap bitmap = component.createBitmap();
            component.setScaling(1.0F);
            setCullingOnItems(component, true);
            return bitmap == null?null:wallpaperManager.createBlurredBitmap(bitmap);
        } else {
            return null;
        }
    }
}
