package org.flywaydb.core.extensibility;

/**
 * Plain stand-in of the host's plug-in type. Plug-ins are listed in
 * META-INF/services/org.flywaydb.core.extensibility.Plugin and loaded with ServiceLoader.
 */
public interface Plugin {
    default int getPriority() {
        return 0;
    }

    /**
     * True for the host's own placeholder of a plug-in that a part replaces.
     */
    default boolean isStub() {
        return false;
    }
}
