/*
 * The services start once for the class and write what they receive into REQUESTS. Judging by the
 * assertions, that includes host, method, path and request bodies. Each test clears app data and
 * the log, runs commands (mostly in child JVMs, once in-process on a thread), and then checks
 * output, app-data files and the requests made. In these runs the token exchange succeeds and a
 * refresh token is stored, but no permit is stored and auth reports failure. Trials are refused
 * with 403.
 */
package org.flywaydb.licensing.redgate.teams;

import static org.flywaydb.core.internal.license.teams.EncryptionConstants.ENCRYPTION_PARAMS;
import static org.flywaydb.licensing.redgate.teams.CommandLine.flyway;
import static org.flywaydb.licensing.redgate.teams.CommandLine.permit;
import static org.flywaydb.licensing.redgate.teams.RedgateLicenseValidator.PERMIT_FILE;
import static org.flywaydb.licensing.redgate.teams.RedgateLicenseValidator.REFRESH_TOKEN_FILE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.oauth2.sdk.token.BearerAccessToken;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.flywaydb.commandline.Main;
import org.flywaydb.core.internal.database.base.Database;
import org.flywaydb.core.internal.license.EncryptionUtils;
import org.flywaydb.core.internal.util.FileUtils;
import org.flywaydb.licensing.redgate.teams.CommandLine.Run;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Services;

/**
 * The commands that reach the sign-in, permits, trials and product-usage services, with their
 * stand-in started on 127.0.0.1:443.
 */
class OnlineCommandLineTest {
    /**
     * Main parses -name=value arguments before the command word as settings, binding them to the
     * email and token properties.
     */
    private static final String EMAIL = "-email=a@example.test";
    private static final String TOKEN = "-token=secret";
    /**
     * Written by the service threads and read by the tests. It is reset before each test and again
     * inside tests, so that only later requests count.
     */
    private static final ByteArrayOutputStream REQUESTS = new ByteArrayOutputStream();
    private static Server services;

    @BeforeAll
    static void startServices() throws Exception {
        // Given the same file the child JVMs use as their trust store.
        services = Services.start(new Services(new PrintStream(REQUESTS, true)), System.getProperty("javax.net.ssl.trustStore"));
    }

    @AfterAll
    static void stopServices() throws Exception {
        services.stop();
    }

    @BeforeEach
    void clearAppData() {
        CommandLine.clearAppData();
        REQUESTS.reset();
    }

    /**
     * The services may still be handling the last request when the caller returns.
     */
    private static void assertRequested(String... texts) throws InterruptedException {
        for (String text : texts) {
            // Polls up to 100 × 50 ms, that is 5 s, per text. Texts are checked one after another,
            // and each may appear anywhere in the log since the last reset.
            for (int i = 0; i < 100 && !REQUESTS.toString().contains(text); i++) {
                Thread.sleep(50);
            }
            assertTrue(REQUESTS.toString().contains(text), text + " not in " + REQUESTS);
        }
    }

    @Test
    void signInWithAPersonalAccessToken() throws Exception {
        Run run = flyway(Map.of(), EMAIL, TOKEN, "auth", "-IAgreeToTheEula");
        // Exit code 1 because the permit fetch that follows the successful token exchange fails.
        assertEquals(1, run.exitCode());
        assertTrue(run.output().contains("ERROR: Failed to authenticate with Examplesoft licensing"), run.output());
        assertRequested("identityprovider.examplesoft.example POST /connect/token", "permits.examplesoft.example GET /api/v1/permit/jwt");
        assertFalse(PERMIT_FILE.exists());
        // The file holds the token encrypted with ENCRYPTION_PARAMS, so its raw text differs from
        // the decrypted value.
        assertNotEquals(Files.readString(REFRESH_TOKEN_FILE.toPath()), EncryptionUtils.readRefreshTokenFromDisk(REFRESH_TOKEN_FILE, ENCRYPTION_PARAMS));
        // The user id is the e-mail hashed with the fixed second argument shown.
        assertEquals(EncryptionUtils.hashString("a@example.test", "fur"), Files.readString(CommandLine.USER_ID_FILE.toPath()));
    }

