/*
 * Checks that UdlPackageListener appends package events to udl_events.log only while
 * UdlUploadService logging is on. It also checks that starting the upload service deletes that
 * log. The writes and the deletion are awaited by polling, not assumed to happen at once.
 */
package com.velnenor.udl;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.velnenor.home.HomeApplicationTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UdlPackageListenerTest {

    /**
     * Gives "" for a missing or unreadable file, so the polls below can start before the log
     * exists.
     */
    private static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    public void packageEventsAreLoggedWhileOnAndClearedByTheUpload() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File log = new File(context.getFilesDir(), "udl_events.log");
        UdlPackageListener listener = new UdlPackageListener(context);

        // With logging off, this removal must leave no trace in the log.
        UdlUploadService.initLogging(false, context);
        listener.onPackageRemoved("com.example.ignored", Process.myUserHandle());
        UdlUploadService.initLogging(true, context);
        listener.onPackageAdded("com.example.added", Process.myUserHandle());
        // Waits for the entry to appear instead of reading once, since the write is not awaited by
        // the call.
        HomeApplicationTest.idleUntil(() -> read(log).contains(" added com.example.added"));
        assertFalse(read(log).contains("ignored"));

        Robolectric.buildService(UdlUploadService.class, new Intent()).create().startCommand(0, 1);
        // Waits until the started service has removed the log file.
        HomeApplicationTest.idleUntil(() -> !log.exists());
    }
}
