package com.velnenor.home.util;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Helpers for running tasks in the background.
 */
public final class ThreadUtils {

    /**
     * Create single thread executor whose thread times out after 30 seconds of not
     * executing anything.
     *
     * @param name the name given to the executor's thread
     * @return an executor that can be used to run runnables on another thread.
     */
    public static Executor createTimeOutSingleThreadExecutor(String name) {
        // Tasks queue without bound and run one at a time in order. After 30 idle seconds the
        // thread ends, and a later task starts a fresh one.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new NamingThreadFactory(name));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
