/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.repository.common;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * An item id: "_" followed by 22 URL-safe base64 characters (128 random bits).
 */
public final class UUID {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String value;

    private UUID(String value) {
        this.value = value;
    }

    public static UUID generate() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return new UUID("_" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
    }

    public static UUID valueOf(String value) {
        return new UUID(value);
    }

    public String getUuidValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UUID && ((UUID) other).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