    @Test
    void signInWithTheCachedRefreshToken() throws Exception {
        flyway(Map.of(), EMAIL, TOKEN, "auth", "-IAgreeToTheEula");
        String stored = Files.readString(REFRESH_TOKEN_FILE.toPath());
        // Only requests from the second run, which has no e-mail or token, should count.
        REQUESTS.reset();
        // -X turns on debug logging, which shows the cached token being chosen.
        Run run = flyway(Map.of(), "-X", "auth", "-IAgreeToTheEula");
        assertTrue(run.output().contains("DEBUG: Authenticating using cached refresh token..."), run.output());
        assertRequested("POST /connect/token", "GET /api/v1/permit/jwt");
        // The stored file changes after a sign-in that used the cached refresh token.
        assertNotEquals(stored, Files.readString(REFRESH_TOKEN_FILE.toPath()));

        // A refresh token that the service did not issue is refused, and forgotten.
        EncryptionUtils.writeRefreshTokenToDisk("unknown", REFRESH_TOKEN_FILE, ENCRYPTION_PARAMS);
        run = flyway(Map.of(), "auth", "-IAgreeToTheEula");
        assertTrue(run.output().contains("invalid_grant"), run.output());
        assertFalse(REFRESH_TOKEN_FILE.exists());
    }

    @Test
    void browserSignIn() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        AtomicReference<Exception> failure = new AtomicReference<>();
        // Runs in-process so the test can read the printed URL and play the browser. As a daemon
        // thread, a command that never finishes cannot keep the test JVM alive.
        Thread auth = new Thread(() -> {
            try {
                Main.run(new String[] { "auth", "-IAgreeToTheEula" });
            } catch (Exception e) {
                failure.set(e);
            }
        });
        auth.setDaemon(true);
        System.setOut(new PrintStream(printed, true));
        try {
            auth.start();
            // The command waits for the browser once it has printed the URL.
            for (int i = 0; i < 400 && !(printed.toString().contains("log in at this URL") && auth.getState() == Thread.State.WAITING); i++) {
                Thread.sleep(50);
            }
        } finally {
            // System.out is swapped only while waiting for the URL; the browser steps below print
            // nothing.
            System.setOut(out);
        }
        Matcher url = Pattern.compile("log in at this URL: (\\S+)").matcher(printed.toString());
        assertTrue(url.find(), printed.toString());
        // Follows redirects like a browser, so the authorize answer leads on to wherever its
        // redirect points.
        HttpClient browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build();

        // With the state parameter altered, the callback must be ignored. After 500 ms the command
        // is still waiting and has made no token request.
        browser.send(HttpRequest.newBuilder(URI.create(url.group(1).replaceFirst("state=[^&]+", "state=other"))).build(), HttpResponse.BodyHandlers.ofString());
        Thread.sleep(500);
        assertTrue(auth.isAlive());
        assertFalse(REQUESTS.toString().contains("/connect/token"));

        // The real URL completes the flow. The command then exchanges the code, fetches the
        // permit, fails, and ends; join waits up to 10 s.
        HttpResponse<String> page = browser.send(HttpRequest.newBuilder(URI.create(url.group(1))).build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(page.body().contains("You are signed in"));
        auth.join(10_000);
        assertTrue(failure.get().getMessage().contains("Failed to authenticate with Examplesoft licensing"));
        assertRequested("identityprovider.examplesoft.example GET /connect/authorize", "POST /connect/token", "GET /api/v1/permit/jwt");
        // The refresh token is kept even though the permit fetch failed.
        assertTrue(REFRESH_TOKEN_FILE.exists());
    }

    @Test
    void trialsAreRefused() throws Exception {
        Run run = flyway(Map.of(), EMAIL, TOKEN, "auth", "-IAgreeToTheEula", "-startTeamsTrial");
        assertTrue(run.output().contains("Failed to create trial. Teams trial may have already been created. Failed with status code: 403"), run.output());
        assertRequested("trials.red-gate.com POST /v1/User/trials");
        // Has no e-mail or token, so it relies on the refresh token stored by the first run; the
        // output shows the Enterprise trial is also refused.
        run = flyway(Map.of(), "auth", "-IAgreeToTheEula", "-startTeamsTrial", "-startEnterpriseTrial");
        assertTrue(run.output().contains("Enterprise trial may have already been created"), run.output());
    }

