package com.velnenor.home.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A simple thread factory which prepends a thread name.
 */
public final class NamingThreadFactory implements ThreadFactory {

    private final String mName;
    /**
     * The default factory supplies the thread group, priority and non-daemon setting.
     */
    private final ThreadFactory mDefaultFactory = Executors.defaultThreadFactory();

    /**
     * Constructor
     * @param name the name to give to the thread
     */
    public NamingThreadFactory(String name) {
        mName = name;
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ThreadFactory#newThread(java.lang.Runnable)
     */
    @Override
    public Thread newThread(Runnable r) {
        Thread thread = mDefaultFactory.newThread(r);
        String defaultName = thread.getName();
        // For name "loader" and default "pool-1-thread-1" this gives "loader [pool-1-thread-1]".
        thread.setName(mName + " [" + defaultName + "]");
        return thread;
    }
}
