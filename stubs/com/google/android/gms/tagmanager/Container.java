// Stand-in for Google Tag Manager (com.google.android.gms.tagmanager), which Maven Central does not serve.
// There is no tag manager server: a container holds no values, so each getter gives its default.
package com.google.android.gms.tagmanager;

/**
 * The configuration values of one tag manager container.
 */
public class Container {

    Container() {
    }

    /** @return the value under the key, or 0 when the container holds none */
    public long getLong(String key) {
        return 0L;
    }

    /** @return the value under the key, or false when the container holds none */
    public boolean getBoolean(String key) {
        return false;
    }
}
