/*
 * Posts a usage record. sendPur builds a PurModel from the event and the optional database, then
 * serializes it with Jackson into UTF-8 JSON bytes. It then opens an authenticated POST connection
 * sized to those bytes, writes the body, and disconnects on exit. The response code and body are
 * never read here.
 */
package org.flywaydb.licensing.redgate.teams;

import static lombok.AccessLevel.PRIVATE;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.oauth2.sdk.token.AccessToken;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import lombok.Cleanup;
import lombok.NoArgsConstructor;

import org.flywaydb.core.internal.database.base.Database;
import org.flywaydb.core.internal.license.VersionPrinter;
import org.flywaydb.core.internal.util.StringUtils;

@NoArgsConstructor(access = PRIVATE)
public class PurUtils {
    private static final String PUR_URL = "https://productusage.vendor.example/v2/productusage";

    public static void sendPur(String eventType, String sessionUuid, Database database, String projectUuid,
                               String productEdition, boolean isTrial, AccessToken token
    ) throws IOException {

        // With a null database, both the type and the hosting stay null, and a default
        // ObjectMapper writes them as JSON nulls.
        String purDatabaseType = database != null ?
                PurUtils.toKebabCase(database.getDatabaseType().getName()) : null;
        String purDatabaseHosting = database != null ? database.getDatabaseHosting() : null;

        PurModel purModel = new PurModel(eventType, sessionUuid, purDatabaseType, projectUuid,
                                         productEdition, isTrial, purDatabaseHosting);

        byte[] out = new ObjectMapper().writeValueAsString(purModel).getBytes(StandardCharsets.UTF_8);

        // Lombok's @Cleanup calls disconnect() when the method exits, whether it returns normally
        // or throws.
        @Cleanup("disconnect") final HttpURLConnection http = getHttpURLConnection(token, out);

        http.connect();
        try (OutputStream os = http.getOutputStream()) {
            os.write(out);
        }
    }

    private static HttpURLConnection getHttpURLConnection(AccessToken token, byte[] out) throws IOException {
        final URLConnection connection = new URL(PUR_URL).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token.getValue());
        connection.setRequestProperty("User-Agent", "Redgate.Flyway");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("ProductCode", AuthConstants.FLYWAY_PRODUCT_CODE);
        connection.setRequestProperty("ProductVersion", VersionPrinter.getVersion());

        final HttpURLConnection http = (HttpURLConnection) connection;
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        // Fixed-length streaming requires the exact body size. Writing more or fewer than
        // out.length bytes makes the request fail.
        http.setFixedLengthStreamingMode(out.length);
        // setRequestProperty replaces the earlier Content-Type value, so the charset-qualified
        // value is the one that is sent.
        http.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        return http;
    }

    /**
     * Runs of whitespace or underscores collapse into one hyphen and the result is lower-cased.
     * For example, "SQL Server" becomes "sql-server" and "My__Db" becomes "my-db". Null or blank
     * names are returned unchanged.
     */
    private static String toKebabCase(String name) {
        return StringUtils.hasText(name) ?
                name.replaceAll("[\\s_]+", "-")
                    .toLowerCase(Locale.ENGLISH) :
                name;
    }
}
