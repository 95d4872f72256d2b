/*
 * Drives a home-screen corner button whose actions mirror a model of up to four activity or
 * shortcut infos, matched to actions by unique id. setModel fills the model and rebuilds actions,
 * using cached icons and labels when present and otherwise a loading placeholder that a
 * resource-loader callback replaces later. Dragging an allowed item over the button inserts a
 * placeholder hint action that follows the pointer, and a drop turns it into a real action and
 * model entry. Long-pressing an action removes it and hands its view to the transfer handler; a
 * cancelled transfer puts it back at its old index.
 */
package com.sonyericsson.home.layer.cornerbutton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;

import com.sonyericsson.animation.BounceRenderer;
import com.sonyericsson.animation.Renderer;
import com.sonyericsson.cornerbutton.Action;
import com.sonyericsson.cornerbutton.CornerButton;
import com.sonyericsson.cornerbutton.CornerButtonController;
import com.sonyericsson.drawable.FastBitmapDrawable;
import com.sonyericsson.home.R;
import com.sonyericsson.home.badge.BadgeManager;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.ShortcutInfo;
import com.sonyericsson.home.data.SyncHelper;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.resourceload.ResourceLoader;
import com.sonyericsson.home.transfer.TransferHandler;
import com.sonyericsson.home.transfer.TransferSource;
import com.sonyericsson.home.transfer.TransferTarget;
import com.sonyericsson.home.transfer.TransferView;
import com.sonyericsson.util.LogUtil;
import com.sonyericsson.util.RectPool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This is the logic controller for the corner button class.
 */
class HomeCornerButtonController extends CornerButtonController {
    /**
     * Infos backing the current actions; each is linked to its action only by equal unique ids, so
     * both sides must be kept in step by the add and remove paths.
     */
    private ArrayList<Info> mModel = new ArrayList<Info>();
    private Context mContext;
    private AdapterHelper mAdapterHelper;
    /**
     * Placeholder slot shown while a drag hovers; its id of -1 is what lookups, removal and the
     * drop check use to recognise it.
     */
    private Action mHintAction = new Action(null, -1L, null);
    private TransferHandler mTransferHandler;
    /**
     * Position and info of a long-pressed action, kept so a cancelled transfer can reinsert it;
     * reset to -1 and null once the transfer ends either way.
     */
    private int mPickedUpInfoPosition = -1;
    private Info mPickedUpInfo;
    private ResourceLoader mResourceLoader;
    private Drawable mLoadingIcon;
    private Rect mExtraHintRect;

    /**
     * Creates a HomeCornerButtonController.
     * @param context the context.
     * @param cornerButton the corner button.
     * @param listener a HomeCornerButtonControllerListener to notify about certain events.
     * @param adapterHelper the adaptor helper to use.
     * @param transferHandler the transfer handler.
     * @param resourceLoader the resource loader.
     */
    public HomeCornerButtonController(Context context, CornerButton cornerButton,
            HomeCornerButtonControllerListener listener, AdapterHelper adapterHelper,
            TransferHandler transferHandler, ResourceLoader resourceLoader) {
        // The float dimension is truncated to whole pixels to give the base controller its maximum
        // icon size.
        super(cornerButton, (int)context.getResources()
                .getDimension(R.dimen.corner_button_max_icon_size));
        setListener(listener);
        mContext = context;
        mAdapterHelper = adapterHelper;
        mTransferHandler = transferHandler;
        mResourceLoader = resourceLoader;
        mLoadingIcon = mContext.getResources()
                .getDrawable(R.drawable.home_application_loading);

        // Field initializers have already run after the super call, so mTransferTarget is non-null
        // here; the weak reference lets transfer code find the target through the view without
        // keeping this controller alive.
        mCornerButton.setTag(TransferView.TRANSFER_TARGET_TAG, new WeakReference<TransferTarget>(
                mTransferTarget));
    }

    /**
     * Sets the model, the model will be copied.
     * @param model set as model.
     */
    public void setModel(ArrayList<Info> model) {
        mModel.clear();
        // Only the first four entries are kept: a six-item list yields a model of its items 0 to
        // 3, and actions are rebuilt from that.
        for (int i = 0; i < model.size() && i < 4; i++) {
            mModel.add(i, model.get(i));
        }
        updateActionsFromModel();
    }

