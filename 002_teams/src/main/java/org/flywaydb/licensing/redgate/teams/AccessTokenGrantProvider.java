/*
 * Runs an OAuth authorization-code login with PKCE through the user's browser and a local loopback
 * web server, and returns the resulting grant. The constructor starts the server and fixes the
 * callback address. get() builds the authorization URL, tries to open it in a browser, then blocks
 * on a shared lock. It waits until the server reports the redirect through responseHappened, which
 * checks the redirect, stores the code grant and wakes the waiter. The server is stopped once the
 * wait ends.
 */
package org.flywaydb.licensing.redgate.teams;

import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.openid.connect.sdk.AuthenticationErrorResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.AuthenticationResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationResponseParser;
import com.nimbusds.openid.connect.sdk.Prompt;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;

class AccessTokenGrantProvider implements WebServerListener {
    private static final Log LOG = LogFactory.getLog(AccessTokenGrantProvider.class);

    /**
     * Static, so every instance waits and notifies on the same monitor; notify wakes one waiting
     * thread, whichever instance that thread belongs to.
     */
    private static final Object LOCK = new Object[0];
    private final WebServer server = new WebServer();
    private final State state = new State();
    /**
     * The verifier is sent hashed as the challenge in the request and in clear inside the grant,
     * so both must use this one instance.
     */
    private final CodeVerifier codeVerifier = new CodeVerifier();
    private final URI endPoint;
    private final URI callback;
    /**
     * Written by responseHappened and read by requestGrant after it is woken; stays null until a
     * successful response has been handled.
     */
    private AuthorizationGrant codeGrant;

    AccessTokenGrantProvider(final Configuration config) throws Exception {
        endPoint = new URI(AuthUtils.getIdentityProviderUrlString(config) + "connect/authorize");
        server.addListener(this);
        server.startServer();
        final int port = server.getPort();
        // A port below 1 is taken to mean the server did not bind, and construction fails before
        // any callback URI exists.
        if (port < 1) {
            throw new FlywayException("Failed to start web server");
        }
        // Redirect target for the provider; the same URI goes into both the request and the grant,
        // because the token exchange needs them to match.
        callback = new URI("http://127.0.0.1:" + port);
    }

    AuthorizationGrant get() throws Exception {
        final AuthorizationGrant grant = requestGrant();
        // The server is stopped after requestGrant returns, including when it returns null.
        server.stopServer();
        return grant;
    }

    @Override
    public void responseHappened(final URI responseURI) throws ParseException {
        final AuthenticationResponse response = AuthenticationResponseParser.parse(responseURI);
        // Rejects any redirect whose state differs from this instance's, so a response to some
        // other request is never turned into a grant.
        if (!response.getState().equals(state)) {
            throw new ParseException("Unexpected authentication response");
        }
        if (response instanceof AuthenticationErrorResponse) {
            throw new ParseException(response.toErrorResponse().getErrorObject().toString());
        }
        final AuthorizationCode code = response.toSuccessResponse().getAuthorizationCode();
        // Stored before notify, so the woken thread reads the new grant.
        codeGrant = new AuthorizationCodeGrant(code, callback, codeVerifier);
        synchronized (LOCK) {
            LOCK.notify();
        }
    }

    private AuthorizationGrant requestGrant() {
        // Requests a code response with an S256 challenge and prompt=login, which asks the
        // provider to show its login page even if a session already exists.
        final AuthenticationRequest request = new AuthenticationRequest.Builder(
            new ResponseType("code"), AuthConstants.SCOPE, AuthConstants.CLIENT_ID, callback)
            .customParameter("ReturnUrl", "/connect/authorize/callback")
            .customParameter("email_verified", "required")
            .codeChallenge(codeVerifier, CodeChallengeMethod.parse("S256")).endpointURI(endPoint)
            .state(state).prompt(Prompt.Type.LOGIN).build();
        final URI requestUri = request.toURI();
        LOG.info(
            "Note: auth is not supported on WSL, nor when using SSH. " +
            "Please run auth on a machine with an accessible browser or authorize using a permit environment variable");
        LOG.info("");
        LOG.info(
            "If a login page is not launched, please log in at this URL: " + requestUri + "\n"
                + "Or press Ctrl+C to exit");
        // Opening the browser is best effort; if it is unsupported or fails, the URL logged above
        // is the only way to continue.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(requestUri);
            } catch (final IOException ignored) {
            }
        }
        // Blocks until notified; an interrupt is swallowed and codeGrant is returned as it stands,
        // which is null if no response has been handled yet.
        synchronized (LOCK) {
            try {
                LOCK.wait();
            } catch (final Exception ignored) {
            }
        }
        return codeGrant;
    }
}
