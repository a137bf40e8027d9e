/*
 * Builds random letter-and-digit strings and lower-case hex text.
 */
package org.syvarel.hybridx.utils;

import java.security.SecureRandom;

public class StringUtils {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * A SecureRandom makes nonces hard to predict; one instance is shared by all calls.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A random string of letters and digits, e.g. a request's nonce. */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 letters and digits.
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /** Lower-case hex of the bytes. */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff turns a negative byte into 0 to 255, so -1 gives "ff" and not a
            // sign-extended value.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
