/*
 * Names each layer; mLayer holds its lowercase text, such as "apptray" for APPTRAY.
 */
package com.velnenor.home.configuration;

/**
 * Enum for each layer
 */
public enum Layers {
    DESKTOP("desktop"),
    STAGE("stage"),
    APPTRAY("apptray");

    public final String mLayer;

    private Layers(String layer) {
        mLayer = layer;
    }
}
