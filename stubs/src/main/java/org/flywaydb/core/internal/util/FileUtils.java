package org.flywaydb.core.internal.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.flywaydb.core.api.FlywayException;

/**
 * Plain stand-in of the host's file helpers.
 */
public class FileUtils {
    /**
     * The folder the command line keeps its permit, refresh token and user id in.
     */
    public static File getAppDataFlywayCLILocation() {
        return new File(System.getProperty("user.home"), ".flyway");
    }

    public static void writeToFile(File file, String content) {
        try {
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            Files.writeString(file.toPath(), content);
        } catch (IOException e) {
            throw new FlywayException("Unable to write " + file, e);
        }
    }

    public static void writeUserIdToFile(String userId) {
        if (userId != null) {
            writeToFile(new File(getAppDataFlywayCLILocation(), "user_id"), userId);
        }
    }

    /**
     * The file under the install folder, else the class-path resource of the same name.
     */
    public static String readAsStringFallbackToResource(String installDir, String path) {
        try {
            if (installDir != null && new File(installDir, path).isFile()) {
                return Files.readString(new File(installDir, path).toPath());
            }
            try (InputStream in = FileUtils.class.getClassLoader().getResourceAsStream(path)) {
                if (in == null) {
                    throw new FlywayException("Unable to find resource " + path);
                }
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new FlywayException("Unable to read " + path, e);
        }
    }
}