    /**
     * Updates actions from model.
     */
    public void updateActionsFromModel() {
        ArrayList<Action> actions = new ArrayList<Action>(mModel.size());
        for (Info info : mModel) {
            Action action = createActionFrom(info);
            actions.add(action);
        }
        setActions(actions);
    }

    /**
     * Returns the current model.
     * @return the model.
     */
    public ArrayList<Info> getModel() {
        // Order follows the actions, not mModel, and actions with no matching info, such as the
        // hint placeholder, are skipped.
        ArrayList<Action> actions = getActions();
        ArrayList<Info> model = new ArrayList<Info>(actions.size());
        for (Action action : actions) {
            Info info = getInfoFromAction(action);
            if (info != null) {
                model.add(info);
            }
        }
        return model;
    }

    /**
     * Returns a Syncable version of this class.
     * @return a SyncHelper.Syncable this controller.
     */
    public SyncHelper.Syncable getSyncable() {
        return new SyncHelper.Syncable() {
            @Override
            public boolean removeDuringSync(Info info) {
                // Removal succeeds only when an action carries this info's id; additions are
                // always declined, so sync can shrink the button but never grow it.
                Action action = getActionFromInfo(info);
                if (action != null) {
                    removeActionAndInfo(action);
                    return true;
                }
                return false;
            }

            @Override
            public boolean addDuringSync(Info info) {
                return false;
            }
        };
    }

    /**
     * Gets the Info from the class property model that matches the given action.
     * @param action the action to get the info from.
     * @return the info that matches the action.
     */
    public Info getInfo(Action action) {
        return getInfoFromAction(action);
    }

    /**
     * Gets the bounds of the corner button icon.
     * @return the bounds of the corner button icon.
     */
    public Rect getCornerButtonBounds() {
        return mCornerButton.getCollapsedIconBounds();
    }

    /**
     * @param rect Set the rect that will be considered part of this corner button when hinting.
     * Set to <code>null</code> to disable this feature.
     */
    public void setExtraHintRect(Rect rect) {
        // A non-null rect is copied into a Rect owned here, reusing the existing one when present,
        // so later changes to the caller's rect have no effect.
        if (rect == null) {
            mExtraHintRect = null;
        } else if (mExtraHintRect == null) {
            mExtraHintRect = new Rect(rect);
        } else {
            mExtraHintRect.set(rect);
        }
    }

    /**
     * Asks the corner button for focus.
     * @see View#requestFocus()
     * @return true if this view now has the focus, false otherwise.
     */
    public boolean requestFocus() {
        return mCornerButton.requestFocus();
    }

    /**
     * Call this when {@link HomeCornerButtonController} is no longer used.
     */
    public void onDestroy() {
        mCornerButton.onDestroy();
    }

    @Override
    protected CornerButton.CornerButtonListener getCornerButtonListener() {
        return new HomeCornerListener();
    }

    @Override
    protected CornerButton.CornerButtonLongPressListener getCornerButtonLongPressListener() {
        return new HomeCornerLongPressListener();
    }

    private void pickupAction(Action action) {
        // Info and index are captured before removal because onTransferCanceled reinserts at that
        // index.
        mPickedUpInfo = getInfoFromAction(action);
        mPickedUpInfoPosition = mCornerButton.getActions().indexOf(action);
        View view = null;
        if (mPickedUpInfo != null) {
            view = getViewFromInfo(mPickedUpInfo);
        }
        // Nothing is removed or transferred when no info matches or the info is neither an
        // activity nor a shortcut, since no view is built for it.
        if (view != null) {
            // Layout must happen before removal, because it asks the button for the action's
            // current position.
            layoutActionView(view, action);
            removeActionAndInfo(action);
            mTransferHandler.transferView(mTransferSource, view, mCornerButton);
        }
    }

    private void moveHintActionTo(int x, int y) {
        // Swapping the hovered action with the placeholder makes the empty slot follow the
        // pointer; hovering over the placeholder itself or over no action changes nothing.
        Action hoverAction = mCornerButton.getAction(x, y);
        if (hoverAction != mHintAction && hoverAction != null) {
            switchActions(hoverAction, mHintAction);
        }
    }

    private View getViewFromInfo(Info info) {
        return info instanceof ActivityInfo ?
                    mAdapterHelper.getActivityInfoView((ActivityInfo)info, null) :
                info instanceof ShortcutInfo ?
                    mAdapterHelper.getShortcutInfoView((ShortcutInfo)info, null) :
                null;
    }

