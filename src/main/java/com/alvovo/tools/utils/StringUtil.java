/*
 * Null-tolerant string helpers. isEmpty treats a string of spaces as not empty.
 */
package com.alvovo.tools.utils;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /** null → "" */
    public static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }
}
