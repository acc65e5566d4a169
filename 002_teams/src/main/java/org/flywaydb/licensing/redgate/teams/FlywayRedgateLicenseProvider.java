/*
 * Loads the permit stored in app data. It prefers a cached permit file while that file is current
 * and its JWT passes the expiry and nbf checks. Otherwise, if a refresh token file exists, it
 * fetches a new JWT online. A permit that parses but whose permit or contract has expired gets one
 * more online attempt. submitPur sends a usage record authenticated with tokens obtained from the
 * stored refresh token.
 */
package org.flywaydb.licensing.redgate.teams;

import static org.flywaydb.core.internal.license.teams.EncryptionConstants.ENCRYPTION_PARAMS;
import static org.flywaydb.licensing.redgate.teams.RedgateLicenseValidator.PERMIT_FILE;
import static org.flywaydb.licensing.redgate.teams.RedgateLicenseValidator.REFRESH_TOKEN_FILE;
import static org.flywaydb.licensing.redgate.teams.RedgateLicenseValidator.getPayload;
import static org.flywaydb.licensing.redgate.teams.RedgateLicenseValidator.getPermitFromPayload;
import static org.flywaydb.licensing.redgate.teams.RedgateLicenseValidator.permitHasNotExpired;
import static org.flywaydb.licensing.redgate.teams.RedgateLicenseValidator.permitNotIssuedBeforeNbf;
import static org.flywaydb.licensing.redgate.teams.RedgateLicenseValidator.validateAndGetPermitFromJWTString;

import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

import java.nio.file.Files;
import java.util.UUID;

import lombok.CustomLog;

import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.extensibility.LicenseGuard;
import org.flywaydb.core.internal.database.base.Database;
import org.flywaydb.core.internal.license.EncryptionUtils;
import org.flywaydb.core.internal.license.FlywayPermit;
import org.flywaydb.core.internal.license.teams.EncryptedFlywayPermit;
import org.flywaydb.core.internal.license.teams.LicenseProvider;
import org.flywaydb.core.internal.util.Pair;

@CustomLog
public class FlywayRedgateLicenseProvider implements LicenseProvider {

    static boolean HAVE_WARNED_ABOUT_NULL_PERMIT = false;

    public EncryptedFlywayPermit fetchPermit(Configuration configuration) {
        boolean refreshTokenExists = REFRESH_TOKEN_FILE.exists();
        FlywayPermit flywayPermit = null;
        try {
            // When neither the permit file nor the refresh token file exists, nothing is tried and
            // null is returned.
            if (PERMIT_FILE.exists() || refreshTokenExists) {
                boolean hasLicense = true;
                // An outdated permit file is not read at all; the code goes straight to an online
                // refresh.
                if (!FlywayPermit.permitFileOutdated(PERMIT_FILE)) {
                    String jwtPermit = Files.readString(PERMIT_FILE.toPath());
                    // The raw JWT's exp and nbf claims are checked before the full validation on
                    // the next line.
                    if (permitHasNotExpired(jwtPermit) && permitNotIssuedBeforeNbf(jwtPermit)) {
                        // if unencrypted permit has not expired return it
                        flywayPermit = validateAndGetPermitFromJWTString(jwtPermit, true);
                        if (flywayPermit == null) {
                            hasLicense = false;
                        }
                    } else { // permit has expired or is not issued before nbf
                        // do online licensing
                        flywayPermit = getPermitFromOnlineLicensingIfHaveRefreshToken(configuration);
                        if (refreshTokenExists && flywayPermit == null) {
                            hasLicense = false;
                        }
                    }
                } else {
                    // do online licensing
                    flywayPermit = getPermitFromOnlineLicensingIfHaveRefreshToken(configuration);
                    if (refreshTokenExists && flywayPermit == null) {
                        hasLicense = false;
                    }
                }

                // This is a second expiry check on the parsed permit itself, covering both permit
                // and contract dates. The refresh may still return null.
                if (flywayPermit != null && (flywayPermit.permitExpired() || flywayPermit.contractExpired())) {
                    //flyway permit has, ironically, expired
                    flywayPermit = getPermitFromOnlineLicensingIfHaveRefreshToken(configuration);
                }
            }
        } catch (Exception ignored) {
            // The exception is swallowed. The method then returns whatever permit was assigned
            // before the failure. For example, if the refresh on the expired-permit path throws,
            // the earlier expired permit is still returned.
            LOG.error("Couldn't read app data Flyway permit. Flyway fell back to Community Edition. To fix this, try rerunning auth");
        }

        return flywayPermit == null ? null : new EncryptedFlywayPermit(flywayPermit, ENCRYPTION_PARAMS);
    }

    /**
     * Reports usage only when a refresh token file exists and non-interactive token retrieval
     * returns tokens. Each call creates a new random session id. The project id is hashed through
     * EncryptionUtils.hashString, with "pur" as its second argument, before it is sent.
     */
    public void submitPur(String eventType, Database database, Configuration config) throws Exception {
        if (REFRESH_TOKEN_FILE.exists()) {
            Pair<AccessToken, RefreshToken> tokens = FlywayOnlineAndOfflineLicensingExecutor
                    .getRedgateLicenseValidator().getTokens(config, false);
            if (tokens == null) {
                return;
            }
            String sessionId = UUID.randomUUID().toString();
            // The tier name and trial flag come from the current permit supplied by LicenseGuard,
            // not from this provider.
            FlywayPermit permit = LicenseGuard.getPermit(config);
            String tierDisplayName = permit.getTier().getDisplayName();
            boolean isTrial = permit.isTrial();
            String hashedProjectId = EncryptionUtils.hashString(config.getModernConfig().getId(), "pur");
            PurUtils.sendPur(eventType, sessionId, database, hashedProjectId, tierDisplayName, isTrial, tokens.getLeft());
        }
    }

    /**
     * Unlike the cached-file path, this path parses the downloaded JWT's payload directly, without
     * a separate exp or nbf check.
     */
    private static FlywayPermit getPermitFromOnlineLicensingIfHaveRefreshToken(Configuration config) throws Exception {
        if (REFRESH_TOKEN_FILE.exists()) {
            String jwtPermit = FlywayOnlineAndOfflineLicensingExecutor.doOnlineLicensing(config, false);
            return getPermitFromPayload(getPayload(jwtPermit), true);
        }
        return null;
    }

    @Override
    public int getPriority() {
        // Fixed priority 3, compared with the value 2 returned by FlywayPATTokenPermitProvider.
        return 3;
    }
}
