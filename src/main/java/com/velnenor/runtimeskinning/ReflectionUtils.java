package com.velnenor.runtimeskinning;

import java.lang.reflect.Constructor;

/**
 * Reflection helpers that record failures in an {@link ExceptionHandler} instead of throwing.
 */
final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * @return the no-argument constructor of the class, made accessible, or null when it can't be
     *         had; the failure is then recorded in the handler.
     */
    static <T> Constructor<T> getConstructor(Class<T> clazz, ExceptionHandler exceptionHandler) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor;
        } catch (NoSuchMethodException | RuntimeException e) {
            exceptionHandler.uncaughtException(Thread.currentThread(), e);
            return null;
        }
    }
}
