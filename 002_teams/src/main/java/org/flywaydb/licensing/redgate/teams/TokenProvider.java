package org.flywaydb.licensing.redgate.teams;

import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.license.EncryptionUtils;
import org.flywaydb.core.internal.license.teams.EncryptionConstants;
import org.flywaydb.core.internal.util.Pair;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class TokenProvider {
    /**
     * There are 3 flows to get an access token:
     * 1. If a refresh token exists locally, use it to get a new access token.
     * 2. If no refresh token, then try to get a new refresh token from a PAT configured by the user
     * 3. If no refresh token and no PAT, and it's an interactive flow (i.e. Auth and Trial), launch a browser flow and get refresh token
     */
    public static Pair<AccessToken, RefreshToken> getTokens(Configuration config, boolean useInteractiveFlow) throws Exception {

        // A null grant makes this method return null; callers turn that into a FlywayException.
        AuthorizationGrant grant = RedgateTokenGrantProvider.getCodeGrant(config, useInteractiveFlow);
        AccessToken accessToken;
        RefreshToken refreshToken;

        if (grant != null) {
            RedgateLicenseAuthenticator authenticator = new RedgateLicenseAuthenticator(config);
            OIDCTokenResponse successResponse = authenticator.get(grant);
            accessToken = successResponse.getOIDCTokens().getAccessToken();
            // Encrypt refresh token and save locally
            refreshToken = successResponse.getOIDCTokens().getRefreshToken();
            // Every successful exchange overwrites the cached refresh token, so a token returned
            // by the server replaces the old one. This requires the response to include a refresh
            // token.
            EncryptionUtils.writeRefreshTokenToDisk(refreshToken.getValue(), RedgateLicenseValidator.REFRESH_TOKEN_FILE, EncryptionConstants.ENCRYPTION_PARAMS);
            return Pair.of(accessToken, refreshToken);

        }
        return null;
    }
}
