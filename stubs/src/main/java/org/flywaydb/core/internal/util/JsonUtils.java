package org.flywaydb.core.internal.util;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Plain stand-in of the host's shared JSON mapper.
 */
public class JsonUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static ObjectMapper getJsonMapper() {
        return MAPPER;
    }
}
