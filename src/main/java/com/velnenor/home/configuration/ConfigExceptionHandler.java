package com.velnenor.home.configuration;

import android.util.Log;

/**
 * Provides some additional logging and constructors
 */
public final class ConfigExceptionHandler {
    
    /**
     * Creates an exception description containing a given title followed by the parameter list,
     * all separated by a comma. Each entry in the list is converted to string by using the 
     * toString() method.
     * 
     * @param title
     * @param values
     * @return The generated exception description
     */
    private static String buildExceptionDescription(String title, Object...values) {
        // Every value, including the last, is followed by a comma, and null prints as "null".
        // Example: title "json_config" with values 3 and "a" gives "json_config,3,a,"; with no
        // values it gives "json_config,".
        StringBuilder builder = new StringBuilder();
        builder.append(title);
        builder.append(",");
        for (Object obj : values) {
            builder.append(obj);
            builder.append(",");
        }
        return builder.toString();
    }
    /**
     * Generates a nice description, logs it and throws ConfigException with an additional info
     * which is used in to generate the exception description (see
     * {@link #buildExceptionDescription(String, Object...)}). The description is also written
     * to a given tag before the exception is thrown.
     * 
     * @param e The Throwable what caused this exception
     * @param tag Tag which to log it to
     * @param additional Additional info to be added to the description of the thrown exception
     * @throws ConfigException
     */
    public static void logAndThrowException(Throwable e, String tag,
            Object... additional) throws ConfigException {
        
        // The thrown message holds only the built description; the cause keeps the original stack
        // trace.
        String message = buildExceptionDescription("json_config", additional);
        Log.w(tag, message, e);
        throw new ConfigException(message, e);
    }
    
    /**
     * Generates a nice description, logs it and throws ConfigException with an additional info
     * which is used in to generate the exception description (see
     * {@link #buildExceptionDescription(String, Object...)}). The description is also written
     * to a given tag before the exception is thrown.
     * 
     * @param reason The reason for the exception
     * @param tag Tag which to log it to
     * @param additional Additional info to be added to the description of the thrown exception
     * @throws ConfigException
     */
    public static void logAndThrowException(String reason, String tag,
            Object... additional) throws ConfigException {
        
        String message = buildExceptionDescription("json_config", additional);
        // Unlike the other overload, the reason prefixes the thrown message but not the logged
        // text. The new exception is logged so its trace shows this call site.
        ConfigException exception = new ConfigException(reason  + " : " + message);
        Log.w(tag, message, exception);
        throw exception;
    }
    
    /**
     * Generates a nice description and logs an exception along with an additional info
     * which is used in the exception description see 
     * {@link #buildExceptionDescription(String, Object...)}).
     * 
     * @param e The Throwable what caused this exception
     * @param tag Tag which to log it to
     * @param additional Additional info to be added to the description of the thrown exception
     */
    public static void logException(Throwable e, String tag, Object... additional) {
        String message = buildExceptionDescription("json_config", additional);
        // Only logs; the caller keeps running.
        Log.w(tag, message, e);
    }
}
