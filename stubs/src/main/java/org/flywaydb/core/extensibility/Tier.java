package org.flywaydb.core.extensibility;

/**
 * Plain stand-in of the host's editions, lowest first.
 */
public enum Tier {
    COMMUNITY("Community"),
    TEAMS("Teams"),
    ENTERPRISE("Enterprise");

    private final String displayName;

    Tier(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
