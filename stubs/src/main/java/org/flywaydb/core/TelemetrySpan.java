package org.flywaydb.core;

import java.util.function.Function;

import org.flywaydb.core.extensibility.EventTelemetryModel;

/**
 * Plain stand-in of the host's telemetry span: runs the function and returns its result.
 */
public class TelemetrySpan {
    public static <T> T trackSpan(EventTelemetryModel model, Function<EventTelemetryModel, T> function) {
        return function.apply(model);
    }
}
