package org.flywaydb.core.internal.database.base;

/**
 * Plain stand-in of the host's connected database, as far as usage events read it.
 */
public interface Database {
    DatabaseType getDatabaseType();

    String getDatabaseHosting();

    interface DatabaseType {
        String getName();
    }
}
