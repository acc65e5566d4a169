/*
 * Calls the validator's static methods directly, with no child process. The tests cover how a
 * permit is chosen from the products claim, the exp, nbf and iat checks, exact claim matching, and
 * the signature and certificate checks. Payloads and tokens are built as JSON text, with times
 * relative to CommandLine.NOW.
 */
package org.flywaydb.licensing.redgate.teams;

import static org.flywaydb.licensing.redgate.teams.CommandLine.NOW;
import static org.flywaydb.licensing.redgate.teams.RedgateLicenseValidator.getPermitFromPayload;
import static org.flywaydb.licensing.redgate.teams.RedgateLicenseValidator.permitHasNotExpired;
import static org.flywaydb.licensing.redgate.teams.RedgateLicenseValidator.permitNotIssuedBeforeNbf;
import static org.flywaydb.licensing.redgate.teams.RedgateLicenseValidator.validateClaimInPayload;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.nimbusds.jwt.JWTClaimsSet;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Date;

import org.flywaydb.core.extensibility.Tier;
import org.flywaydb.core.internal.license.FlywayJWTValidationException;
import org.flywaydb.core.internal.license.FlywayPermit;
import org.flywaydb.core.internal.util.JsonUtils;
import org.junit.jupiter.api.Test;

/**
 * The rules behind the licence check.
 */
class RedgateLicenseValidatorTest {

    private static JsonNode payload(String products) throws Exception {
        // exp is fixed at NOW+3600, and products is spliced in raw.
        return JsonUtils.getJsonMapper().readTree("{\"exp\": " + (NOW + 3600) + ", \"products\": " + products + "}");
    }

    private static String license(String edition, boolean trial, Long expiry) {
        // A null expiry concatenates as the JSON literal null.
        return "{\"editionName\": \"" + edition + "\", \"isTrial\": " + trial + ", \"expiry\": " + expiry + "}";
    }

    private static String jwt(String claims) throws Exception {
        // Uses an empty certificate; the time-claim methods it feeds are expected to pass or fail
        // on times alone.
        return CommandLine.sign(CommandLine.KEY.getPrivate(), new byte[0], JWTClaimsSet.parse(claims));
    }

    @Test
    void theBestUnexpiredLicenceWins() throws Exception {
        long later = NOW + 7200;
        // The candidates are Teams (non-trial, expiry NOW+7200), Enterprise (trial, expiry
        // NOW+3600) and ENTERPRISE (non-trial, expiry NOW-60). The expired licence drops out, and
        // Enterprise beats Teams despite expiring earlier and being a trial. Passing true gives
        // the owner "Online User"; passing false gives "Anonymous".
        FlywayPermit permit = getPermitFromPayload(payload("{\"63\": {\"licenses\": [" + license("Teams", false, later) + "]}, \"64\": {\"licenses\": ["
            + license("Enterprise", true, NOW + 3600) + ", " + license("ENTERPRISE", false, NOW - 60) + "]}}"), true);
        assertEquals(Tier.ENTERPRISE, permit.getTier());
        assertTrue(permit.isTrial());
        assertEquals("Online User", permit.getOwner());
        // Both dates are NOW+3600 here, since the licence's expiry and the payload's exp coincide.
        assertEquals(new Date((NOW + 3600) * 1000), permit.getContractExpiry());
        assertEquals(new Date((NOW + 3600) * 1000), permit.getPermitExpiry());

        // Within one tier the later expiry wins: NOW+7200 over NOW+60.
        permit = getPermitFromPayload(payload("{\"63\": {\"licenses\": [" + license("Teams", false, NOW + 60) + ", " + license("Teams", false, later) + "]}}"), false);
        assertEquals(new Date(later * 1000), permit.getContractExpiry());
        assertEquals("Anonymous", permit.getOwner());

        // A null expiry beats any date and becomes new Date(Long.MAX_VALUE), which never counts as
        // expired.
        permit = getPermitFromPayload(payload("{\"63\": {\"licenses\": [" + license("Teams", false, later) + ", " + license("Teams", false, null) + "]}}"), false);
        assertEquals(new Date(Long.MAX_VALUE), permit.getContractExpiry());
        assertFalse(permit.contractExpired());
    }

