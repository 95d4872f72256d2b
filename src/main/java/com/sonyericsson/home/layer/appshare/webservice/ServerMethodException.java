/*
 * Wraps a web service failure, keeping the cause and an optional message that getMessage joins
 * with the cause's class name and message.
 */
package com.sonyericsson.home.layer.appshare.webservice;

/**
 * Thrown if something failed in the web service communication.
 */
public class ServerMethodException extends Exception {

    private static final long serialVersionUID = -4690529470533302591L;

    private final Exception mInnerException;

    private final String mMsg;

    /**
     * Leaves the message part empty.
     */
    public ServerMethodException(Exception innerException) {
        mInnerException = innerException;
        mMsg = "";
    }

    public ServerMethodException(String msg, Exception innerException) {
        mMsg = msg;
        mInnerException = innerException;
    }

    Exception getInnerException() {
        return mInnerException;
    }

    @Override
    public String getMessage() {
        // Needs a non-null inner exception, since its class and message are read.
        return "ServerMethodException - msg: " + mMsg + " - inner exception: "
                + mInnerException.getClass().getName() + ", msg=" + mInnerException.getMessage();
    }
}
