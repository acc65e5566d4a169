package org.flywaydb.core.internal.license;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.CustomLog;
import lombok.Getter;

import org.flywaydb.core.extensibility.Tier;

/**
 * Plain stand-in of the host's permit: the edition a user is licensed for, and until when.
 */
@CustomLog
@Getter
@AllArgsConstructor
public class FlywayPermit implements Serializable {
    /**
     * A stored permit file older than this is refreshed online.
     */
    private static final long PERMIT_FILE_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000L;

    private final String owner;
    private final Date permitExpiry;
    private final Date contractExpiry;
    private final Tier tier;
    private final boolean trial;
    private final boolean driftEnabled;
    private final boolean fromAuth;

    public static boolean permitFileOutdated(File permitFile) {
        return !permitFile.exists() || permitFile.lastModified() < System.currentTimeMillis() - PERMIT_FILE_MAX_AGE_MILLIS;
    }

    public boolean permitExpired() {
        return permitExpiry != null && permitExpiry.before(new Date());
    }

    public boolean contractExpired() {
        return contractExpiry != null && contractExpiry.before(new Date());
    }

    public void print() {
        LOG.info(tier.getDisplayName() + " Edition" + (trial ? " (trial)" : ""));
        if (owner != null) {
            LOG.info("Licensed to " + owner + (contractExpiry != null ? " until " + contractExpiry : ""));
        }
    }
}
