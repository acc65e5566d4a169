/*
 * Stores an email and a personal access token as a real (non-stub) configuration extension; each
 * setter saves its value and then calls LicenseGuard.dropCache.
 */
package org.flywaydb.licensing.redgate.teams;

import org.flywaydb.core.extensibility.LicenseGuard;
import org.flywaydb.core.internal.proprietaryStubs.PATTokenConfigurationExtensionStub;

public class PATTokenConfigurationExtension extends PATTokenConfigurationExtensionStub {

    private String email;
    private String token;

    @Override
    public void setEmail(String email) {
        this.email = email;
        LicenseGuard.dropCache();
    }

    @Override
    public void setToken(String token) {
        this.token = token;
        LicenseGuard.dropCache();
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }

    @Override
    public boolean isStub() {
        return false;
    }

    @Override
    public int getPriority() {
        return 0;
    }
}
