/*
 * Result of the auth command; Lombok generates the one-argument constructor that sets the success
 * flag.
 */
package org.flywaydb.licensing.redgate.teams;

import lombok.AllArgsConstructor;

import org.flywaydb.core.api.output.OperationResult;

@AllArgsConstructor
public class AuthResult implements OperationResult {
    boolean authorizationSuccessful;
}
