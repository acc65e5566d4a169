/*
 * Fetches, verifies and reads signed license permits in JWT form, and requests trials.
 * validateAndGetJWT gets OAuth tokens through TokenProvider and requests a permit from the permits
 * endpoint. It runs the permit through validateJWTString and only then saves it to PERMIT_FILE.
 * The static checks run in a fixed order: the signature is checked against the x5c signing
 * certificate, that certificate is checked against the embedded CA certificate, then exp, then
 * nbf/iat, then the aud and iss claims. getPermitFromPayload turns the permit's license list into
 * one FlywayPermit. The files in the app-data folder are shared with the grant providers.
 */
package org.flywaydb.licensing.redgate.teams;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.openid.connect.sdk.UserInfoRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.CustomLog;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.extensibility.Tier;
import org.flywaydb.core.internal.license.EncryptionUtils;
import org.flywaydb.core.internal.license.FlywayJWTValidationException;
import org.flywaydb.core.internal.license.FlywayPermit;
import org.flywaydb.core.internal.license.VersionPrinter;
import org.flywaydb.core.internal.util.FileUtils;
import org.flywaydb.core.internal.util.JsonUtils;
import org.flywaydb.core.internal.util.Pair;
import org.flywaydb.core.internal.util.StringUtils;

@CustomLog
public class RedgateLicenseValidator {

    /**
     * Root for the cached permit and refresh token. The refresh-token grant provider tests whether
     * REFRESH_TOKEN_FILE exists to decide which grant to use.
     */
    public static final File FLYWAY_APP_DATA_FOLDER = FileUtils.getAppDataFlywayCLILocation();
    public static final File PERMIT_FILE = new File(FLYWAY_APP_DATA_FOLDER, "permit");
    public static final File REFRESH_TOKEN_FILE = new File(FLYWAY_APP_DATA_FOLDER, "refresh_token");

    /**
     * Makes sure the folder exists, obtains tokens, records a hashed user id, fetches the permit
     * and validates it. The permit is written to disk only after validation passes, so a rejected
     * permit never replaces the cached one. It returns the raw JWT string.
     */
    public String validateAndGetJWT(Configuration config, boolean useInteractiveFlow) throws Exception {
        // The exists check comes first, so mkdirs runs only when the folder is missing. A false
        // result from mkdirs then means the folder could not be created.
        if (!FLYWAY_APP_DATA_FOLDER.exists() && !FLYWAY_APP_DATA_FOLDER.mkdirs()) {
            throw new FlywayException("Failed to create a directory to save Flyway permit. Check AppData directory permissions.");
        }

        // Retrieve an Access Token and provide the consent screen or try and get access token from refresh token
        Pair<AccessToken, RefreshToken> tokens = getTokens(config, useInteractiveFlow);
        // getTokens returns null when no grant could be built, for example when there is no
        // refresh token, no PAT and the flow is not interactive.
        if (tokens == null) {
            throw new FlywayException("Failed to retrieve access token and refresh token");
        }
        // The cast requires the token response to carry a bearer token; any other AccessToken type
        // would throw ClassCastException here.
        final BearerAccessToken bearerAccessToken = (BearerAccessToken) tokens.getLeft();

        // Hashes the access token's "sub" claim with "fur". The helper returns null instead of
        // throwing if the token cannot be parsed.
        String hashedId = RedgateLicenseValidator.getHashedRGIDFromAccessToken(bearerAccessToken, "fur");
        FileUtils.writeUserIdToFile(hashedId);

        URI infoEndpoint = new URI(AuthUtils.getPermitsEndpointUrlString(config));
        // The permit is fetched as a UserInfo-style GET that carries the bearer token. The two
        // product headers identify the caller and its version to the endpoint.
        HTTPRequest httpRequest = new UserInfoRequest(infoEndpoint, bearerAccessToken).toHTTPRequest();
        httpRequest.setHeader("ProductCode", AuthConstants.FLYWAY_PRODUCT_CODE);
        httpRequest.setHeader("ProductVersion", VersionPrinter.getVersion());

        // Use HTTP GET to retrieve user info
        HTTPResponse infoHttpResponse = httpRequest.send();

        // Save JWT permit content to local file (called "permit")
        String content = infoHttpResponse.getContent();
        if (content == null) {
            throw new FlywayJWTValidationException("Failed to retrieve JWT permit from Http Response");
        }

        // Throws FlywayJWTValidationException on any failed check. Execution therefore never
        // reaches the file write with an unverified permit.
        RedgateLicenseValidator.validateJWTString(content);
        FileUtils.writeToFile(PERMIT_FILE, content);
        return content;
    }

