/*
 * Exchanges an OAuth2 grant for OpenID Connect tokens at the identity provider's token endpoint,
 * which is worked out from the configuration when the object is built. get sends the token request
 * and parses the reply. An error reply deletes the stored refresh token file and is raised as a
 * ParseException that carries the error object.
 */
package org.flywaydb.licensing.redgate.teams;

import static org.flywaydb.licensing.redgate.teams.AuthConstants.CLIENT_ID;
import static org.flywaydb.licensing.redgate.teams.AuthConstants.SCOPE;
import static org.flywaydb.licensing.redgate.teams.RedgateLicenseValidator.REFRESH_TOKEN_FILE;

import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResourceOwnerPasswordCredentialsGrant;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.flywaydb.core.api.configuration.Configuration;

public class RedgateLicenseAuthenticator {
    private final URI tokenEndpoint;

    RedgateLicenseAuthenticator(Configuration config) throws URISyntaxException {
        // The URL is built by plain concatenation, so the provider URL string must end with a
        // slash to produce ".../connect/token".
        this.tokenEndpoint = new URI(AuthUtils.getIdentityProviderUrlString(config) + "connect/token");
    }

    public OIDCTokenResponse get(AuthorizationGrant codeGrant) throws IOException, ParseException {
        HTTPResponse response = tokenRequest(codeGrant);
        return tokenParse(response);
    }

    private OIDCTokenResponse tokenParse(HTTPResponse unparsedResponse) throws ParseException {
        TokenResponse response = OIDCTokenResponseParser.parse(unparsedResponse);

        if (!response.indicatesSuccess()) {
            // We got an error response
            REFRESH_TOKEN_FILE.delete();
            throw new ParseException(response.toErrorResponse().getErrorObject().toString());
        }

        // The cast assumes the parser returned an OIDC success response, as
        // OIDCTokenResponseParser does for successful replies.
        return (OIDCTokenResponse) response.toSuccessResponse();
    }

    private HTTPResponse tokenRequest(AuthorizationGrant codeGrant) throws IOException {
        TokenRequest tokenRequest;
        // Only password-credential grants send SCOPE; every other grant type sends the request
        // without a scope.
        if (codeGrant instanceof ResourceOwnerPasswordCredentialsGrant) {
            tokenRequest = new TokenRequest(tokenEndpoint, CLIENT_ID, codeGrant, SCOPE);
        } else {
            tokenRequest = new TokenRequest(tokenEndpoint, CLIENT_ID, codeGrant);
        }
        
        HTTPRequest httpRequest = tokenRequest.toHTTPRequest();
        return httpRequest.send();
    }
}
