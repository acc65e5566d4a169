package org.flywaydb.core.extensibility;

import lombok.CustomLog;

import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.database.base.Database;
import org.flywaydb.core.internal.license.FlywayPermit;
import org.flywaydb.core.internal.license.teams.EncryptedFlywayPermit;
import org.flywaydb.core.internal.license.teams.LicenseProvider;
import org.flywaydb.core.internal.proprietaryStubs.LicensingConfigurationExtensionStub;
import org.flywaydb.core.internal.util.StringUtils;

/**
 * Plain stand-in of the host's licence check. The licence providers are asked from the highest
 * priority down and the first permit wins, else Community. A licence key is never accepted.
 */
@CustomLog
public class LicenseGuard {
    private static FlywayPermit cachedPermit;

    public static FlywayPermit getPermit(Configuration config) {
        return getPermit(config, true);
    }

    public static synchronized FlywayPermit getPermit(Configuration config, boolean useCache) {
        if (!useCache || cachedPermit == null) {
            cachedPermit = fetchPermit(config);
        }
        return cachedPermit;
    }

    public static synchronized void dropCache() {
        cachedPermit = null;
    }

    /**
     * Hands the usage event to every licence provider. A failure does not fail the command.
     */
    public static void submitPur(Configuration config, String eventType, Database database) {
        for (LicenseProvider provider : config.getPluginRegister().getPlugins(LicenseProvider.class)) {
            try {
                provider.submitPur(eventType, database, config);
            } catch (Exception e) {
                LOG.debug("Failed to submit usage event " + eventType + ": " + e.getMessage());
            }
        }
    }

    private static FlywayPermit fetchPermit(Configuration config) {
        LicensingConfigurationExtensionStub licensing = config.getPluginRegister().getPlugin(LicensingConfigurationExtensionStub.class);
        // A licence key with any text is only logged as not valid and is then ignored, unlike
        // Flyway, where a valid licence key grants its paid edition.
        if (licensing != null && StringUtils.hasText(licensing.getLicenseKey())) {
            LOG.error("The licence key is not valid");
        }
        for (LicenseProvider provider : config.getPluginRegister().getPlugins(LicenseProvider.class)) {
            EncryptedFlywayPermit permit = provider.fetchPermit(config);
            if (permit != null) {
                return permit.getFlywayPermit();
            }
        }
        return new FlywayPermit(null, null, null, Tier.COMMUNITY, false, false, false);
    }
}
