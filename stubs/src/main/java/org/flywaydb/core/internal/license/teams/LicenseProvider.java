package org.flywaydb.core.internal.license.teams;

import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.extensibility.Plugin;
import org.flywaydb.core.internal.database.base.Database;

/**
 * Plain stand-in of the host's source of a permit; LicenseGuard asks each one in turn.
 */
public interface LicenseProvider extends Plugin {
    /**
     * The permit this provider can give, or null.
     */
    EncryptedFlywayPermit fetchPermit(Configuration configuration);

    default void submitPur(String eventType, Database database, Configuration config) throws Exception {
    }
}
