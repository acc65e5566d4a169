/*
 * License provider that reads a JWT permit from the file named by an environment variable. An
 * unset variable, missing file, expired or not-yet-valid permit, read failure or failed validation
 * all give null. Only a permit that passes the checks is returned, wrapped with the shared
 * encryption parameters. At most one error is logged per JVM run for this class.
 */
package org.flywaydb.licensing.redgate.teams;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.internal.license.FlywayPermit;
import org.flywaydb.core.internal.license.teams.EncryptedFlywayPermit;
import org.flywaydb.core.internal.license.teams.EncryptionConstants;
import org.flywaydb.core.internal.license.teams.LicenseProvider;
import org.flywaydb.core.internal.util.ClassUtils;
import org.flywaydb.core.internal.util.ExceptionUtils;

public class FlywayEnvironmentVariablePermitLocationProvider implements LicenseProvider {
    private static final Log LOG = LogFactory.getLog(FlywayEnvironmentVariablePermitLocationProvider.class);

    /**
     * Static and never reset, so after the first logged problem every later one is silent,
     * whatever its kind and whichever instance meets it.
     */
    private static boolean HAVE_WARNED_ABOUT_INVALID = false;

    @Override
    public EncryptedFlywayPermit fetchPermit(final Configuration configuration) {
        final String path = System.getenv("REDGATE_LICENSING_PERMIT_PATH");

        // An unset variable is not an error and logs nothing.
        if (path == null) {
            return null;
        }

        final File permitFile = new File(path);
        FlywayPermit flywayPermit = null;

        try {
            if (!permitFile.exists()) {
                if (!HAVE_WARNED_ABOUT_INVALID) {
                    LOG.error("The REDGATE_LICENSING_PERMIT_PATH environment variable is set, but the file does not exist: " + path);
                    HAVE_WARNED_ABOUT_INVALID = true;
                }
                return null;
            }

            final String jwtPermit = Files.readString(permitFile.toPath());
            // Both time checks run before full validation; if either fails, the else branch logs
            // the expiry message and flywayPermit stays null.
            if (RedgateLicenseValidator.permitHasNotExpired(jwtPermit) && RedgateLicenseValidator.permitNotIssuedBeforeNbf(jwtPermit)) {
                flywayPermit = RedgateLicenseValidator.validateAndGetPermitFromJWTString(jwtPermit, false);
            } else {
                if (!HAVE_WARNED_ABOUT_INVALID) {
                    LOG.error("Permit in REDGATE_LICENSING_PERMIT_PATH has expired: " + path);
                    HAVE_WARNED_ABOUT_INVALID = true;
                }
            }
        } catch (final IOException e) {
            if (!HAVE_WARNED_ABOUT_INVALID) {
                LOG.error("I/O error reading permit in REDGATE_LICENSING_PERMIT_PATH: " + path);
                LOG.debug("Caused by " + ClassUtils.formatThrowable(ExceptionUtils.getRootCause(e)));
                HAVE_WARNED_ABOUT_INVALID = true;
            }
        } catch (final Exception e) {
            if (!HAVE_WARNED_ABOUT_INVALID) {
                LOG.error("Invalid permit in REDGATE_LICENSING_PERMIT_PATH: " + path);
                LOG.debug("Caused by " + ClassUtils.formatThrowable(ExceptionUtils.getRootCause(e)));
                HAVE_WARNED_ABOUT_INVALID = true;
            }
        }

        // flywayPermit is still null on every failure path above, so those paths return null here.
        return flywayPermit != null ? new EncryptedFlywayPermit(flywayPermit, EncryptionConstants.ENCRYPTION_PARAMS) : null;
    }

    @Override
    public int getPriority() {
        // Reports 5, one above the raw-variable provider's 4.
        return 5;
    }
}
