package org.flywaydb.core.internal.util;

/**
 * Plain stand-in of the host's string helpers.
 */
public class StringUtils {
    public static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }

    public static String capitalizeFirstLetter(String value) {
        return hasText(value) ? Character.toUpperCase(value.charAt(0)) + value.substring(1) : value;
    }
}
