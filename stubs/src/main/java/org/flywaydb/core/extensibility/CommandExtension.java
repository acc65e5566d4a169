package org.flywaydb.core.extensibility;

import java.util.List;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.output.OperationResult;

/**
 * Plain stand-in of the host's extension point for a command of its own.
 */
public interface CommandExtension extends Plugin {
    boolean handlesCommand(String command);

    boolean handlesParameter(String parameter);

    OperationResult handle(String command, Configuration config, List<String> flags) throws FlywayException;

    String getDescription();

    List<ConfigurationParameter> getFlags();

    String getExample();
}
