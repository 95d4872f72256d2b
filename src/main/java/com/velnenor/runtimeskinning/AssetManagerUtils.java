/*
 * Creates a new AssetManager through a reflected constructor, which is cached in a static field
 * after the first successful lookup. Failures are recorded in an ExceptionHandler and rethrown as
 * a RemoteException.
 */
package com.velnenor.runtimeskinning;

import android.content.res.AssetManager;
import android.os.RemoteException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class AssetManagerUtils {

    static Method sAddAssetPath;

    private static Constructor<AssetManager> sAssetManagerConstructor;

    public static AssetManager getAssetManager() throws RemoteException {
        final ExceptionHandler exceptionHandler = new ExceptionHandler();
        try {
            // The lookup is retried on every call until it yields a constructor.
            if (sAssetManagerConstructor == null) {
                sAssetManagerConstructor = ReflectionUtils.getConstructor(AssetManager.class, exceptionHandler);
            }
            if (sAssetManagerConstructor != null) {
                return sAssetManagerConstructor.newInstance();
            }
        } catch ( IllegalAccessException | InstantiationException | InvocationTargetException exception) {
            exceptionHandler.uncaughtException(Thread.currentThread(), exception);
        }
        // This is reached only when no instance was returned. Any recorded cause is rethrown as a
        // RemoteException; if none was recorded, the method returns null.
        ExceptionHandler.reThrow(exceptionHandler.mCause);
        return null;
    }

}
