/*
 * Turns the actions of an app context menu opened on a desktop item view into presenter calls. The
 * item is read from the pressed view once, and most actions close the menu through the presenter's
 * menu manager after acting. When the menu closes, dragging on the desktop view is enabled again.
 */
package com.velnenor.home.desktop;

import com.velnenor.home.data.Item;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.presenter.view.FolderItemView;
import com.velnenor.home.shortcut.AppContextMenuView;
import com.velnenor.home.shortcut.ShortcutUtils;
import com.velnenor.home.ui.pageview.PageItemView;

final class DesktopAppContextMenuCallbacks implements AppContextMenuView.MenuViewListener {
    final Item mItem;
    final DesktopPresenter mDesktopPresenter;
    final PageItemView pressedView;

    DesktopAppContextMenuCallbacks(DesktopPresenter desktopPresenter, PageItemView pageItemView) {
        this.mDesktopPresenter = desktopPresenter;
        this.pressedView = pageItemView;
        // This keeps the item the view held when the menu opened, even if the view's mItem field
        // is reassigned later.
        this.mItem = this.pressedView.mItem;
    }

    @Override
    public void removeAppShortcut() {
        this.mDesktopPresenter.mAppContextMenuManager.closeMenuIfNeeded(false);
    }

    @Override
    public void uninstallApp() {
        // The uninstall is handed to the presenter before the menu is closed.
        this.mDesktopPresenter.handleUninstall(this.mItem);
        this.mDesktopPresenter.mAppContextMenuManager.closeMenuIfNeeded(false);
    }

    @Override
    public void showAppInfo() {
        ShortcutUtils.startAppInfoActivity(this.mDesktopPresenter.mContext, this.mItem);
    }

    @Override
    public void closeMenu() {
        this.mDesktopPresenter.mAppContextMenuManager.closeMenuIfNeeded(false);
    }

    @Override
    public void onMenuClosed() {
        // Dragging is turned back on whenever the menu closes, whichever action closed it.
        this.mDesktopPresenter.mDesktopView.setDragEnabled(true);
    }

    @Override
    public void renameFolder() {
        // Only folder views can be renamed. For any other view, nothing happens and the menu stays
        // open.
        if (this.pressedView instanceof FolderItemView) {
            this.mDesktopPresenter.mFolderOpener.showRenameFolderDialog((FolderItemView) this.pressedView);
            this.mDesktopPresenter.mAppContextMenuManager.closeMenuIfNeeded(false);
        }
    }

    @Override
    public void resizeWidget() {
        // This and addWidgets pass true to closeMenuIfNeeded, while the other actions pass false.
        this.mDesktopPresenter.mAppContextMenuManager.closeMenuIfNeeded(true);
        // The view is looked up by the item's unique id, and the frame goes on the page stored in
        // the item's location.
        this.mDesktopPresenter.addResizeFrameToItemViewIfNeeded(this.mDesktopPresenter.mDesktopView.getPageItem(this.mItem.mUniqueId), this.mItem.mLocation.page);
    }

    @Override
    public void addWidgets(UserPackage userPackage) {
        this.mDesktopPresenter.mAppContextMenuManager.closeMenuIfNeeded(true);
        this.mDesktopPresenter.mFragmentHandler.openCuiWidgetsMenuForPackage(userPackage);
    }
}
