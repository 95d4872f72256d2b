package com.velnenor.home.configuration;

/**
 * Thrown when a configuration (remote JSON or customization) can't be parsed or applied.
 * ConfigExceptionHandler logs and throws it.
 */
public class ConfigException extends Exception {

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfigException(Throwable cause) {
        super(cause);
    }
}
