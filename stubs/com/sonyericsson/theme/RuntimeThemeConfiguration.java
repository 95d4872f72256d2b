// Stand-in for the platform's runtime theme library (com.sonyericsson.theme), which no registry
// serves. The platform's theme service is not on this machine: the active skin package is kept in
// memory, and until one is set it is the platform's own ("android"), which is what shows when no
// skin is applied.
package com.sonyericsson.theme;

import android.os.RemoteException;

/**
 * The device's theme configuration: which skin package is active.
 */
public class RuntimeThemeConfiguration {

    private static RuntimeThemeConfiguration sDefault;
    private String mActiveSkinPackage = "android";

    private RuntimeThemeConfiguration() {
    }

    /** @return the device's configuration */
    public static synchronized RuntimeThemeConfiguration getDefault() {
        if (sDefault == null) {
            sDefault = new RuntimeThemeConfiguration();
        }
        return sDefault;
    }

    public synchronized String getActiveSkinPackage() throws RemoteException {
        return mActiveSkinPackage;
    }

    public synchronized void setActiveSkinPackage(String skinPackage) throws RemoteException {
        mActiveSkinPackage = skinPackage;
    }
}
