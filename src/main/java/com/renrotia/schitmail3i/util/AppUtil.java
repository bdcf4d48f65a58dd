/*
 * Null-or-empty check for strings; whitespace-only strings count as non-empty.
 */
package com.renrotia.schitmail3i.util;

public class AppUtil {
    private AppUtil() {}

    public static boolean isEmpty(String str) {
        if (str == null || str.isEmpty()) {
            return true;
        }

        return false;
    }
}
