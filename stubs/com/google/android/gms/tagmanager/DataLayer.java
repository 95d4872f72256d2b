// Stand-in for Google Tag Manager (com.google.android.gms.tagmanager), which Maven Central does not serve.
// There is no tag manager server: what is pushed is kept in memory only.
package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

/**
 * The key-value model that events and values are pushed to; a push merges into it.
 */
public class DataLayer {

    private final Map<String, Object> mModel = new HashMap<>();

    DataLayer() {
    }

    /**
     * @param keysAndValues a key, its value, the next key, its value...
     * @return a map of those pairs
     */
    public static Map<String, Object> mapOf(Object... keysAndValues) {
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("odd number of arguments");
        }
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return map;
    }

    public synchronized void push(Map<String, Object> update) {
        mModel.putAll(update);
    }
}
