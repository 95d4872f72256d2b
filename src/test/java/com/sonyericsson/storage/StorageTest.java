/*
 * Checks that the stage model survives a round trip through storage. It is written asynchronously,
 * read back as the stage root, converted from the root's first list node, and compared with the
 * original. Writes and reads both finish through callbacks, so the test polls a flag between the
 * steps.
 */
package com.sonyericsson.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sonyericsson.home.HomeApplication;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.layer.stage.StageController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = HomeApplication.class) // registers the node factories
public class StorageTest {

    /**
     * A one-element array holds the root passed to the read callback, so the test body can check
     * it afterwards.
     */
    private final Root[] mRead = new Root[1];
    private boolean mDone;

    /**
     * Polls up to 500 times at 10 ms, about five seconds in all, idling the main looper each round
     * so that callbacks posted to it can run. It fails if the flag is still false, then resets the
     * flag for the next wait.
     */
    private void waitForWorker() throws InterruptedException {
        for (int i = 0; i < 500 && !mDone; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(true, mDone);
        mDone = false;
    }

    @Test
    public void stageModelSurvivesAWriteAndARead() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // The null between the two activities also checks that an empty slot in the list comes
        // back in place.
        ArrayList<Info> model = new ArrayList<Info>(Arrays.<Info>asList(
                new ActivityInfo("com.example.mail", "com.example.mail.Inbox"), null,
                new ActivityInfo("com.example.camera", "com.example.camera.Shoot")));

        StageController.writeToStorageAsync(context, model, new Storage.OnWriteCompletedCallback() {
            @Override
            public void onWriteCompleted(Root writtenRoot) {
                mDone = true;
            }
        });
        waitForWorker();
        Storage.readRoot(context, "stage", new Storage.OnReadCompletedCallback() {
            @Override
            public void onReadCompleted(Root root) {
                mRead[0] = root;
                mDone = true;
            }
        });
        waitForWorker();

        assertNotNull(mRead[0]);
        // The root that was read must carry version 1.
        assertEquals(1, mRead[0].getInt("version", -1));
        ArrayList<Info> read = NodeManager.fromNode(ArrayList.class,
                mRead[0].getFirstChild(ArrayList.class));
        assertEquals(model, read);
    }
}
