package com.velnenor.home;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds JobScheduler job ids from a job type and an object id, so that each (type, object) pair
 * has its own id and a job can tell its object from its id. Types: 1 pinned shortcut, 2 pinned
 * widget, 3 periodic report (objects 1 IDD, 3 GA).
 */
public final class JobIdManager {

    private static final int OBJECT_BITS = 24;

    private static final int OBJECT_MASK = (1 << OBJECT_BITS) - 1;

    private static final AtomicInteger sNextObjectId = new AtomicInteger(1);

    private JobIdManager() {
    }

    /**
     * @return the job id of the object of the given type.
     */
    public static int getJobId(int type, int objectId) {
        return (type << OBJECT_BITS) | (objectId & OBJECT_MASK);
    }

    /**
     * @return the object id that the job id was built from.
     */
    public static int getObjectId(int jobId) {
        return jobId & OBJECT_MASK;
    }

    /**
     * @return a job id of the given type that no other call in this process has returned.
     */
    public static int getNewJobId(int type) {
        return getJobId(type, sNextObjectId.getAndIncrement());
    }
}
