/*
 * Test helper shared by the teams tests. flyway runs Main in a child JVM with this JVM's class
 * path, trust store, hosts file and home folder, adds the given environment variables, and returns
 * the exit code with the merged output. clearAppData deletes the three app-data files so each test
 * starts signed out. permit and sign build RS256 tokens with KEY, timed from NOW so that all
 * claims in a run agree.
 */
package org.flywaydb.licensing.redgate.teams;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.flywaydb.commandline.Main;

/**
 * Runs the host stand-in's command line in a JVM of its own, as stubs/flyway does, and makes
 * permits for the tests.
 */
class CommandLine {
    /**
     * Lives in the same app-data folder as the permit and refresh-token files; the online tests
     * read it to check the hashed e-mail written at sign-in.
     */
    static final File USER_ID_FILE = new File(RedgateLicenseValidator.FLYWAY_APP_DATA_FOLDER, "user_id");
    /**
     * Seconds since the epoch, taken once at class load; for example permit(-60, ...) gets exp
     * NOW-60 and is already expired.
     */
    static final long NOW = System.currentTimeMillis() / 1000;
    /**
     * One 2048-bit pair per JVM; RedgateLicenseValidatorTest expects permits signed with it under
     * the authority's certificate to fail signature verification.
     */
    static final KeyPair KEY = newKey();

    record Run(int exitCode, String output) {
    }

    static Run flyway(Map<String, String> environment, String... args) throws Exception {
        // user.home sends the child's app data to the folder this JVM cleans and inspects; the
        // hosts file and trust store let it reach the local services.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
            "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
            "-Djavax.net.ssl.trustStorePassword=changeit", "-Duser.home=" + System.getProperty("user.home"),
            "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(List.of(args));
        // Merging stderr means the ERROR lines that Main.main prints there also show up in
        // Run.output.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // The child starts from a copy of this JVM's environment; the given entries add to it or
        // override it.
        builder.environment().putAll(environment);
        Process process = builder.start();
        // Reading to end of stream drains the pipe so the child cannot block on a full buffer;
        // waitFor then only collects the exit code.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), output);
    }

    /**
     * delete returns false for a file that is absent, and that result is ignored, so this is
     * harmless on a clean folder.
     */
    static void clearAppData() {
        RedgateLicenseValidator.PERMIT_FILE.delete();
        RedgateLicenseValidator.REFRESH_TOKEN_FILE.delete();
        USER_ID_FILE.delete();
    }

    /**
     * A permit that expires after expirySeconds, with the given products, signed by a key of the
     * test's own under the embedded authority's certificate.
     */
    static String permit(long expirySeconds, String products) throws Exception {
        // The certificate is parsed from PEM and re-encoded to DER for the x5c header. nbf is
        // NOW-120 and iat is NOW-60, so iat falls after nbf as the validator requires. products is
        // spliced in raw and must be valid JSON, such as "{}".
        return sign(KEY.getPrivate(), CertificateFactory.getInstance("X.509").generateCertificate(
            new ByteArrayInputStream(CertificateAuthority.pemCertificate.getBytes())).getEncoded(), JWTClaimsSet.parse(
            "{\"exp\": " + (NOW + expirySeconds) + ", \"nbf\": " + (NOW - 120) + ", \"iat\": " + (NOW - 60)
                + ", \"aud\": \"Redgate\", \"iss\": \"RedGate.Public.Permits.Web\", \"products\": " + products + "}"));
    }

    static String sign(PrivateKey key, byte[] certificate, JWTClaimsSet claims) throws Exception {
        // The x5c list holds the Base64 DER certificate; serialize gives the compact
        // header.payload.signature form.
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).x509CertChain(List.of(Base64.encode(certificate))).build(), claims);
        jwt.sign(new RSASSASigner(key));
        return jwt.serialize();
    }

    private static KeyPair newKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so a missing RSA provider
            // surfaces as a class-initialization error.
            throw new IllegalStateException(e);
        }
    }
}
