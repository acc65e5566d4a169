/*
 * Holds one product usage record as a Lombok @Data bean, which PurUtils.sendPur serializes to JSON
 * with Jackson. The constructor fixes the product and component identifiers and the product
 * version, and stamps the creation time. Callers supply the event, session, database and licence
 * details.
 */
package org.flywaydb.licensing.redgate.teams;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import lombok.Data;

import org.flywaydb.core.internal.license.VersionPrinter;

@Data
public class PurModel {
    String eventType;
    String createdTimeUtc;
    String sessionUuid;
    String productId;
    String productVersion;
    String databaseType;
    String projectUuid;
    String productEdition;
    String componentId;
    /**
     * Lombok names the getter isTrial(), and Jackson's default naming turns that getter into the
     * JSON key "trial".
     */
    boolean isTrial;
    String databaseHosting;

    public PurModel(String eventType, String sessionUuid, String databaseType,
                    String projectUuid, String productEdition, boolean isTrial, String databaseHosting
    ) {
        this.eventType = eventType;
        // The ISO-8601 text of the UTC clock, taken when the object is built.
        this.createdTimeUtc = LocalDateTime.now(ZoneOffset.UTC).toString();
        this.sessionUuid = sessionUuid;
        this.productId = "flyway";
        this.componentId = "flyway-cli";
        // Read at construction time; it is the same value sent in the ProductVersion request
        // header.
        this.productVersion = VersionPrinter.getVersion();
        this.databaseType = databaseType;
        this.projectUuid = projectUuid;
        this.productEdition = productEdition;
        this.isTrial = isTrial;
        this.databaseHosting = databaseHosting;
    }
}
