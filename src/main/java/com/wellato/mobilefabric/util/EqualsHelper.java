package com.wellato.mobilefabric.util;

import java.util.Arrays;
import java.util.Objects;

/**
 * Shared building blocks for equals and hashCode implementations.
 */
public final class EqualsHelper {

    /**
     * Order matters and null values hash as 0. Pass the same fields, in the same order, that
     * equals compares.
     */
    public static int buildHashCode(Object... values) {
        return Arrays.hashCode(values);
    }

    /**
     * Returns TRUE for the same reference, FALSE for a null or a different class, and null when the
     * fields must be compared.
     */
    public static Boolean preCheckEquals(Object self, Object other) {
        if (self == other) {
            return Boolean.TRUE;
        }
        // Compares exact classes, so a subclass instance never equals a parent instance and equals
        // stays symmetric.
        if (other == null || self == null || self.getClass() != other.getClass()) {
            return Boolean.FALSE;
        }
        return null;
    }

    /**
     * True when the given result is true and each pair of values (this, other) is equal.
     */
    public static boolean checkEquals(boolean result, Object... pairs) {
        if (!result) {
            return false;
        }
        // An odd trailing value has no partner and is ignored.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (!Objects.equals(pairs[i], pairs[i + 1])) {
                return false;
            }
        }
        return true;
    }

    private EqualsHelper() {
    }
}
