/*
 * Supplies a licence permit from a personal access token. When the PAT configuration extension
 * holds both a token and an email, it runs non-interactive online licensing and validates the
 * returned JWT. It then wraps the permit with the shared encryption parameters. A failure in
 * either step is logged at debug level and the method returns null instead of throwing.
 */
package org.flywaydb.licensing.redgate.teams;

import static org.flywaydb.core.internal.license.teams.EncryptionConstants.ENCRYPTION_PARAMS;
import static org.flywaydb.licensing.redgate.teams.FlywayOnlineAndOfflineLicensingExecutor.doOnlineLicensing;

import lombok.CustomLog;

import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.license.FlywayPermit;
import org.flywaydb.core.internal.license.teams.EncryptedFlywayPermit;
import org.flywaydb.core.internal.license.teams.LicenseProvider;

@CustomLog
public class FlywayPATTokenPermitProvider implements LicenseProvider {

    @Override
    public EncryptedFlywayPermit fetchPermit(Configuration configuration) {
        final PATTokenConfigurationExtension configurationExtension = configuration.getPluginRegister()
                                                                                   .getPlugin(PATTokenConfigurationExtension.class);

        // Both token and email must be set; if either is null, nothing is fetched.
        if (configurationExtension.getToken() == null || configurationExtension.getEmail() == null) {
            // no PAT token set so this method doesn't do anything
            return null;
        }
        
        final String jwtPermit;
        try {
            // Passing false selects the non-interactive flow, so this path never prompts the user.
            jwtPermit = doOnlineLicensing(configuration, false);
        } catch (Exception e) {
            LOG.debug("Failed to fetch permit from PAT token licensing: " + e.getMessage());
            return null;
        }

        final FlywayPermit flywayPermit;
        try {
            flywayPermit = RedgateLicenseValidator.validateAndGetPermitFromJWTString(jwtPermit, true);
        } catch (Exception e) {
            LOG.debug("Failed to validate JWT permit: " + e.getMessage());
            return null;
        }

        return new EncryptedFlywayPermit(flywayPermit, ENCRYPTION_PARAMS);
    }

    @Override
    public int getPriority() {
        // Fixed priority 2, set against the value 3 returned by FlywayRedgateLicenseProvider.
        return 2;
    }
}