    @Test
    void communityWhenNoLicenceIsLeft() throws Exception {
        // Both cases give Community: empty products, and an expired licence under 63 plus an
        // undated one under 65. So a licence under 65 is not counted, unlike those under 63 and 64
        // above.
        for (String products : new String[] { "{}", "{\"63\": {\"licenses\": [" + license("Enterprise", false, NOW - 60) + "]}, \"65\": {\"licenses\": ["
            + license("Enterprise", false, null) + "]}}" }) {
            FlywayPermit permit = getPermitFromPayload(payload(products), true);
            assertEquals(Tier.COMMUNITY, permit.getTier());
            assertNull(permit.getContractExpiry());
        }
    }

    @Test
    void timeClaims() throws Exception {
        assertTrue(permitHasNotExpired(jwt("{\"exp\": " + (NOW + 60) + "}")));
        assertFalse(permitHasNotExpired(jwt("{\"exp\": " + (NOW - 60) + "}")));
        // A missing exp throws instead of returning false.
        assertThrows(FlywayJWTValidationException.class, () -> permitHasNotExpired(jwt("{}")));

        assertTrue(permitNotIssuedBeforeNbf(jwt("{\"nbf\": " + (NOW - 60) + ", \"iat\": " + (NOW - 30) + "}")));
        // iat must be strictly after nbf: equal values fail.
        assertFalse(permitNotIssuedBeforeNbf(jwt("{\"nbf\": " + (NOW - 60) + ", \"iat\": " + (NOW - 60) + "}")));
        // nbf must also be in the past, even when iat follows it.
        assertFalse(permitNotIssuedBeforeNbf(jwt("{\"nbf\": " + (NOW + 60) + ", \"iat\": " + (NOW + 90) + "}")));
        // A missing iat throws.
        assertThrows(FlywayJWTValidationException.class, () -> permitNotIssuedBeforeNbf(jwt("{\"nbf\": " + NOW + "}")));
    }

    @Test
    void claimsMustMatchExactly() throws Exception {
        JsonNode payload = JsonUtils.getJsonMapper().readTree("{\"aud\": \"Redgate\"}");
        assertDoesNotThrow(() -> validateClaimInPayload(payload, "aud", "Redgate"));
        // The match is case-sensitive, and an absent claim throws rather than failing quietly.
        assertThrows(FlywayJWTValidationException.class, () -> validateClaimInPayload(payload, "aud", "redgate"));
        assertThrows(FlywayJWTValidationException.class, () -> validateClaimInPayload(payload, "iss", "Redgate"));
    }

    @Test
    void onlyTheEmbeddedAuthorityIsTrusted() throws Exception {
        String underAuthority = CommandLine.permit(3600, "{}");
        // Carries the authority's certificate but is signed by the test key, so the signature
        // check fails.
        assertEquals("JWT signature verification failed", assertThrows(FlywayJWTValidationException.class,
            () -> RedgateLicenseValidator.validateAndGetPermitFromJWTString(underAuthority, true)).getMessage());

        // Signed by the key of the certificate it carries, which the authority did not sign.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            // Both the store and the services key entry use the password changeit.
            store.load(in, "changeit".toCharArray());
        }
        String selfSigned = CommandLine.sign((PrivateKey) store.getKey("services", "changeit".toCharArray()),
            store.getCertificate("services").getEncoded(), JWTClaimsSet.parse("{\"exp\": " + (NOW + 60) + "}"));
        // The two messages distinguish a signature that does not match the carried certificate
        // from a certificate the authority did not issue.
        assertEquals("Certificate verification failed", assertThrows(FlywayJWTValidationException.class,
            () -> RedgateLicenseValidator.validateJWTSignatureAndCertificate(selfSigned)).getMessage());
    }
}
