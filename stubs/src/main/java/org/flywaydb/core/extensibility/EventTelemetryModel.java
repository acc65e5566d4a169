package org.flywaydb.core.extensibility;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.flywaydb.core.FlywayTelemetryManager;

/**
 * Plain stand-in of the host's telemetry span model.
 */
@Getter
@AllArgsConstructor
public class EventTelemetryModel {
    private final String id;
    private final FlywayTelemetryManager telemetryManager;
}
