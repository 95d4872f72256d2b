/*
 * Carries a folder ID and a new name so that an ObserverList dispatch can deliver them to each
 * FolderChangeListener through onFolderNameChanged.
 */
package com.velnenor.home.folder;

import com.velnenor.home.folder.FolderManager.FolderChangeListener;
import com.velnenor.home.util.ObserverList.DispatchRunnable;

/**
 * Dispatch runnable that calls {@link FolderChangeListener#onFolderNameChanged(long, String)}.
 */
final class FolderNameChangedRunnable extends DispatchRunnable {
    final FolderManager manager;
    final long folderId;
    final String name;

    FolderNameChangedRunnable(FolderManager manager, long folderId, String name) {
        this.manager = manager;
        this.folderId = folderId;
        this.name = name;
    }

    /**
     * The listener is cast without a check, so this runnable only suits observer lists holding
     * FolderChangeListener instances.
     */
    @Override
    public void run(Object listener) {
        ((FolderChangeListener) listener).onFolderNameChanged(folderId, name);
    }
}
