/*
 * Builds a refresh-token grant from the token cached on disk. The token is decrypted with the
 * shared encryption parameters before use.
 */
package org.flywaydb.licensing.redgate.teams;

import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

import lombok.AccessLevel;
import lombok.CustomLog;
import lombok.NoArgsConstructor;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.internal.license.EncryptionUtils;
import org.flywaydb.core.internal.license.teams.EncryptionConstants;

@CustomLog
@NoArgsConstructor(access = AccessLevel.PRIVATE)
class RefreshTokenGrantProvider {
    static RefreshTokenGrant get() throws FlywayException {
        LOG.debug("Authenticating using cached refresh token...");
        try {
            String refreshTokenString = EncryptionUtils.readRefreshTokenFromDisk(RedgateLicenseValidator.REFRESH_TOKEN_FILE, EncryptionConstants.ENCRYPTION_PARAMS);
            RefreshToken refreshToken = new RefreshToken(refreshTokenString);
            return new RefreshTokenGrant(refreshToken);
        } catch (Exception e) {
            // Any read or decryption failure deletes the cached file. The next call to the grant
            // chooser then falls back to PAT or interactive login instead of failing the same way
            // again.
            RedgateLicenseValidator.REFRESH_TOKEN_FILE.delete();
            throw new FlywayException("Failed to read refresh token from disk. Refresh token has been deleted. Please rerun auth");
        }
    }
}
