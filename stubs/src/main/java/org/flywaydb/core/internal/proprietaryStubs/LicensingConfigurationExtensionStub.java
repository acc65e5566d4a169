package org.flywaydb.core.internal.proprietaryStubs;

import org.flywaydb.core.extensibility.ConfigurationExtension;

/**
 * Plain stand-in of the host's placeholder for the licence key setting (flyway.licenseKey,
 * FLYWAY_LICENSE_KEY), which a part replaces.
 */
public class LicensingConfigurationExtensionStub implements ConfigurationExtension {
    public String getLicenseKey() {
        return null;
    }

    @Override
    public String getNamespace() {
        return "";
    }

    @Override
    public String getConfigurationParameterFromEnvironmentVariable(String environmentVariable) {
        return "FLYWAY_LICENSE_KEY".equals(environmentVariable) ? "flyway.licenseKey" : null;
    }

    @Override
    public boolean isStub() {
        return true;
    }
}
