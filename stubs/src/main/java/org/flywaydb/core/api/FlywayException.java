/*
 * Unlike Flyway's, this carries no error code.
 */
package org.flywaydb.core.api;

/**
 * Plain stand-in of the host's unchecked exception.
 */
public class FlywayException extends RuntimeException {
    public FlywayException(String message) {
        super(message);
    }

    public FlywayException(String message, Throwable cause) {
        super(message, cause);
    }

    public FlywayException(Throwable cause) {
        super(cause);
    }
}
