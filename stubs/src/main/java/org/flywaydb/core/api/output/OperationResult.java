package org.flywaydb.core.api.output;

/**
 * Plain stand-in of the host's marker for what a command returns.
 */
public interface OperationResult {
}
