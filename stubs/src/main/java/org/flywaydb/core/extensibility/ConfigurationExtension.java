package org.flywaydb.core.extensibility;

/**
 * Plain stand-in of the host's extension point for settings. The command line binds -name=value
 * (or -namespace.name=value) and the mapped environment variables onto its setters.
 */
public interface ConfigurationExtension extends Plugin {
    String getNamespace();

    /**
     * The setting ("flyway.name") that an environment variable sets, or null.
     */
    String getConfigurationParameterFromEnvironmentVariable(String environmentVariable);
}
