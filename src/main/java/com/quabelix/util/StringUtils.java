/*
 * String helpers.
 */
package com.quabelix.util;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * Matching is case-sensitive, so callers lowercase the text first; an empty suffixes array
     * gives false.
     */
    public static boolean endsWithAny(String text, String[] suffixes) {
        for (String suffix : suffixes) {
            if (text.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }
}
