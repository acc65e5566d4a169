package org.flywaydb.core.internal.license;

/**
 * Plain stand-in of the host's version.
 */
public class VersionPrinter {
    public static String getVersion() {
        return "1.0.0-stand-in";
    }
}
