/*
 * Returns false for null. matches() requires the whole string to fit the pattern.
 */
package com.alvovo.tools.utils;

public class ValidateUtils {

    /** 11位数字，以1开头 */
    public static boolean isMobileNo(String mobile) {
        return mobile != null && mobile.matches("1\\d{10}");
    }
}
