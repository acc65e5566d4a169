package org.flywaydb.core.internal.proprietaryStubs;

/**
 * Plain stand-in of the host's placeholder for the auth command.
 */
public class AuthCommandExtensionStub {
    public static final String COMMAND = "auth";
}
