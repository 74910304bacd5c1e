/*
 * Array helpers.
 */
package com.quabelix.util;

import java.util.Arrays;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * A new array of a's type holding the elements of a, then those of b.
     */
    public static <T> T[] addToArray(T[] a, T[] b) {
        T[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
