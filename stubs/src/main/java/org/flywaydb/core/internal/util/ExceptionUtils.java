package org.flywaydb.core.internal.util;

/**
 * Plain stand-in of the host's exception helpers.
 */
public class ExceptionUtils {
    public static Throwable getRootCause(Throwable throwable) {
        Throwable cause = throwable;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause;
    }
}
