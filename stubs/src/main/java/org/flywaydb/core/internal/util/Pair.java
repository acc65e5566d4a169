package org.flywaydb.core.internal.util;

import lombok.Value;

/**
 * Plain stand-in of the host's pair.
 */
@Value(staticConstructor = "of")
public class Pair<L, R> {
    L left;
    R right;
}
