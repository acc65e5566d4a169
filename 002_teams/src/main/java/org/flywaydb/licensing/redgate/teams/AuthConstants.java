/*
 * Holds the fixed OAuth client ID and scopes, the production and UAT addresses of the identity
 * provider and the permit endpoint, and two product codes; the private constructor keeps the class
 * from being instantiated.
 */
package org.flywaydb.licensing.redgate.teams;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;

class AuthConstants {

    private AuthConstants() {}

    static final ClientID CLIENT_ID = new ClientID("YOUR_CLIENT_ID");
    /**
     * The trailing slash matters because callers append paths such as connect/authorize directly
     * to it.
     */
    static final String BASE_IDENTITY_PROVIDER_URL = "https://identityprovider.examplesoft.example/";
    static final String UAT_IDENTITY_PROVIDER_URL = "https://identityprovider.uat.examplesoft.example/";
    static final String BASE_PERMITS_ENDPOINT_URL = "https://permits.examplesoft.example/api/v1/permit/jwt";
    static final String UAT_PERMITS_ENDPOINT_URL = "https://permits.uat.examplesoft.example/api/v1/permit/jwt";
    /**
     * offline_access is the OpenID Connect scope that asks for a refresh token alongside the
     * access token.
     */
    static final Scope SCOPE = new Scope("openid", "email", "RedGate.Public.Permits.Web", "offline_access", "RedGate.Public.Usage.Api", "RedGate.Public.Trials.Api", "Flyway.Service.Event.Api");
    static final String FLYWAY_PRODUCT_CODE = "63";
    static final String FLYWAY_DESKTOP_PRODUCT_CODE = "64";
}