    /**
     * Posts a trial request for the given tier using the same token flow, forced to be
     * interactive.
     */
    public void submitTrial(final Tier trialTier, Configuration config) throws Exception {
        String editionName = trialTier.name().toLowerCase();
        // The JSON is built by concatenation from the lower-cased enum name, for example
        // Tier.TEAMS gives {"productCode": 63, "editionName": "teams"}.
        String contentJson = "{\"productCode\": 63, \"editionName\": \"" + editionName + "\"}";

        HTTPRequest request = new HTTPRequest(HTTPRequest.Method.POST, new URL("https://trials.red-gate.com/v1/User/trials"));

        // Retrieve an Access Token from an existing/new refresh token
        Pair<AccessToken, RefreshToken> tokens = getTokens(config, true);

        if (tokens == null) {
            throw new FlywayException("Failed to retrieve access token and refresh token");
        }
        final BearerAccessToken bearerAccessToken = (BearerAccessToken) tokens.getLeft();

        request.setAuthorization("Bearer " + bearerAccessToken.getValue());
        request.setContentType("application/json");
        request.setQuery(contentJson);
        request.setHeader("ProductCode", AuthConstants.FLYWAY_PRODUCT_CODE);
        request.setHeader("ProductVersion", VersionPrinter.getVersion());

        HTTPResponse infoHttpResponse = request.send();

        // Only status 201 counts as success; any other code, including other 2xx codes, throws
        // with the status in the message.
        if (infoHttpResponse.getStatusCode() == 201) {
            LOG.info(StringUtils.capitalizeFirstLetter(editionName) + " trial successfully created");
        } else {
            throw new FlywayException("Failed to create trial. " + StringUtils.capitalizeFirstLetter(editionName)
                    + " trial may have already been created. Failed with status code: "
                    + infoHttpResponse.getStatusCode());
        }
    }

    /**
     * Instance wrapper around the static TokenProvider.getTokens. Both public flows obtain their
     * tokens through this method.
     */
    Pair<AccessToken, RefreshToken> getTokens(Configuration config, boolean useInteractiveFlow) throws Exception {
        return TokenProvider.getTokens(config, useInteractiveFlow);
    }

    /**
     * Checks the whole JWT before trusting it, then parses the payload a second time to build the
     * permit. fromAuth selects the owner label and is passed into the permit.
     */
    public static FlywayPermit validateAndGetPermitFromJWTString(String jwtPermit, boolean fromAuth) throws Exception {
        validateJWTString(jwtPermit);
        JsonNode payload = getPayload(jwtPermit);
        return getPermitFromPayload(payload, fromAuth);
    }

    /**
     * This method validates the JWT against its signatures and the permit expiry & claims
     * Throws Flyway exceptions if any of the checks fail
     */
    @SuppressWarnings("CPD-START")
    private static void validateJWTString(String jwtPermit) throws Exception {
        // Signature and certificate are checked before any claim is read, so expiry and claim
        // checks only ever run on a signed permit.
        validateJWTSignatureAndCertificate(jwtPermit);

        if (!permitHasNotExpired(jwtPermit)) {
            throw new FlywayJWTValidationException("Permit has expired");
        }

        if (!permitNotIssuedBeforeNbf(jwtPermit)) {
            throw new FlywayJWTValidationException("Permit is invalid");
        }

        // Each check parses the JWT again; the payload is re-read here only for the string claim
        // comparisons.
        JsonNode payload = getPayload(jwtPermit);

        // Validate 'aud' claim
        validateClaimInPayload(payload, "aud", "Redgate");
        // Validate 'iss' claim
        validateClaimInPayload(payload, "iss", "RedGate.Public.Permits.Web");
    }

