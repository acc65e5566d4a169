/*
 * Stores a license key in a configuration extension that reports itself as not a stub, and calls
 * LicenseGuard.dropCache on each key change.
 */
package org.flywaydb.licensing.key;

import org.flywaydb.core.extensibility.LicenseGuard;
import org.flywaydb.core.internal.proprietaryStubs.LicensingConfigurationExtensionStub;

public class LicensingConfigurationExtension extends LicensingConfigurationExtensionStub {

    private String licenseKey;

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
        // Runs after the field is assigned, so anything rebuilt after the drop sees the new key.
        LicenseGuard.dropCache();
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public boolean isStub() {
        return false;
    }
}
