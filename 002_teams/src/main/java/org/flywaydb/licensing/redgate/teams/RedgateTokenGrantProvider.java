/*
 * Picks the OAuth grant used to obtain tokens, in a fixed order: a cached refresh token first,
 * then the configured email and PAT token used as password credentials, then the interactive
 * grant. It returns null when none applies.
 */
package org.flywaydb.licensing.redgate.teams;

import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.ResourceOwnerPasswordCredentialsGrant;
import com.nimbusds.oauth2.sdk.auth.Secret;

import lombok.AccessLevel;
import lombok.CustomLog;
import lombok.NoArgsConstructor;

import org.flywaydb.core.api.configuration.Configuration;

@CustomLog
@NoArgsConstructor(access = AccessLevel.PRIVATE)
class RedgateTokenGrantProvider {
    static AuthorizationGrant getCodeGrant(Configuration config, boolean useInteractiveFlow) throws Exception {
        if (RedgateLicenseValidator.REFRESH_TOKEN_FILE.exists()) {
            return RefreshTokenGrantProvider.get();
        } else {
            PATTokenConfigurationExtension configurationExtension = config.getPluginRegister().getPlugin(PATTokenConfigurationExtension.class);
            String email = configurationExtension.getEmail();
            String token = configurationExtension.getToken();
            // Both email and token must be set; if only one is set, the code falls through to the
            // interactive check.
            if (email != null && token != null) {
                Secret password = new Secret(token);
                return new ResourceOwnerPasswordCredentialsGrant(email, password);
            } else if (useInteractiveFlow) {
                return new AccessTokenGrantProvider(config).get();
            }
        }
        return null;
    }
}
