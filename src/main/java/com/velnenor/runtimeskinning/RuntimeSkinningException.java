package com.velnenor.runtimeskinning;

/**
 * Thrown when runtime skinning can't give skinned resources.
 */
public class RuntimeSkinningException extends Exception {

    public RuntimeSkinningException(String message) {
        super(message);
    }
}
