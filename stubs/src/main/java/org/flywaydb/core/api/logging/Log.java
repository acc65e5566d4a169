package org.flywaydb.core.api.logging;

/**
 * Plain stand-in of the host's log.
 */
public interface Log {
    void debug(String message);

    void info(String message);

    void error(String message);
}
