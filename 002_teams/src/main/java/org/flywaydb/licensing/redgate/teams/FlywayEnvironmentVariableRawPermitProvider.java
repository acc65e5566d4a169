/*
 * Performs the same permit lookup as the file-based provider, but the JWT text comes straight from
 * an environment variable. An unset variable returns null silently. An expired, not-yet-valid or
 * invalid permit returns null and logs one error per JVM run, tracked by this class's own flag. A
 * valid permit is returned wrapped with the shared encryption parameters.
 */
package org.flywaydb.licensing.redgate.teams;

import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.internal.license.FlywayPermit;
import org.flywaydb.core.internal.license.teams.EncryptedFlywayPermit;
import org.flywaydb.core.internal.license.teams.EncryptionConstants;
import org.flywaydb.core.internal.license.teams.LicenseProvider;

public class FlywayEnvironmentVariableRawPermitProvider implements LicenseProvider {
    private static final Log LOG = LogFactory.getLog(FlywayEnvironmentVariableRawPermitProvider.class);
    private static boolean HAVE_WARNED_ABOUT_INVALID = false;

    @Override
    public EncryptedFlywayPermit fetchPermit(final Configuration configuration) {
        final String jwtPermit = System.getenv("REDGATE_LICENSING_PERMIT");

        if (jwtPermit == null) {
            return null;
        }

        FlywayPermit flywayPermit = null;

        try {
            if (RedgateLicenseValidator.permitHasNotExpired(jwtPermit) && RedgateLicenseValidator.permitNotIssuedBeforeNbf(jwtPermit)) {
                flywayPermit = RedgateLicenseValidator.validateAndGetPermitFromJWTString(jwtPermit, false);
            } else {
                if (!HAVE_WARNED_ABOUT_INVALID) {
                    LOG.error("Permit in REDGATE_LICENSING_PERMIT has expired");
                    HAVE_WARNED_ABOUT_INVALID = true;
                }
            }
        } catch (Exception ignored) {
            if (!HAVE_WARNED_ABOUT_INVALID) {
                LOG.error("Invalid permit in REDGATE_LICENSING_PERMIT");
                HAVE_WARNED_ABOUT_INVALID = true;
            }
        }

        return flywayPermit != null ? new EncryptedFlywayPermit(flywayPermit, EncryptionConstants.ENCRYPTION_PARAMS) : null;
    }

    @Override
    public int getPriority() {
        // Reports 4, one below the path-based provider.
        return 4;
    }
}