    public static FlywayPermit getPermitFromPayload(JsonNode payload, boolean fromAuth) {
        // JWT times are in seconds and Date wants milliseconds, e.g. exp 5 becomes 5000 ms.
        Date permitExpiry = new Date(payload.get("exp").longValue() * 1000);
        JsonNode products = payload.get("products");
        List<String> productCodes = Arrays.asList("63", "64");
        final String owner = fromAuth ? "Online User" : "Anonymous";
        FlywayPermit flywayPermit = null;
        // tier holds the tier of the license chosen so far, and currentTier holds the tier of the
        // license being examined.
        Tier tier = Tier.COMMUNITY;
        Tier currentTier = Tier.COMMUNITY;
        // Product codes are scanned in list order, and a code missing from "products" is skipped.
        // Licenses from both codes compete in the same selection.
        for (String productCode : productCodes) {
            if (products.has(productCode)) {
                List<JsonNode> unfilteredLicenses = JsonUtils.getJsonMapper().convertValue(products.get(productCode).get("licenses"), new TypeReference<List<JsonNode>>() {});
                // Expired licenses are dropped before selection. A license whose "expiry" is JSON
                // null counts as never expiring.
                List<JsonNode> licenses = unfilteredLicenses.stream().filter(RedgateLicenseValidator::licenseHasNotExpired).toList();
                for (JsonNode license : licenses) {
                    currentTier = stringToTier(license.get("editionName").asText());
                    boolean isTrial = license.get("isTrial").asBoolean();
                    // A null expiry becomes Long.MAX_VALUE and is used as milliseconds without
                    // scaling. It therefore sorts after any finite expiry of seconds × 1000.
                    long contractExpiry = !license.get("expiry").isNull() ? license.get("expiry").asLong() : Long.MAX_VALUE;
                    Date contractExpiryDate = (contractExpiry != Long.MAX_VALUE) ? new Date(contractExpiry * 1000) : new Date(contractExpiry);
                    boolean driftEnabled = false;
                    FlywayPermit newFlywayPermit = new FlywayPermit(owner, permitExpiry, contractExpiryDate, currentTier, isTrial, driftEnabled, fromAuth);
                    if (flywayPermit == null) {
                        flywayPermit = newFlywayPermit;
                        tier = currentTier;
                    } else {
                        // The first license is kept; a later one replaces it only if its tier has
                        // a higher Tier ordinal, or the same ordinal and a later contract expiry.
                        // Example: two same-tier licenses expiring at 100 s and 200 s become
                        // 100000 ms and 200000 ms, so the second wins; with equal expiries the
                        // earlier one stays.
                        if (currentTier.ordinal() > tier.ordinal() || (currentTier.ordinal() == tier.ordinal() && newFlywayPermit.getContractExpiry().after(flywayPermit.getContractExpiry()))) {
                            flywayPermit = newFlywayPermit;
                            tier = currentTier;
                        }
                    }
                }
            }
        }
        if (flywayPermit == null) {
            // With no unexpired license under either code, the result is a non-trial COMMUNITY
            // permit with no contract expiry. It keeps the permit's own exp.
            return new FlywayPermit(owner, permitExpiry, null, Tier.COMMUNITY, false, false, fromAuth);
        } else {
            return flywayPermit;
        }
    }

