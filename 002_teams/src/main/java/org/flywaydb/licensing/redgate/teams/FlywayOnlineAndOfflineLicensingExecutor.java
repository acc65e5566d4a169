/*
 * Chooses between online and offline licensing. doOnlineOrOfflineLicensing first probes the
 * identity provider with a short connect. If the provider is reachable, it asks the validator for
 * a JWT permit using the interactive flow. Otherwise it logs where an offline permit can be
 * obtained and returns null. startTrial and doOnlineLicensing are thin entry points that also hand
 * the call to a validator created for that call.
 */
package org.flywaydb.licensing.redgate.teams;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import lombok.CustomLog;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.extensibility.Tier;

@CustomLog
public class FlywayOnlineAndOfflineLicensingExecutor {

    public static void startTrial(Tier trialTier, Configuration config) throws Exception {
        getRedgateLicenseValidator().submitTrial(trialTier, config);
    }

    public static String doOnlineLicensing(Configuration config, boolean useInteractiveFlow) throws Exception {
        return getRedgateLicenseValidator().validateAndGetJWT(config, useInteractiveFlow);
    }

    public static void doOfflineLicensing() {
        LOG.info("It looks like you are offline, please go to:");
        LOG.info("https://permits.vendor.example/offline?productCode=63");
        LOG.info("to retrieve an offline License Permit. " +
                 "For more information about using the offline License Permit, please refer to https://docs.vendor.example/offline-permit");
    }

    /**
     * Only a connection is opened, with a 1.5 second connect timeout, and no response is read. Any
     * IOException, including MalformedURLException from a bad provider URL, counts as offline.
     */
    private static boolean isOnline(Configuration config) {
        try {
            final URL url = new URL(AuthUtils.getIdentityProviderUrlString(config));
            final URLConnection conn = url.openConnection();
            conn.setConnectTimeout(1500);
            conn.connect();
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Returns the JWT string when online and null when offline, so callers must handle null.
     * Checked failures from online licensing are wrapped in FlywayException, which is why the
     * method declares no checked exceptions.
     */
    public static String doOnlineOrOfflineLicensing(Configuration config) {
        if (isOnline(config)) {
            try {
                return doOnlineLicensing(config, true);
            } catch (Exception e) {
                throw new FlywayException(e);
            }
        } else {
            doOfflineLicensing();
            return null;
        }
    }

    /**
     * This package-visible factory builds a new validator on every call, so no validator state
     * carries over between calls.
     */
    static RedgateLicenseValidator getRedgateLicenseValidator() {
        return new RedgateLicenseValidator();
    }
}