    private void layoutActionView(View view, Action action) {
        int cellWidth = mContext.getResources().getDimensionPixelSize(R.dimen.cell_width);
        int cellHeight = mContext.getResources().getDimensionPixelSize(R.dimen.cell_height);
        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.icon_padding_top);
        // ORing EXACTLY with a size forms an exact measure spec, forcing the view to one full
        // cell.
        view.measure(View.MeasureSpec.EXACTLY | cellWidth, View.MeasureSpec.EXACTLY | cellHeight);
        Point point = mCornerButton.getActionPosition(action);
        int iconWidth = action.getIcon().getIntrinsicWidth();
        if (point != null) {
            // Centres the cell over the icon and lifts it by the top padding: point (100,200),
            // cell 80 wide, icon 48 wide, padding 10 gives left 84, top 190, right 164.
            int left = point.x - (cellWidth - iconWidth) / 2;
            int top = point.y - padding;
            int right = left + cellWidth;
            int bottom = top + cellHeight;
            view.layout(left, top, right, bottom);
        } else {
            LogUtil.reportError(
                    "HomeCornerButtonController.layoutActionView(View view, Action action)",
                    "point is null");
        }
    }

    private boolean isInfoAllowed(Info info) {
        return info instanceof ActivityInfo || info instanceof ShortcutInfo;
    }

    private Action createActionFrom(Info info) {
        Action action;
        ResourceLoader.InfoResources value = mResourceLoader.getCacheValue(info);
        // A cache hit gives a finished action; a miss registers a load callback and returns a
        // loading placeholder with the same unique id, so id lookups still match it.
        if (value != null) {
            action = createActionFrom(info.getUniqueId(), value);
        } else {
            loadAction(info);
            action = createTemporaryAction(info);
        }
        return action;
    }

    private Action createActionFrom(long id, ResourceLoader.InfoResources value) {
        // The label must be non-null here; the badge is drawn only when both a badge message and a
        // bitmap exist.
        String label = value.label.toString();
        Bitmap bitmap = getBitmapFromDrawable(value.icon);
        if (value.badgeMessage != null && bitmap != null) {
            bitmap = BadgeManager.createBadgeBitmap(mContext, value.badgeMessage, bitmap);
        }
        Drawable icon = new BitmapDrawable(mContext.getResources(), bitmap);
        return new Action(label, id, icon);
    }

    private void bounceCornerButton() {
        Point point = mCornerButton.getCenterPoint();
        Animation bounce = BounceRenderer.createAnimation(
                0, point.x, 0, point.y);
        mCornerButton.startAnimation(bounce);
    }

    private Bitmap getBitmapFromDrawable(Drawable drawable) {
        // Only the two bitmap-backed drawable types yield a bitmap; any other type gives null.
        return drawable instanceof FastBitmapDrawable ? ((FastBitmapDrawable) drawable)
                .getBitmap() : drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable)
                .getBitmap() : null;
    }

    /**
     * Loads an action. Calls back when the action is loaded.
     * @param info the info used to create action.
     */
    private void loadAction(final Info info) {
        mResourceLoader.registerCacheCallback(info, new ResourceLoader.CacheCallback() {
            @Override
            public void cacheCallback(Info someOtherInfo, Drawable loadedIcon, CharSequence label,
                    String badgeMessage) {
                // The callback arguments are ignored; the action is rebuilt through
                // createActionFrom, which reads the cache again, and swapped in for the
                // placeholder.
                Action newAction = createActionFrom(info);
                replaceAction(newAction, newAction);
            }
        });
    }

    private Action createTemporaryAction(Info info) {
        return new Action("", info.getUniqueId(), mLoadingIcon);
    }

    /**
     * Gets the action associated with the info.
     * @param info the Info to get action from.
     * @return the action that the info is associated with.
     */
    private Action getActionFromInfo(Info info) {
        // Linear scan returning the first action whose id equals the info's unique id, or null.
        ArrayList<Action> actions = getActions();
        for (Action action : actions) {
            if (action.getId() == info.getUniqueId()) {
                return action;
            }
        }
        return null;
    }

    /**
     * Gets the info object from the action, does not remove anything from the model.
     * @param action the Action to get the Info from.
     * @return the Info.
     */
    private Info getInfoFromAction(Action action) {
        // Linear scan returning the first info with the action's id; the model is left untouched.
        for (Info info : mModel) {
            if (info.getUniqueId() == action.getId()) {
                return info;
            }
        }
        return null;
    }

    private void removeActionAndInfo(Action action) {
        removeAction(action);
        removeInfoFromModel(action.getId());
    }

    private void removeInfoFromModel(long uniqueId) {
        // The iterator's remove is used so deletion during the loop is allowed; every info with
        // the id goes, not just the first.
        Iterator<Info> it = mModel.iterator();
        while (it.hasNext()) {
            Info info = it.next();
            if (info.getUniqueId() == uniqueId) {
                it.remove();
            }
        }
    }

    private TransferTarget mTransferTarget = new TransferTarget() {
        /** The amount of time in ms the drag/hint must hover over the corner button. */
        private static final int EXPAND_DELAY = 750;
        // True while an expansion is posted, so repeated hint calls during one hover post only
        // once.
        private boolean delayedExpansion;
        private Runnable mExpandRunnable;

        @Override
        public boolean hint(View draggedView, int x, int y, Renderer renderer) {
            Info info = AdapterHelper.getInfoFromView(draggedView);
            boolean hinted = false;
            // Only activity and shortcut infos are accepted, only on a visible button, and only
            // inside the button or the extra hint rect; otherwise false is returned and nothing
            // changes.
            if (isInfoAllowed(info)
                    && !mCornerButton.isHidden()
                    && (mCornerButton.contains(x, y) || isInExtraHintrect(x, y))) {
                updateHintAction(x, y);
                // With one action or fewer there is nothing to choose between, so the button
                // expands at once instead of waiting.
                if (mCornerButton.getNumberOfActions() > 1) {
                    expandDelayed();
                } else {
                    expandButton(true);
                }
                // Glow marks a still-collapsed button as a target during the delay.
                if (!isExpanded()) {
                    mCornerButton.setGlow(true);
                }
                ((HomeCornerButtonControllerListener)mListener).onHinted(
                        HomeCornerButtonController.this);
                hinted = true;
            }
            return hinted;
        }

        private void expandDelayed() {
            if (!delayedExpansion) {
                // The runnable is created once and reused so removeCallbacks can cancel the same
                // instance that was posted.
                if (mExpandRunnable == null) {
                    mExpandRunnable = new Runnable() {
                        @Override
                        public void run() {
                            expandButton(true);
                        }
                    };
                }
                mCornerButton.postDelayed(mExpandRunnable, EXPAND_DELAY);
                delayedExpansion = true;
            }
        }

        private void stopDelayedExpansion() {
            delayedExpansion = false;
            mCornerButton.removeCallbacks(mExpandRunnable);
        }

        private boolean isInExtraHintrect(int x, int y) {
            return mExtraHintRect != null && mExtraHintRect.contains(x, y);
        }

        @Override
        public void drop(View draggedView, Renderer dragRenderer, DropListener dropListener) {
            boolean dropOK = false;
            // A drop is accepted only if the placeholder is still on the button, meaning a hint
            // placed it and no cancel removed it since.
            if (containsAction(mHintAction)) {
                dropOnCornerButton(draggedView);
                dropOK = true;
            }
            finishDrop(dropListener, dropOK);
            mCornerButton.setGlow(false);
            stopDelayedExpansion();
        }

        @Override
        public void cancelHint(Renderer renderer) {
            // Removes the placeholder and, through its id, any model info sharing it, then undoes
            // the collapse, glow and timer set up by hint.
            removeActionAndInfo(mHintAction);
            collapseButton();
            mCornerButton.setGlow(false);
            stopDelayedExpansion();
            ((HomeCornerButtonControllerListener)mListener).onHintCancelled(
                    HomeCornerButtonController.this);
        }

        private void updateHintAction(int x, int y) {
            boolean hasEmptyAction = containsAction(mHintAction);
            // The placeholder is added only when it is not already present and isFull() returns
            // false; later hint calls over the same button just move it.
            boolean hasSpaceForNew = isFull();
            if (!hasSpaceForNew || hasEmptyAction) {
                if (!hasEmptyAction) {
                    addAction(mHintAction, -1);
                }
            }
            if (mCornerButton.getNumberOfActions() > 1) {
                mCornerButton.setSelectedAction(mHintAction);
            }
            moveHintActionTo(x, y);
        }

        private void dropOnCornerButton(View draggedView) {
            Info info = AdapterHelper.getInfoFromView(draggedView);
            // Activity infos are copied so the model holds its own instance rather than the
            // dragged one; shortcut infos are stored as they are.
            if (info instanceof ActivityInfo) {
                info = new ActivityInfo((ActivityInfo)info);
            }
            Action action = createActionFrom(info);
            // The new action takes the placeholder's slot, so it lands where the pointer was last
            // seen.
            replaceAction(mHintAction, action);
            mModel.add(info);
            // A collapsed button bounces to confirm the drop; an expanded one already shows the
            // new action.
            if (!mCornerButton.isExpanded()) {
                bounceCornerButton();
            }
        }

        private void finishDrop(DropListener dropHandler, boolean accepted) {
            // The listener learns of a change even when the drop was refused, and the button
            // collapses either way.
            dropHandler.dropFinished(accepted ? DropListener.DROP_ACCEPTED_SOURCE
                    : DropListener.DROP_CANCELED);
            ((HomeCornerButtonControllerListener)mListener).onChanged(HomeCornerButtonController.this);
            collapseButton();
        }
    };

    private class HomeCornerLongPressListener extends CornerLongPressListener {
        @Override
        public void onLongPress(Action action) {
            pickupAction(action);
        }

        @Override
        public void onCollapsedLongPress() {
            ArrayList<Action> actions = getActions();
            // With exactly one action a collapsed long press picks it up directly; otherwise the
            // base handler decides.
            if (actions.size() == 1) {
                Action action = actions.get(0);
                pickupAction(action);
            } else {
                super.onCollapsedLongPress();
            }
        }
     }

    private class HomeCornerListener extends CornerListener {
        @Override
        public void onOverAction(Action action) {
            // Base hover handling is suppressed while the placeholder is present, since a drag
            // rather than a finger is over the actions.
            if (!containsAction(mHintAction)) {
                super.onOverAction(action);
            }
        }
    }

    private TransferSource mTransferSource = new TransferSource() {
        @Override
        public void onTransferCompleted() {
            ((HomeCornerButtonControllerListener)mListener).onChanged(HomeCornerButtonController.this);
            mPickedUpInfo = null;
            mPickedUpInfoPosition = -1;
        }

        @Override
        public Renderer onTransferCanceled(View view, Renderer renderer) {
            ArrayList<Action> actions = mCornerButton.getActions();
            // Reinserts at the saved index and restores the model entry, undoing the removal done
            // by pickupAction.
            actions.add(mPickedUpInfoPosition, createActionFrom(mPickedUpInfo));
            setActions(actions);
            mModel.add(mPickedUpInfo);
            Rect rect = RectPool.obtainRect();
            view.getHitRect(rect);
            Point actionPosition = mCornerButton.getCenterPoint();

            // Centres the view on the button: a 80 by 100 hit rect with centre (300,500) moves to
            // left 260, top 450.
            rect.offsetTo(actionPosition.x - rect.width() / 2, actionPosition.y - rect.height() / 2);
            view.layout(rect.left, rect.top, rect.right, rect.bottom);
            // The pooled rect is returned once the layout call has read its values.
            RectPool.recycleRect(rect);
            if (renderer != null) {
                renderer.sendCommand("reset_closest_vertex", 0, 0, null);
                renderer.sendCommand("set_alpha", 0, 0, null);
            }
            // Pickup state is cleared only after the action is restored, because the restore reads
            // both fields.
            bounceCornerButton();
            mPickedUpInfo = null;
            mPickedUpInfoPosition = -1;
            return renderer;
        }

        @Override
        public boolean requestCopy() {
            // Copy requests are declined, so the picked-up item is treated as moved out of the
            // button.
            return false;
        }
    };

    /**
     * This interface is used to notify listeners about certain events.
     */
    public interface HomeCornerButtonControllerListener extends CornerButtonControllerListener {
        /**
         * Called when the content of this may have changed, e.g. after a drop or a transfer.
         * @param manager the controller that changed.
         */
        void onChanged(HomeCornerButtonController manager);
        /**
         * Called when this is hinted (dragged over for example).
         * @param manager the controller that was dragged atop.
         */
        void onHinted(HomeCornerButtonController manager);
        /**
         * Called when hint is cancelled.
         * @param manager the controller whose hint was cancelled.
         */
        void onHintCancelled(HomeCornerButtonController manager);
    }
}
