package com.sonyericsson.util;

/**
 * Interface for objects that provides a method
 * to recylce it's contents if possible. E.g. unbind and remove
 * references so it's not leaked when activity is being recreated.
 */
public interface Recyclable {

    /**
     * Recycle this object.
     */
    void recycle();
}
