/*
 * Static helpers over arrays that accept a null array; contains and previousItem both rest on the
 * private linear indexOf, which compares with equals and matches null to null.
 */
package com.ralveto.util;

import java.io.File;

/** Null-safe array helpers. */
public class ArrayUtils {

    /**
     * Zero-length arrays have no elements to change, so one instance of each can be shared by
     * every caller.
     */
    public static final Class<?>[] EMPTY_CLASS_PARAMETERS = new Class<?>[0];
    public static final Object[] EMPTY_OBJECT_PARAMETERS = new Object[0];
    public static final String[] EMPTY_STRING_ARRAY = new String[0];
    public static final File[] EMPTY_FILE_PARRAY = new File[0];

    /** True when an element equals o; a null array contains nothing. */
    public static boolean contains(Object[] array, Object o) {
        return indexOf(array, o) != -1;
    }

    /** The element at index, or null when the index is out of range. */
    public static <T> T get(T[] array, int index) {
        // Out of range includes negative indexes, so the -1 and -2 that previousItem can pass both
        // give null.
        return array != null && index >= 0 && index < array.length ? array[index] : null;
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(int[] array) {
        return array != null && array.length > 0;
    }

    /** The element before item, or null when item is first or absent. */
    public static <T> T previousItem(T[] array, T item) {
        // Traced: for [a, b, c] and c the index is 2 and the result is b; for a the index 0 gives
        // get(-1), and an absent item gives get(-2); both return null.
        return get(array, indexOf(array, item) - 1);
    }

    private static int indexOf(Object[] array, Object o) {
        // Only the first match counts, so with duplicates previousItem looks before the earliest
        // one.
        for (int i = 0; array != null && i < array.length; i++) {
            if (o == null ? array[i] == null : o.equals(array[i])) {
                return i;
            }
        }
        return -1;
    }
}
