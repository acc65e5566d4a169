package org.flywaydb.core.internal.proprietaryStubs;

import org.flywaydb.core.extensibility.ConfigurationExtension;

/**
 * Plain stand-in of the host's placeholder for the personal access token settings (flyway.email,
 * flyway.token, FLYWAY_EMAIL, FLYWAY_TOKEN), which a part replaces.
 */
public class PATTokenConfigurationExtensionStub implements ConfigurationExtension {
    public void setEmail(String email) {
    }

    public void setToken(String token) {
    }

    @Override
    public String getNamespace() {
        return "";
    }

    @Override
    public String getConfigurationParameterFromEnvironmentVariable(String environmentVariable) {
        return switch (environmentVariable) {
            case "FLYWAY_EMAIL" -> "flyway.email";
            case "FLYWAY_TOKEN" -> "flyway.token";
            default -> null;
        };
    }

    @Override
    public boolean isStub() {
        return true;
    }
}
