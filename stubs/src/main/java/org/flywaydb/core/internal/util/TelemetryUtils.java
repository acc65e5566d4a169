package org.flywaydb.core.internal.util;

import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.api.configuration.Configuration;

/**
 * Plain stand-in of the host's telemetry helpers. This stand-in sends no telemetry, so there is
 * no manager.
 */
public class TelemetryUtils {
    public static FlywayTelemetryManager getTelemetryManager(Configuration config) {
        return null;
    }
}
