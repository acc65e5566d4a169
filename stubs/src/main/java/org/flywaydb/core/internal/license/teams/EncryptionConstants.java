package org.flywaydb.core.internal.license.teams;

/**
 * Plain stand-in of the host's encryption parameters for what it keeps on disk and in memory.
 */
public class EncryptionConstants {
    public static final String ENCRYPTION_PARAMS = "flyway-cli-local-store";
}
