/*
 * Implements the auth command. With the logout flag it deletes the stored refresh token and permit
 * files, then prints the permit still in effect. With the EULA flag it can start a trial, obtains
 * a JWT permit online or offline, saves it to the permit file, prints it and sends usage events.
 * With neither flag it logs how to use the flags and fails. Each run happens inside a telemetry
 * span named auth.
 */
package org.flywaydb.licensing.redgate.teams;

import java.util.ArrayList;
import java.util.List;

import org.flywaydb.core.TelemetrySpan;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.extensibility.CommandExtension;
import org.flywaydb.core.extensibility.ConfigurationParameter;
import org.flywaydb.core.extensibility.EventTelemetryModel;
import org.flywaydb.core.extensibility.LicenseGuard;
import org.flywaydb.core.extensibility.Tier;
import org.flywaydb.core.internal.license.FlywayPermit;
import org.flywaydb.core.internal.proprietaryStubs.AuthCommandExtensionStub;
import org.flywaydb.core.internal.util.FileUtils;
import org.flywaydb.core.internal.util.TelemetryUtils;

public class AuthCommandExtension implements CommandExtension {
    private static final Log LOG = LogFactory.getLog(AuthCommandExtension.class);

    public static final String EULA_FLAG = "-IAgreeToTheEula";
    public static final String LOGOUT_FLAG = "-logout";
    public static final String START_ENTERPRISE_TRIAL_FLAG = "-startEnterpriseTrial";
    public static final String START_TEAMS_TRIAL_FLAG = "-startTeamsTrial";

    @Override
    public boolean handlesCommand(final String command) {
        // Matches only the exact command string.
        return AuthCommandExtensionStub.COMMAND.equals(command);
    }

    @Override
    public boolean handlesParameter(final String parameter) {
        // Accepts only these four flags, compared exactly and case-sensitively.
        return EULA_FLAG.equals(parameter) || LOGOUT_FLAG.equals(parameter) ||
               START_TEAMS_TRIAL_FLAG.equals(parameter) || START_ENTERPRISE_TRIAL_FLAG.equals(parameter);
    }

    @Override
    public OperationResult handle(final String command, final Configuration config, final List<String> flags) throws FlywayException {
        // Runs auth inside a telemetry span tied to the telemetry manager from the configuration.
        return TelemetrySpan.trackSpan(new EventTelemetryModel("auth", TelemetryUtils.getTelemetryManager(config)),
            telemetryModel -> auth(config, flags));
    }

    private AuthResult auth(final Configuration config, final List<String> flags) {
        // Null flags skip both branches and end in the instructions and exception below.
        if (flags != null) {
            try {
                // Logout is checked first, so a call carrying both the logout and EULA flags only
                // logs out.
                if (flags.contains(LOGOUT_FLAG)) {
                    clearAuth(config);
                    return new AuthResult(true);
                } else if (flags.contains(EULA_FLAG)) {
                    doAuth(config, determineTrial(flags));
                    return new AuthResult(true);
                }
            } catch (final Exception e) {
                throw new FlywayException("Failed to authenticate with Examplesoft licensing. Please try rerunning auth", e);
            }
        }

        LOG.info(
            "To authenticate, you must accept the EULA to use this product. To accept the EULA, use the '" + AuthCommandExtension.EULA_FLAG +
            "' flag. By using this flag you consent to the Examplesoft EULA found at " +
            "https://www.examplesoft.example/eula");
        LOG.info("Or to log out a previous authentication, use the '" + AuthCommandExtension.LOGOUT_FLAG + "' flag.");
        // Reached when flags is null or holds neither the logout nor the EULA flag, for example
        // only -startTeamsTrial.
        throw new FlywayException("Missing the necessary flag for auth operation");
    }

    @Override
    public String getDescription() {
        return "Authenticates Flyway with Examplesoft licensing";
    }

    @Override
    public List<ConfigurationParameter> getFlags() {
        final List<ConfigurationParameter> flags = new ArrayList<>();
        flags.add(new ConfigurationParameter(EULA_FLAG, "Confirm you consent to the EULA found at https://www.examplesoft.example/eula", true));
        flags.add(new ConfigurationParameter(LOGOUT_FLAG, "Log out a previous authentication", false));
        flags.add(new ConfigurationParameter(START_TEAMS_TRIAL_FLAG, "Start a Teams trial", false));
        flags.add(new ConfigurationParameter(START_ENTERPRISE_TRIAL_FLAG, "Start an Enterprise trial", false));
        return flags;
    }

    @Override
    public String getExample() {
        return "flyway " + AuthCommandExtensionStub.COMMAND + " -IAgreeToTheEula";
    }

    private void doAuth(final Configuration config, final Tier trialTier) throws Exception {
        // Set only after startTrial returns normally, so the trial event below is sent only for a
        // trial started without an exception.
        boolean trialStarted = false;
        if (trialTier != null) {
            FlywayOnlineAndOfflineLicensingExecutor.startTrial(trialTier, config);
            trialStarted = true;
        }

        // A null permit ends the method quietly: nothing is written and no event is sent, yet auth
        // still returns a successful result.
        final String jwtPermit = FlywayOnlineAndOfflineLicensingExecutor.doOnlineOrOfflineLicensing(config);

        if (jwtPermit == null) {
            return;
        }

        // Creates the data folder, with any missing parents, before the write; mkdirs returning
        // false means it could not be made.
        if (!RedgateLicenseValidator.FLYWAY_APP_DATA_FOLDER.exists()) {
            if (!RedgateLicenseValidator.FLYWAY_APP_DATA_FOLDER.mkdirs()) {
                throw new FlywayException("Failed to create a directory to save Flyway permit. Check AppData directory permissions.");
            }
        }

        FileUtils.writeToFile(RedgateLicenseValidator.PERMIT_FILE, jwtPermit);

        // getPermit runs after the permit file has been written, and the permit it returns is the
        // one printed.
        final FlywayPermit flywayPermit = LicenseGuard.getPermit(config, false);

        LOG.info("You are now licensed for:");
        flywayPermit.print();

        if (trialStarted) {
            LicenseGuard.submitPur(config, "trial.started", null);
        }

        // Sent after each successful save, following trial.started when a trial was begun.
        LicenseGuard.submitPur(config, "identity.signed-in", null);
    }

    private void clearAuth(final Configuration config) {
        // Each file is deleted only if present, so logging out with nothing stored still succeeds.
        // The refresh token goes first, so a failure there leaves the permit file untouched.
        if (RedgateLicenseValidator.REFRESH_TOKEN_FILE.exists()) {
            if (!RedgateLicenseValidator.REFRESH_TOKEN_FILE.delete()) {
                throw new FlywayException("Failed to delete the refresh token file");
            }
        }

        if (RedgateLicenseValidator.PERMIT_FILE.exists()) {
            if (!RedgateLicenseValidator.PERMIT_FILE.delete()) {
                throw new FlywayException("Failed to delete the permit file");
            }
        }

        LOG.info("You have successfully logged out");
        LOG.info("You are now licensed for:");
        // Prints whatever permit getPermit returns once the files are gone.
        LicenseGuard.getPermit(config, false).print();
    }

    private Tier determineTrial(final List<String> flags) {
        // Enterprise is checked first, so passing both trial flags starts an Enterprise trial;
        // null means no trial.
        if (flags.contains(START_ENTERPRISE_TRIAL_FLAG)) {
            return Tier.ENTERPRISE;
        } else if (flags.contains(START_TEAMS_TRIAL_FLAG)) {
            return Tier.TEAMS;
        }
        return null;
    }

}
