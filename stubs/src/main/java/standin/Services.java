package standin;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.AuthorizationSuccessResponse;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.ResourceOwnerPasswordCredentialsGrant;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.pkce.CodeChallenge;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.token.OIDCTokens;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Stand-in of the services that the plug-ins call, on 127.0.0.1:443 for every name in stubs/hosts,
 * with the certificate that stubs/keystore makes. Logs one line per request: host, method, path.
 * <ul>
 * <li>Sign-in (identityprovider.*): a plain stand-in, not an identity provider. /connect/authorize
 * signs the user in at once; /connect/token answers the authorization_code (with PKCE S256),
 * refresh_token and password grants with tokens it issues itself.</li>
 * <li>Permits (permits.*) and trials (trials.*): refuse every request with 403.</li>
 * <li>Product usage (productusage.*): prints the JSON event of a POST with a Bearer token.</li>
 * </ul>
 */
public class Services extends Handler.Abstract {
    private static final String BROWSER_USER = "browser-user";

    private final PrintStream log;
    private final byte[] signingSecret = new byte[32];
    private final Map<String, AuthorizationRequest> issuedCodes = new ConcurrentHashMap<>();
    private final Map<String, String> issuedRefreshTokens = new ConcurrentHashMap<>();

    public Services(PrintStream log) {
        this.log = log;
        new SecureRandom().nextBytes(signingSecret);
    }

    /**
     * Arguments: the key store that stubs/keystore made.
     */
    public static void main(String[] args) throws Exception {
        start(new Services(System.out), args[0]).join();
    }

    public static Server start(Services services, String keyStore) throws Exception {
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(keyStore);
        ssl.setKeyStorePassword("changeit");
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(new HttpConfiguration()));
        connector.setHost("127.0.0.1");
        connector.setPort(443);
        server.addConnector(connector);
        server.setHandler(services);
        server.start();
        return server;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        String host = Request.getServerName(request);
        String path = request.getHttpURI().getPath();
        log.println(host + " " + request.getMethod() + " " + path);
        if (host.startsWith("identityprovider.") && "/connect/authorize".equals(path)) {
            authorize(request, response, callback);
        } else if (host.startsWith("identityprovider.") && "/connect/token".equals(path)) {
            HTTPResponse tokenResponse = token(request).toHTTPResponse();
            response.getHeaders().put(HttpHeader.CONTENT_TYPE, tokenResponse.getHeaderValue("Content-Type"));
            respond(response, callback, tokenResponse.getStatusCode(), tokenResponse.getBody());
        } else if (host.startsWith("productusage.") && "POST".equals(request.getMethod())) {
            String authorization = request.getHeaders().get(HttpHeader.AUTHORIZATION);
            if (authorization == null || !authorization.startsWith("Bearer ")) {
                respond(response, callback, 401, "");
            } else {
                log.println(Content.Source.asString(request, StandardCharsets.UTF_8));
                respond(response, callback, 200, "");
            }
        } else if (host.startsWith("permits.") || host.startsWith("trials.")) {
            respond(response, callback, 403, "");
        } else {
            respond(response, callback, 404, "");
        }
        return true;
    }

    /**
     * Signs the user in at once and redirects with a single-use code and the request's state.
     */
    private void authorize(Request request, Response response, Callback callback) throws Exception {
        AuthorizationRequest authorizationRequest;
        try {
            authorizationRequest = AuthorizationRequest.parse(request.getHttpURI().toURI());
        } catch (ParseException e) {
            respond(response, callback, 400, e.getMessage());
            return;
        }
        AuthorizationCode code = new AuthorizationCode();
        issuedCodes.put(code.getValue(), authorizationRequest);
        // The redirect goes to whatever redirect URI the request names, with no check of the
        // client or of its registered URIs, unlike a real identity provider.
        response.getHeaders().put(HttpHeader.LOCATION, new AuthorizationSuccessResponse(authorizationRequest.getRedirectionURI(), code, null,
            authorizationRequest.getState(), null).toURI().toString());
        respond(response, callback, 302, "");
    }

    private TokenResponse token(Request request) throws Exception {
        TokenRequest tokenRequest;
        try {
            HTTPRequest httpRequest = new HTTPRequest(HTTPRequest.Method.POST, request.getHttpURI().toURI());
            httpRequest.setContentType(request.getHeaders().get(HttpHeader.CONTENT_TYPE));
            httpRequest.setBody(Content.Source.asString(request, StandardCharsets.UTF_8));
            tokenRequest = TokenRequest.parse(httpRequest);
        } catch (ParseException e) {
            return new TokenErrorResponse(OAuth2Error.INVALID_GRANT);
        }
        AuthorizationGrant grant = tokenRequest.getAuthorizationGrant();
        String user = null;
        if (grant instanceof AuthorizationCodeGrant codeGrant) {
            AuthorizationRequest authorizationRequest = issuedCodes.remove(codeGrant.getAuthorizationCode().getValue());
            if (authorizationRequest != null && authorizationRequest.getCodeChallenge() != null && codeGrant.getCodeVerifier() != null
                && CodeChallenge.compute(CodeChallengeMethod.S256, codeGrant.getCodeVerifier()).getValue().equals(authorizationRequest.getCodeChallenge().getValue())) {
                user = BROWSER_USER;
            }
        } else if (grant instanceof RefreshTokenGrant refreshGrant) {
            user = issuedRefreshTokens.remove(refreshGrant.getRefreshToken().getValue());
        } else if (grant instanceof ResourceOwnerPasswordCredentialsGrant passwordGrant
            && !passwordGrant.getUsername().isEmpty() && !passwordGrant.getPassword().getValue().isEmpty()) {
            // Any non-empty username and password pass, and the username becomes the token's
            // subject, with no account or password check as a real identity provider makes.
            user = passwordGrant.getUsername();
        }
        if (user == null) {
            return new TokenErrorResponse(OAuth2Error.INVALID_GRANT);
        }

        Date now = new Date();
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), new JWTClaimsSet.Builder()
            .issuer("https://" + Request.getServerName(request) + "/").subject(user)
            .audience(tokenRequest.getClientID() != null ? tokenRequest.getClientID().getValue() : null)
            .issueTime(now).expirationTime(new Date(now.getTime() + 3600_000)).build());
        jwt.sign(new MACSigner(signingSecret));
        RefreshToken refreshToken = new RefreshToken();
        issuedRefreshTokens.put(refreshToken.getValue(), user);
        return new OIDCTokenResponse(new OIDCTokens(jwt, new BearerAccessToken(jwt.serialize(), 3600, null), refreshToken));
    }

    private static void respond(Response response, Callback callback, int status, String body) {
        response.setStatus(status);
        Content.Sink.write(response, true, body == null ? "" : body, callback);
    }
}
