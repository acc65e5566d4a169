package org.flywaydb.core.internal.license;

import org.flywaydb.core.api.FlywayException;

/**
 * Plain stand-in of the host's failed permit check.
 */
public class FlywayJWTValidationException extends FlywayException {
    public FlywayJWTValidationException(String message) {
        super(message);
    }

    public FlywayJWTValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