    @Test
    void licenceFromAPersonalAccessToken() throws Exception {
        Run run = flyway(Map.of(), "-X", EMAIL, TOKEN, "version");
        // The debug line needs -X. Because the fetch fails, the licence falls back to Community.
        assertTrue(run.output().contains("DEBUG: Failed to fetch permit from PAT token licensing") && run.output().contains("Community Edition"), run.output());
        assertRequested("GET /api/v1/permit/jwt");
        // Clearing drops the refresh token from the first run, so the second run must sign in from
        // FLYWAY_EMAIL and FLYWAY_TOKEN.
        CommandLine.clearAppData();
        run = flyway(Map.of("FLYWAY_EMAIL", "a@example.test", "FLYWAY_TOKEN", "secret"), "-X", "version");
        assertTrue(run.output().contains("DEBUG: Failed to fetch permit from PAT token licensing"), run.output());
    }

    @Test
    void anExpiredOrOutdatedStoredPermitIsRefreshedOnline() throws Exception {
        flyway(Map.of(), EMAIL, TOKEN, "auth", "-IAgreeToTheEula");
        FileUtils.writeToFile(PERMIT_FILE, permit(-60, "{}"));
        // The first pass uses a permit with exp NOW-60. The second uses a permit valid for an hour
        // whose file was last modified 2 × 24 × 3600 × 1000 = 172,800,000 ms ago. Each pass must
        // fall back to Community and fetch a permit online.
        for (int outdated = 0; outdated < 2; outdated++) {
            REQUESTS.reset();
            Run run = flyway(Map.of(), "version");
            assertTrue(run.output().contains("Couldn't read app data Flyway permit") && run.output().contains("Community Edition"), run.output());
            assertRequested("GET /api/v1/permit/jwt");
            FileUtils.writeToFile(PERMIT_FILE, permit(3600, "{}"));
            PERMIT_FILE.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        }
    }

    @Test
    void usageEvents() throws Exception {
        flyway(Map.of(), EMAIL, TOKEN, "auth", "-IAgreeToTheEula");
        // Main removes the id setting and uses it as the project id, which the usage event sends
        // hashed. The edition is Community because no permit is stored.
        flyway(Map.of(), "-id=project", "version");
        assertRequested("productusage.vendor.example POST /v2/productusage", "\"eventType\":\"version\"", "\"productId\":\"flyway\"",
            "\"productEdition\":\"Community\"", "\"projectUuid\":\"" + EncryptionUtils.hashString("project", "pur") + "\"", "\"sessionUuid\":\"");

        // Only type and hosting are overridden; DatabaseType is built from a lambda that returns
        // its display name.
        Database database = new Database() {
            @Override
            public DatabaseType getDatabaseType() {
                return () -> "SQL Server";
            }

            @Override
            public String getDatabaseHosting() {
                return "on-premises";
            }
        };
        REQUESTS.reset();
        TimeZone zone = TimeZone.getDefault();
        // With the default zone at +05:00, a timestamp formatted in local time would be five hours
        // off the UTC clock read below.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            // Called in-process with a fixed bearer token, bypassing sign-in.
            PurUtils.sendPur("migrate", "session", database, "project", "Teams", false, new BearerAccessToken("token"));
        } finally {
            TimeZone.setDefault(zone);
        }
        // The display name "SQL Server" is sent lower-cased and hyphenated.
        assertRequested("\"databaseType\":\"sql-server\"");
        Matcher created = Pattern.compile("\"createdTimeUtc\":\"([^\"]+)\"").matcher(REQUESTS.toString());
        assertTrue(created.find());
        // createdTimeUtc must be within a minute of the current UTC time.
        Duration offset = Duration.between(LocalDateTime.parse(created.group(1)), LocalDateTime.now(ZoneOffset.UTC));
        assertTrue(offset.abs().toMinutes() < 1, "not UTC: " + created.group(1));
    }

    @Test
    void uatSendsSignInAndPermitRequestsToUat() throws Exception {
        // Covers the setting first and then FLYWAY_UAT_IDENTITY_PROVIDER. The second run also
        // checks that the production identity host is never contacted after the reset.
        flyway(Map.of(), "-useUatIdentityProvider=true", EMAIL, TOKEN, "auth", "-IAgreeToTheEula");
        assertRequested("identityprovider.uat.examplesoft.example POST /connect/token", "permits.uat.examplesoft.example GET /api/v1/permit/jwt");
        CommandLine.clearAppData();
        REQUESTS.reset();
        flyway(Map.of("FLYWAY_UAT_IDENTITY_PROVIDER", "true"), EMAIL, TOKEN, "version");
        assertRequested("identityprovider.uat.examplesoft.example POST /connect/token", "permits.uat.examplesoft.example GET /api/v1/permit/jwt");
        assertFalse(REQUESTS.toString().contains("identityprovider.examplesoft.example"));
    }
}
