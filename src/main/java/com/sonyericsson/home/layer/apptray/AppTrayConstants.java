/*
 * Holds a package-visible string constant for the app tray code.
 */
package com.sonyericsson.home.layer.apptray;

public class AppTrayConstants {

    static final String APPTRAY_STATS = "APPTRAY";
}
