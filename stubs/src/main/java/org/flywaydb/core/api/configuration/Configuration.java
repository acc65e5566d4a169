package org.flywaydb.core.api.configuration;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.flywaydb.core.internal.plugin.PluginRegister;

/**
 * Plain stand-in of the host's configuration: the registered plug-ins and the project id.
 */
@Getter
@AllArgsConstructor
public class Configuration {
    private final PluginRegister pluginRegister;
    private final ModernConfig modernConfig;

    @Getter
    @AllArgsConstructor
    public static class ModernConfig {
        private final String id;
    }
}