    @SuppressWarnings("SpellCheckingInspection")
    public static void validateJWTSignatureAndCertificate(String jwtContent)
            throws Exception {

        // Throws ParseException if the string is not a compact-serialised signed JWT.
        SignedJWT signedJWT = SignedJWT.parse(jwtContent);

        String x5c = "";

        if (signedJWT.getHeader() != null) {
            Map<String, Object> headerMap = signedJWT.getHeader().toJSONObject();
            if (headerMap.get("x5c") != null) {
                // Only the first x5c entry is used as the signing certificate. If the header has
                // no x5c, or the list is empty, x5c stays "", and certificate parsing below throws
                // instead of skipping the check.
                ArrayList<String> x5cArray = (ArrayList<String>) headerMap.get("x5c");

                // Get the signing certificate from the x5c header in the JWT
                if (!x5cArray.isEmpty()) {
                    x5c = x5cArray.get(0);
                }

            }
        }

        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // x5c entries are standard Base64 DER, so the basic decoder is used rather than the
        // URL-safe one.
        X509Certificate certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(x5c.getBytes())));

        // Validate the JWT signature with the certificate
        try {
            // A non-RSA public key fails the cast. That failure, a false verify, and any other
            // error all come out as the same wrapped "JWT signature verification failed".
            JWSVerifier verifier = new RSASSAVerifier((RSAPublicKey) certificate.getPublicKey());
            if (!signedJWT.verify(verifier))
                throw new FlywayJWTValidationException("JWT signature verification failed");
        } catch (Exception e) {
            throw new FlywayJWTValidationException("JWT signature verification failed", e);
        }

        // Verifies the signing certificate against RG's CA Certificate
        String certificateAuthorityCertificateString = "-----BEGIN CERTIFICATE-----\n" +
                "MIIGHzCCBAegAwIBAgIJAKcFqmX/sWY2MA0GCSqGSIb3DQEBCwUAMIGkMQswCQYD\n" +
                "VQQGEwJHQjEQMA4GA1UECAwHRW5nbGFuZDESMBAGA1UEBwwJQ2FtYnJpZGdlMR4w\n" +
                "HAYDVQQKDBVSZWQgR2F0ZSBTb2Z0d2FyZSBMdGQxJDAiBgNVBAMMG3Jvb3QubGlj\n" +
                "ZW5zaW5nLnJlZC1nYXRlLmNvbTEpMCcGCSqGSIb3DQEJARYaYnNwcm9jdXJlbWVu\n" +
                "dEByZWQtZ2F0ZS5jb20wIBcNMTYwMTEyMTYwMzU4WhgPMjExNTEyMTkxNjAzNTha\n" +
                "MIGkMQswCQYDVQQGEwJHQjEQMA4GA1UECAwHRW5nbGFuZDESMBAGA1UEBwwJQ2Ft\n" +
                "YnJpZGdlMR4wHAYDVQQKDBVSZWQgR2F0ZSBTb2Z0d2FyZSBMdGQxJDAiBgNVBAMM\n" +
                "G3Jvb3QubGljZW5zaW5nLnJlZC1nYXRlLmNvbTEpMCcGCSqGSIb3DQEJARYaYnNw\n" +
                "cm9jdXJlbWVudEByZWQtZ2F0ZS5jb20wggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAw\n" +
                "ggIKAoICAQDbL194uRdVfjoqKj/PBx4+kt4rGTt1hLvlAwpZk1T639CMyZvvVQ72\n" +
                "lI4yZknNftCOgN0W03MfQ0UKbeNT0N4KEKA1CNhh5XoXZaSC5FwKv00y+a3rBVPs\n" +
                "eJPVkg2YReqBnaONGcyZSonFWexxgZIWA8wkL2U3OJRfqlcCEe8SnRW0r+Z5414Y\n" +
                "9PGhoKggcWFamTa4siB3qxs7eVE2Yu2itJNkJO3rfMsUncCkTvaUHwSFrAahhsdH\n" +
                "zuGcVDl3D9fiPVtQ/o8VFKjukxlRIDDms6vQwNGQkp3nCMrg01cSSBhmM6OkxJ/l\n" +
                "x46+pzH3EI4KPGZfxslzxdqn/ixivKp7Jd0BmSEDlN9JlS/kqa8XlkLQfVWktfWA\n" +
                "atjOHhcZkCjKW3SoW7bCKs9/1JrRp6K9GdQnX9UwsBpKwAxuyL8BW0NB1ypvphJl\n" +
                "EWI2UMMTto3F3VmO+eIoTA1g45XLD8w9vv47enzkAtbIcaymlXVg7G2cpRxGmgJH\n" +
                "Dcye0VL8Y2HX/FdYCMutYkfK6abCyMLjk5ZNoW/DmRYGLwKHmBM+/kO1SE3SkUk/\n" +
                "b0Sw3CyRGAft0OWcNP4wADrJF6hpQRYEeZfUnXV7zVP+fh+d7s5ILvSX5YdE7t20\n" +
                "JUBpedGoqjtCJytIREmTVJDHsJC6aRTtePrEH//CwDoKJ+CguDmJAQIDAQABo1Aw\n" +
                "TjAdBgNVHQ4EFgQUqpGzWRT7Y3ZEUGxL0UpHVUxmxnMwHwYDVR0jBBgwFoAUqpGz\n" +
                "WRT7Y3ZEUGxL0UpHVUxmxnMwDAYDVR0TBAUwAwEB/zANBgkqhkiG9w0BAQsFAAOC\n" +
                "AgEAu8PcnNGMojYTaElIPYEO0FWCslcB3DMnLk+GzP3ILkdO2vaWODc19zyXPpnp\n" +
                "wfuC0yklabcQSAJSYI3MnDXqUd7fQUmJ11PidfsGRNi4o322HAaXaDwIXydQQYlZ\n" +
                "0OuTtkU78DdXzE14jXMFom0GsqG/3otUVUmEturDgmY1qghVEVfVInOLIppAjnH9\n" +
                "jj/6B9t22Wr5za98LRhmXKlCQ/92Fen3pNGUzpoo2IUOayjTi0AVFsJGlroGlxIJ\n" +
                "wsB2ocugs2oNh5e070ucuhEmrqPqmWPc4O781QaQ04+we+9JfpDzq5OJocgqNnJH\n" +
                "4YI5sqqymIvlpiXBLypFKqjF5FQqJuPmpUQ3XQcZkkD+4CMl+5wDM76orsdbjrwd\n" +
                "YHuIShnLHmTwywDdbOfKyeOX9NQZTrwNC7MlmHWAkGXhD7w6K7gGpvEKPECumuUX\n" +
                "6Q8g7o0lvv3X0lCQiXeCHU3GHrLMM2ZmN9VokMmJWY3JaW3bUVaAYQOYJ2ZDSxBD\n" +
                "Y6BstMA+8C3a04PnLyAG/lYu+m4S62Ky6ZP5zPxooG+VOpDdAojOpZbEUtoY4LWY\n" +
                "jSOPct50mp3OGfGmNOr9qGfQbKoYZjxkb5bwMMbTMh/sBAqiXlq7oCogUVl+F6OU\n" +
                "yy21bAvrh5GFpwMkRCoRA33gNWz/fxlWXUaJfkJwy6Dt19I=\n" +
                "-----END CERTIFICATE-----";
        // The embedded CA certificate is PEM text, which this factory parses directly without
        // Base64 decoding by hand.
        X509Certificate certificateAuthorityCertificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certificateAuthorityCertificateString.getBytes()));
        try {
            // Checks that the signing certificate was signed by the CA's key. Any failure is
            // rethrown as a validation exception with the cause attached.
            certificate.verify(certificateAuthorityCertificate.getPublicKey());
        } catch (Exception e) {
            throw new FlywayJWTValidationException("Certificate verification failed", e);
        }
    }

    /**
     * Both a missing claim and a value that differs in any way give the same exception. The
     * comparison uses the claim's text form and String.equals, so case matters.
     */
    public static void validateClaimInPayload(JsonNode payload, String claimName, String expectedValue) {
        if (payload.get(claimName) != null) {
            String claim = payload.get(claimName).asText();
            if (!claim.equals(expectedValue)) {
                throw new FlywayJWTValidationException("JWT claims validation failed");
            }
        } else {
            throw new FlywayJWTValidationException("JWT claims validation failed");
        }
    }

    /**
     * True only when exp is strictly in the future. A payload without exp throws instead of
     * returning false.
     */
    public static boolean permitHasNotExpired(String jwtPermit)
            throws ParseException, JsonProcessingException {
        JsonNode payload = getPayload(jwtPermit);
        Date expiry;
        if (payload.get("exp") != null) {
            expiry = new Date(payload.get("exp").asLong() * 1000);
            return expiry.after(new Date());
        } else {
            throw new FlywayJWTValidationException("Failed to parse JWT");
        }
    }

    /**
     * True only if nbf is strictly before both iat and now. For example, nbf 100 with iat 100
     * returns false because Date.before is strict. A missing nbf or iat throws.
     */
    public static boolean permitNotIssuedBeforeNbf(String jwtPermit) throws ParseException, JsonProcessingException {
        JsonNode payload = getPayload(jwtPermit);
        Date nbf, iat;
        if (payload.get("nbf") != null && payload.get("iat") != null) {
            nbf = new Date(payload.get("nbf").asLong() * 1000);
            iat = new Date(payload.get("iat").asLong() * 1000);
            return nbf.before(iat) && nbf.before(new Date());
        } else {
            throw new FlywayJWTValidationException("Failed to parse JWT");
        }
    }

    /**
     * Used as the stream filter above. A null expiry keeps the license, and otherwise the expiry
     * seconds are scaled to milliseconds and compared with now.
     */
    private static boolean licenseHasNotExpired(JsonNode jsonNode) {
        if (jsonNode.get("expiry").isNull()) {
            return true;
        }
        Date expiry = new Date(jsonNode.get("expiry").asLong() * 1000);
        return expiry.after(new Date());
    }

    /**
     * Parses the payload without checking the signature. Callers that need a trusted payload run
     * validateJWTString first, as the public paths here do.
     */
    public static JsonNode getPayload(String jwt)
            throws ParseException, JsonProcessingException {
        SignedJWT signedJWT = SignedJWT.parse(jwt);
        String payload = "";
        if (signedJWT.getPayload() != null) {
            payload = signedJWT.getPayload().toString();
            return JsonUtils.getJsonMapper().readTree(payload);
        } else {
            throw new FlywayJWTValidationException("JWT validation failed");
        }
    }

    /**
     * The match ignores case, so "Teams" maps to TEAMS; any other name returns null.
     */
    private static Tier stringToTier(String tier) {
        return switch (tier.toLowerCase()) {
            case "community" -> Tier.COMMUNITY;
            case "teams" -> Tier.TEAMS;
            case "enterprise" -> Tier.ENTERPRISE;
            default -> null;
        };
    }

    /**
     * Any failure while parsing the token or hashing is swallowed, and the method returns null.
     */
    private static String getHashedRGIDFromAccessToken(BearerAccessToken bearerAccessToken, final String hashInput) {
        try {
            JsonNode payload = getPayload(bearerAccessToken.getValue());
            return EncryptionUtils.hashString(payload.get("sub").asText(), hashInput);
        } catch (Exception ignored) {}
        return null;
    }

}
