/*
 * Reports objects that are still reachable after forced garbage collection, by checking the weak
 * references in mTrackedObjects and logging through Logx. LiveObjectsCounter.run forces a
 * collection, optionally waits, and counts the live referents. If none remain it logs that and
 * stops. Otherwise it raises a usage warning, optionally writes a heap dump to external storage,
 * and then polls about once a second for up to 60 seconds, listing leaked objects and recounting,
 * so the thread that runs it is blocked for up to a minute. The print and count methods
 * synchronize on the detector instance, so reads of the list happen under one lock.
 */
package com.velnenor.flix.util;

import android.os.Debug;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.debug.Logx;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

public final class MemoryLeakDetector {

    /**
     * The Runnable that performs a single leak check.
     */
    public final class LiveObjectsCounter implements Runnable {
        @Override
        public final void run() {
            Runtime.getRuntime().gc();
            // The extra wait gives collected objects time to have their weak references cleared
            // before counting; an interrupt just cuts the wait short.
            if (mMemoryLeakSlackTime > 0) {
                try {
                    Thread.sleep(mMemoryLeakSlackTime);
                } catch (InterruptedException e) {
                }
            }

            int totalLeakedObjects = countLiveObjects();
            String prefix = "Memory leak detector '" + mTitle + "': ";
            // Before and after counts are logged only in verbose mode or when something is still
            // alive.
            if (mVerbose || totalLeakedObjects > 0) {
                if (Logx.isLogAllowed(Log.DEBUG)) {
                    Logx.log(Log.DEBUG, Logx.formatMessage("", false), null);
                }
                Logx.Short.d(prefix + "Live objects before destroy: " + mNbrLiveObjectsBefore);
                Logx.Short.d(prefix + "Live objects after destroy: " + totalLeakedObjects);
            }
            if (totalLeakedObjects > 0) {
                FlixUsageWarnings.PerformanceWarnings.potentialMemoryLeak();
                Logx.Short.w(prefix + "Potential memory leak detected.");
                // A failure to write the dump is rethrown as a RuntimeException, which ends run
                // before the polling loop starts.
                if (mAutoCreateHeapDump) {
                    String heapDumpFile = Environment.getExternalStorageDirectory().getPath()
                            + File.separator + "flixmemdump.hprof";
                    try {
                        Debug.dumpHprofData(heapDumpFile);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    Logx.Short.w(prefix + "Created a heap dump at " + heapDumpFile + "\n");
                } else {
                    Logx.Short.w(prefix + "Waiting 60 seconds, allowing user to create a heap dump\n");
                }

                // Polls up to 60 times, about one second apart, so a heap dump can be taken while
                // the leaked objects are still alive.
                long interval = 1000; // ms
                long next = SystemClock.elapsedRealtime() + interval;
                for (int i = 1; i <= 60; i++) {
                    try {
                        // Sleeps only for the part of the interval still remaining and skips the
                        // sleep when the deadline has passed, which keeps the steps close to one
                        // second.
                        long intervalWithoutDrift = next - SystemClock.elapsedRealtime();
                        if (intervalWithoutDrift > 0 && intervalWithoutDrift <= interval) {
                            Thread.sleep(intervalWithoutDrift);
                        }
                    } catch (InterruptedException e) {
                    }
                    next = SystemClock.elapsedRealtime() + interval;

                    // This checks the count from the previous pass. If the recount in pass 3
                    // reaches zero, pass 4 breaks and reports 4.
                    if (totalLeakedObjects == 0) {
                        FlixUsageWarnings.PerformanceWarnings.potentialMemoryLeakEnded(i);
                        break;
                    }
                    printLeakedObjects(prefix, mMaxNbrLeaksToShow);
                    totalLeakedObjects = countLiveObjects();
                    if (i == 1) {
                        Logx.Short.w(prefix
                                + "Total leaked objects after 1 second: "
                                + totalLeakedObjects);
                    } else {
                        Logx.Short.w(prefix
                                + "Total leaked objects after " + i + " seconds: "
                                + totalLeakedObjects);
                    }
                }
                // After polling ends, the full list is printed without a cap.
                printLeakedObjects(prefix);
                Logx.Short.d(prefix + "Finished, allowing process to stop");
            } else {
                Logx.Short.d(prefix + "No memory leaks detected");
            }
        }
    }

    /**
     * Live count recorded before destruction; it is used only in the log lines.
     */
    public int mNbrLiveObjectsBefore;
    /**
     * Weak references to the objects expected to be collected; a non-null referent counts as
     * leaked.
     */
    public List<WeakReference<?>> mTrackedObjects;
    private boolean mAutoCreateHeapDump;
    private int mMaxNbrLeaksToShow;
    private long mMemoryLeakSlackTime;
    private boolean mVerbose;
    private String mTitle;

    /**
     * Numbers every live object, including any whose toString returned null, although those are
     * not printed.
     */
    protected final void printLeakedObjects(String prefix) {
        Logx.Short.w();
        Logx.Short.w(prefix + "Leaked objects:");

        synchronized (this) {
            // Number only the objects that are still alive
            int nbr = 0;
            for (int i = 0; i < mTrackedObjects.size(); i++) {
                WeakReference<?> weakRef = mTrackedObjects.get(i);
                Object obj = weakRef.get();
                if (obj != null) {
                    String strRef = obj.toString();
                    if (strRef != null) {
                        Logx.Short.w(prefix + nbr + ": " + obj);
                    }
                    nbr++;
                }
            }
        }
    }

    /**
     * Capped variant: the number advances only for printed objects, and printing stops once max is
     * reached; a max of zero or below means no cap.
     */
    protected final void printLeakedObjects(String prefix, int max) {
        Logx.Short.w();
        Logx.Short.w(prefix + "Leaked objects:");

        synchronized (this) {
            // Number only the objects that are still alive
            int nbr = 0;
            for (int i = 0; i < mTrackedObjects.size(); i++) {
                WeakReference<?> weakRef = mTrackedObjects.get(i);
                Object obj = weakRef.get();
                if (obj != null) {
                    String strRef = obj.toString();
                    if (strRef != null) {
                        Logx.Short.w(prefix + nbr + ": " + strRef);
                        nbr++;
                    }
                    // With max 5, after the fifth printed object it logs "..." and returns.
                    if (max > 0 && nbr == max) {
                        Logx.Short.w(prefix + "...");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Forces a collection first, then counts referents that are still reachable.
     */
    final int countLiveObjects() {
        Runtime.getRuntime().gc();
        // Count how many objects are still "alive"
        synchronized (this) {
            int totalLeakedObjects = 0;
            for (int i = 0; i < mTrackedObjects.size(); i++) {
                WeakReference<?> weakRef = mTrackedObjects.get(i);
                Object obj = weakRef.get();
                if (obj != null) {
                    totalLeakedObjects++;
                }
            }
            return totalLeakedObjects;
        }
    }
}
