/*
 * Exposes a boolean configuration flag, with accessors generated by Lombok, through Flyway's
 * configuration extension mechanism under an empty namespace.
 */
package org.flywaydb.licensing.redgate.teams;

import lombok.Data;

import org.flywaydb.core.extensibility.ConfigurationExtension;

@Data
public class UATIdentityProviderConfigurationExtension implements ConfigurationExtension {

    private static final String FLYWAY_USE_UAT_IDENTITY_PROVIDER = "flyway.useUatIdentityProvider";

    private boolean useUatIdentityProvider;

    @Override
    public String getNamespace() {
        return "";
    }

    @Override
    public String getConfigurationParameterFromEnvironmentVariable(final String environmentVariable) {
        // Only this one environment variable maps to the flag's parameter name; any other name
        // yields null.
        return "FLYWAY_UAT_IDENTITY_PROVIDER".equals(environmentVariable) ? FLYWAY_USE_UAT_IDENTITY_PROVIDER : null;
    }
}
