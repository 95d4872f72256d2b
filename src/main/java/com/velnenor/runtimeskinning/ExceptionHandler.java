/*
 * Captures a throwable through the uncaught-exception interface and later rethrows it as a
 * RemoteException.
 */
package com.velnenor.runtimeskinning;

import android.os.RemoteException;

final class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Holds only the most recent throwable passed in; earlier ones are overwritten.
     */
    Throwable mCause;

    @Override
    public final void uncaughtException(final Thread thread, final Throwable ex) {
        mCause = ex;
    }

    /**
     * A null argument does nothing. A RemoteException is thrown as it is, and any other throwable
     * becomes the cause of a new RemoteException.
     */
    static void reThrow(final Throwable exception) throws RemoteException {
        if (exception != null) {
            RemoteException newThrowable;
            if (exception instanceof RemoteException) {
                newThrowable = (RemoteException) exception;
            } else {
                newThrowable = new RemoteException();
                newThrowable.initCause(exception);
            }
            throw newThrowable;
        }
    }

}
