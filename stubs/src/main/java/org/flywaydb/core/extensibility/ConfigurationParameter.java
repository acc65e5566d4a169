package org.flywaydb.core.extensibility;

import lombok.Value;

/**
 * Plain stand-in of the host's description of a flag, shown by help.
 */
@Value
public class ConfigurationParameter {
    String name;
    String description;
    boolean required;
}
