/*
 * Null-safe string checks, with null and empty counting alike.
 */
package com.talsaza.femas.common.util;

public class FmStringUtil {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isNullOrEmpty(s);
    }

    /**
     * @return true for a non-empty string of digits only
     */
    public static boolean isNumeric(String s) {
        if (isNullOrEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            // isDigit accepts any Unicode digit, not only 0-9; a sign or decimal point fails the
            // check.
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
