package com.velnenor.home.util;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Access to system properties, which the SDK hides.
 */
public final class SystemUtils {

    private SystemUtils() {
    }

    /**
     * @return the value of a system property, or def if it is unset or can't be read.
     */
    public static String getSystemProperty(String key, String def) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w("SystemUtils", "Could not read system property " + key, e);
            return def;
        }
    }
}
