package org.flywaydb.core;

/**
 * Plain stand-in of the host's telemetry manager. This stand-in sends no telemetry.
 */
public final class FlywayTelemetryManager {
}
