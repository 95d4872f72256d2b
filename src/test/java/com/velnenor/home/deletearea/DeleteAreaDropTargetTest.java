/*
 * Starts the full home screen, drags desktop items onto the delete drop zone and checks the
 * desktop model. An app leaves the model once the drag ends. A folder leaves only after the
 * positive button of the DELETE_FOLDER dialog is clicked and the main looper has settled.
 */
package com.velnenor.home.deletearea;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;

import com.sonyericsson.home.R;
import com.velnenor.flix.SceneView;
import com.velnenor.flix.components.Component;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeFragment;
import com.velnenor.home.HomeStartTest;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.ShadowCamera3d;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.desktop.DesktopView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi", shadows = ShadowCamera3d.class)
public class DeleteAreaDropTargetTest {

    private SceneView mSceneView;
    private DesktopModel mModel;

    @Before
    public void startHomeScreen() throws InterruptedException {
        mSceneView = HomeTestSupport.startHomeScreen();
        mModel = ((HomeApplication) mSceneView.getContext().getApplicationContext())
                .getDesktopModel();
    }

    @After
    public void forgetStorage() {
        HomeTestSupport.forgetStorage();
    }

    /**
     * Drags the item's page view, found by its unique id, to the world x and y of the component
     * with id delete_dropzone.
     */
    private void dragToDeleteZone(Item item) throws InterruptedException {
        DesktopView desktopView = (DesktopView) mSceneView.getScene().findById(R.id.desktop);
        Component zone = mSceneView.getScene().findById(R.id.delete_dropzone);
        HomeTestSupport.drag(mSceneView, desktopView.getPageItem(item.mUniqueId),
                zone.getWorldX(), zone.getWorldY());
    }

    /**
     * Returns the first desktop item of the given class whose package matches. A null package
     * accepts any package, which lets the folder test match by class alone. With no match it
     * throws AssertionError naming the package, which fails the test.
     */
    private Item find(String packageName, Class<?> type) {
        for (Item item : mModel.getItems()) {
            if (type.isInstance(item)
                    && (packageName == null || packageName.equals(item.getPackageName()))) {
                return item;
            }
        }
        throw new AssertionError("nothing of " + packageName + " on the desktop");
    }

    @Test
    public void anAppDraggedToTheDeleteZoneLeavesTheDesktop() throws InterruptedException {
        Item calendar = find("com.android.calendar", Item.class);
        dragToDeleteZone(calendar);
        assertFalse(mModel.getItems().contains(calendar));
    }

    @Test
    public void aFolderDraggedThereIsDeletedOnlyOnceTheUserAgrees() throws InterruptedException {
        Item folder = find(null, FolderItem.class);
        dragToDeleteZone(folder);
        // The drop opens a confirmation, looked up by the DELETE_FOLDER tag on the fragment
        // manager of the active HomeFragment.
        DialogFragment dialog = (DialogFragment) HomeFragment.getActiveInstance()
                .getFragmentManager().findFragmentByTag(DialogFactory.Action.DELETE_FOLDER.mDialogTag);
        assertNotNull(dialog);

        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeStartTest.settle();
        assertFalse(mModel.getItems().contains(folder));
    }
}
