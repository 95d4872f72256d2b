package com.velnenor.home.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public final class CompatUtils$1 implements ActionMode.Callback {

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning true lets the action mode start.
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Removes the system share item from the text action menu. Returning true tells the
        // framework the menu was changed.
        menu.removeItem(android.R.id.shareText);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
}
