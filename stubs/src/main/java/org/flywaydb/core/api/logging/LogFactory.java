package org.flywaydb.core.api.logging;

import lombok.Setter;

/**
 * Plain stand-in of the host's log factory: info to standard output, errors to standard error,
 * debug only when the command line is given -X.
 */
public class LogFactory {
    @Setter
    private static boolean debug;

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void debug(String message) {
                if (debug) {
                    System.out.println("DEBUG: " + message);
                }
            }

            @Override
            public void info(String message) {
                System.out.println(message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR: " + message);
            }
        };
    }
}
