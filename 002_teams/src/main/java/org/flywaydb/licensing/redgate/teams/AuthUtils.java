/*
 * Picks the production or UAT address for the identity provider and the permit endpoint, depending
 * on a configuration plugin.
 */
package org.flywaydb.licensing.redgate.teams;

import org.flywaydb.core.api.configuration.Configuration;

class AuthUtils {
    static String getIdentityProviderUrlString(final Configuration config) {
        if (useUat(config)) {
            return AuthConstants.UAT_IDENTITY_PROVIDER_URL;
        } else {
            return AuthConstants.BASE_IDENTITY_PROVIDER_URL;

        }
    }

    static String getPermitsEndpointUrlString(final Configuration config) {
        if (useUat(config)) {
            return AuthConstants.UAT_PERMITS_ENDPOINT_URL;
        } else {
            return AuthConstants.BASE_PERMITS_ENDPOINT_URL;

        }
    }

    /**
     * False when the plugin is not registered, so production is the default; UAT is used only when
     * the plugin is present and enabled.
     */
    private static boolean useUat(final Configuration config) {
        final UATIdentityProviderConfigurationExtension configExtension = config.getPluginRegister().getPlugin(UATIdentityProviderConfigurationExtension.class);
        return configExtension != null && configExtension.isUseUatIdentityProvider();
    }
}
