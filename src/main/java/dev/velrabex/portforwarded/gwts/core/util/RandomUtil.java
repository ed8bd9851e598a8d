package dev.velrabex.portforwarded.gwts.core.util;

import java.security.SecureRandom;

/**
 * Random utilities for subdomain and identifier generation.
 */
public final class RandomUtil {
    private static final char[] ALPHANUM = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
    /**
     * One shared SecureRandom serves all threads.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomUtil() {
    }

    /**
     * Generates a lowercase alphanumeric subdomain of given length.
     *
     * @param length number of characters
     * @return random subdomain
     */
    public static String randomSubdomain(final int length) {
        // The alphabet has 36 symbols, so length 8 gives 36^8, about 2.8e12, values. Zero gives an
        // empty string; a negative length throws.
        final char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = ALPHANUM[RANDOM.nextInt(ALPHANUM.length)];
        }
        return new String(chars);
    }

    /**
     * Generates a short random identifier of length 8.
     */
    public static String shortId() {
        return randomSubdomain(8);
    }
}
