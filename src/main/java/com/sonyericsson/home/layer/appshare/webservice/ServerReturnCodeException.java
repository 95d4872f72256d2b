/*
 * Carries a status code and message taken from a server's JSON reply; ServerMethod's parsing
 * throws it when the statusCode field differs from SUCCESS, and the constants name known codes.
 */
package com.sonyericsson.home.layer.appshare.webservice;

public class ServerReturnCodeException extends Exception {

    private static final long serialVersionUID = -3581934289297550366L;

    /**
     * Named values errorCode may hold: UNKNOWN_SERVER_ERROR is -1, the rest run from 1 to 14.
     */
    public static final int UNKNOWN_SERVER_ERROR = -1;
    public static final int NO_INFO_FOR_REQUESTED_PKG = 1;
    public static final int UNSUPPORTED_RECOMMENDER = 2;
    public static final int INVALID_PARAMS = 3;
    public static final int INVALID_PKG_NAME = 4;
    public static final int INVALID_LOCALE = 5;
    public static final int INVALID_REGION_CODE = 6;
    public static final int INVALID_ANDROID_VERSION = 7;
    public static final int INVALID_PHONE_NAME = 8;
    public static final int INVALID_DENSITY = 9;
    public static final int INVALID_NBR_OF_APPS = 10;
    public static final int INVALID_OFFSET = 11;
    public static final int INVALID_TIMESPAN = 12;
    public static final int INVALID_ICON_VIEW = 13;
    public static final int INVALID_FACEBOOK_ID = 14;

    /**
     * Exposed as public final fields; the constructor does not set the Exception detail message.
     */
    public final int errorCode;
    public final String message;

    /**
     * @param returnCode The return value
     * @param msg An accompanying message that is supplied together with the return value.
     */
    public ServerReturnCodeException(int returnCode, String msg) {
        errorCode = returnCode;
        message = msg;
    }
}
