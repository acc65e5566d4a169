/*
 * Each test clears app data, runs commands through CommandLine.flyway, and checks the exit code,
 * the output text and which app-data files remain. The cases are: help for auth, auth without a
 * usable flag, logout, offline sign-in, permits from environment variables or app data that fail
 * their checks, and a licence key. The last test also runs in-process to show that setting a key
 * makes the next licence check read it.
 */
package org.flywaydb.licensing.redgate.teams;

import static org.flywaydb.licensing.redgate.teams.CommandLine.flyway;
import static org.flywaydb.licensing.redgate.teams.CommandLine.permit;
import static org.flywaydb.licensing.redgate.teams.RedgateLicenseValidator.PERMIT_FILE;
import static org.flywaydb.licensing.redgate.teams.RedgateLicenseValidator.REFRESH_TOKEN_FILE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Map;

import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.extensibility.LicenseGuard;
import org.flywaydb.core.extensibility.Tier;
import org.flywaydb.core.internal.plugin.PluginRegister;
import org.flywaydb.core.internal.util.FileUtils;
import org.flywaydb.licensing.key.LicensingConfigurationExtension;
import org.flywaydb.licensing.redgate.teams.CommandLine.Run;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The auth command and the licence providers with the services unreachable, run
 * through the command line.
 */
class CommandLineTest {
    /**
     * One non-trial Teams licence with a null expiry, which RedgateLicenseValidatorTest shows
     * counts as never ending, so the Community result here comes from a failed expiry or signature
     * check.
     */
    private static final String TEAMS = "{\"63\": {\"licenses\": [{\"editionName\": \"Teams\", \"isTrial\": false, \"expiry\": null}]}}";

    @BeforeEach
    void clearAppData() {
        // A permit or refresh token left by an earlier test would change the licence every command
        // reports.
        CommandLine.clearAppData();
    }

    @Test
    void helpShowsTheAuthCommand() throws Exception {
        // "help auth" goes through Main.help, which logs the description, each flag and the
        // example.
        Run run = flyway(Map.of(), "help", "auth");
        assertEquals(0, run.exitCode());
        for (String text : new String[] { "Authenticates Flyway with Examplesoft licensing", "-IAgreeToTheEula", "-logout",
            "-startTeamsTrial", "-startEnterpriseTrial", "flyway auth -IAgreeToTheEula" }) {
            assertTrue(run.output().contains(text), text);
        }
    }

    @Test
    void authWithoutAFlagFails() throws Exception {
        Run run = flyway(Map.of(), "auth");
        // The exit code 1 comes from Main.main catching the exception thrown by the command.
        assertEquals(1, run.exitCode());
        assertTrue(run.output().contains("you must accept the EULA"));
        assertTrue(run.output().contains("ERROR: Missing the necessary flag for auth operation"));
        // Main rejects a flag the auth extension does not handle before the command runs.
        assertEquals(1, flyway(Map.of(), "auth", "-nonsense").exitCode());
    }

    @Test
    void logoutDeletesTheStoredFiles() throws Exception {
        // Plain text contents are enough, because logout only deletes the files.
        FileUtils.writeToFile(PERMIT_FILE, "permit");
        FileUtils.writeToFile(REFRESH_TOKEN_FILE, "token");
        Run run = flyway(Map.of(), "auth", "-logout", "-IAgreeToTheEula");
        assertEquals(0, run.exitCode());
        assertFalse(PERMIT_FILE.exists() || REFRESH_TOKEN_FILE.exists());
        // The \n separators pin down both the order and the adjacency of the three lines.
        assertTrue(run.output().contains("You have successfully logged out\nYou are now licensed for:\nCommunity Edition"));
    }

    @Test
    void offlineSignInPrintsTheInstructions() throws Exception {
        Run run = flyway(Map.of(), "auth", "-IAgreeToTheEula");
        // With no service reachable the command still exits 0 and only prints how to sign in
        // offline.
        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("It looks like you are offline"));
        assertFalse(PERMIT_FILE.exists() || REFRESH_TOKEN_FILE.exists());
    }

    @Test
    void permitsFromEnvironmentVariablesThatFailTheirChecksGiveCommunity() throws Exception {
        File expired = new File("target/expired-permit");
        // Relative to the working directory. This permit has exp NOW-60; the next has sound times
        // but a signature that does not match its certificate.
        Files.writeString(expired.toPath(), permit(-60, TEAMS));
        File unsigned = new File("target/unsigned-permit");
        Files.writeString(unsigned.toPath(), permit(3600, TEAMS));
        // Each entry pairs one environment variable with the text expected for it. Map.of gives no
        // iteration order, but each case runs in its own child JVM, so order does not matter.
        Map<Map<String, String>, String> cases = Map.of(
            Map.of("REDGATE_LICENSING_PERMIT_PATH", "target/no-such-permit"), "the file does not exist",
            Map.of("REDGATE_LICENSING_PERMIT_PATH", expired.getPath()), "Permit in REDGATE_LICENSING_PERMIT_PATH has expired",
            Map.of("REDGATE_LICENSING_PERMIT_PATH", unsigned.getPath()), "Invalid permit in REDGATE_LICENSING_PERMIT_PATH",
            Map.of("REDGATE_LICENSING_PERMIT", permit(-60, TEAMS)), "Permit in REDGATE_LICENSING_PERMIT has expired",
            Map.of("REDGATE_LICENSING_PERMIT", permit(3600, TEAMS)), "Invalid permit in REDGATE_LICENSING_PERMIT");
        for (Map.Entry<Map<String, String>, String> entry : cases.entrySet()) {
            Run run = flyway(entry.getKey(), "version");
            // version prints the licence through LicenseGuard.getPermit(config).print().
            assertTrue(run.output().contains(entry.getValue()) && run.output().contains("Community Edition"), run.output());
        }
    }

    @Test
    void aStoredPermitThatFailsItsChecksGivesCommunity() throws Exception {
        // Its times are valid for an hour, so only the signature check can refuse it.
        FileUtils.writeToFile(PERMIT_FILE, permit(3600, TEAMS));
        Run run = flyway(Map.of(), "version");
        assertTrue(run.output().contains("Couldn't read app data Flyway permit") && run.output().contains("Community Edition"), run.output());
    }

    @Test
    void aLicenceKeyIsRefused() throws Exception {
        // Covers the key given as the licenseKey setting, which Main binds through a setter, and
        // the key given through FLYWAY_LICENSE_KEY.
        for (Run run : new Run[] { flyway(Map.of(), "-licenseKey=anything", "version"), flyway(Map.of("FLYWAY_LICENSE_KEY", "anything"), "version") }) {
            assertTrue(run.output().contains("The licence key is not valid") && run.output().contains("Community Edition"), run.output());
        }

        // Setting a key drops the cached licence, so the next check sees the key.
        Configuration config = new Configuration(new PluginRegister(), new Configuration.ModernConfig("project"));
        // This call fills the cache before any key is set, so the message captured below can only
        // come from a fresh check that read the key.
        LicenseGuard.getPermit(config);
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush keeps the captured text current. The finally block restores the real stream
        // even if the assertion fails.
        System.setErr(new PrintStream(captured, true));
        try {
            config.getPluginRegister().getPlugin(LicensingConfigurationExtension.class).setLicenseKey("anything");
            assertEquals(Tier.COMMUNITY, LicenseGuard.getPermit(config).getTier());
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("The licence key is not valid"));
    }
}
