/*
 * Builds a two-app folder with ItemCreatorImpl, places it on the desktop model, then renames it
 * through an OpenFolderModel and waits until the desktop's copy carries the new name. The creator
 * and the open-folder model are given the same FolderManager, so both work on the same folder
 * contents. load must run before setFolderName, because the model renames the folder it loaded.
 */
package com.velnenor.home.folder;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.model.ItemCreatorImpl;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.model.ResourceLoaderFactory;
import com.velnenor.home.storage.StorageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OpenFolderModelTest {

    /**
     * Clears stored items after each test so the folder added here does not appear in later tests.
     */
    @After
    public void forgetStorage() {
        HomeTestSupport.forgetStorage();
    }

    @Test
    public void twoAppsMakeAFolderThatIsRenamedWhereItStands() {
        HomeApplication app = HomeTestSupport.startHome();
        DesktopModel desktop = app.getDesktopModel();
        FolderManager folders = StorageManager.getFolderManager(app, app.mPackageHandler);
        // The handler is bound to the main looper, so callbacks the creator posts run on the
        // thread that Robolectric idles.
        ItemCreatorImpl creator = new ItemCreatorImpl(app, new Handler(Looper.getMainLooper()),
                StorageManager.getShortcutManager(app, app.mPackageHandler), folders);

        // As when one app is dropped on another: the folder takes the target's place.
        FolderItem folder = creator.createFolder(Arrays.asList(
                new ActivityItem(app.getPackageName(), "com.example.Mail"),
                new ActivityItem(app.getPackageName(), "com.example.Maps")));
        // The folder takes the desktop's page view name before it is added, so the desktop model
        // takes it as one of its own items.
        folder.setPageViewName(desktop.getPageViewName());
        folder.setLocation(new ItemLocation(0, 0, 3, 1, 1));
        desktop.addItem(folder);
        // A count of two shows that both activities passed to createFolder ended up inside the
        // folder.
        assertEquals(2, desktop.getNumberOfItemsInFolder(folder));

        // Renaming the open folder renames the desktop's folder.
        OpenFolderModel open = new OpenFolderModel(app, StorageManager.getStorage(app),
                app.mPackageHandler, new ResourceHandler(app, app.mPackageHandler,
                        ResourceLoaderFactory.getFactory(), app.mUserSettings, folders),
                StorageManager.getBadgeManager(app), folders, creator);
        open.load(folder);
        open.setFolderName("Travel");
        // Polls rather than asserting at once, since the new name may reach the desktop after
        // setFolderName returns; the item is looked up by its unique id so the desktop's own
        // instance is checked, not the local folder object.
        HomeTestSupport.waitFor(() -> "Travel".equals(
                ((FolderItem) desktop.getItemWithId(folder.mUniqueId)).mName));
    }
}
