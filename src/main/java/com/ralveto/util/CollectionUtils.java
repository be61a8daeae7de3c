/*
 * Static list helpers that accept null collections. The add methods create a list when given null
 * and return the list the caller must keep; the collect and size helpers treat null as empty.
 * MatchingCondition is the shared callback: binarySearch steers by its sign, and collect keeps the
 * items for which it returns 0.
 */
package com.ralveto.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Null-safe collection helpers. */
public class CollectionUtils {

    /** Tells how an item stands against what is looked for: 0 matches. */
    public interface MatchingCondition<T> {
        /**
         * binarySearch also uses the sign, with positive meaning the item comes before the target;
         * collect only tests for 0.
         */
        int compare(T item);
    }

    /** Adds item, creating the list when it is null; returns the list. */
    public static <T> List<T> add(List<T> list, T item) {
        // The caller must keep the returned list, since a new one is made for null; a non-null
        // list is changed in place and returned.
        if (list == null) {
            list = new ArrayList<T>();
        }
        list.add(item);
        return list;
    }

    /** Adds items to list itself (a new list when list is null) and returns it. */
    public static <T> List<T> addAll(List<T> list, Collection<? extends T> items) {
        // Null items leaves list as given, even when list is null, so the result can still be
        // null.
        if (items != null) {
            if (list == null) {
                list = new ArrayList<T>();
            }
            list.addAll(items);
        }
        return list;
    }

    /** Like addAll, but skips the items the list already contains. */
    public static <T> List<T> addAllUnique(List<T> list, Collection<? extends T> items) {
        if (items != null) {
            if (list == null) {
                list = new ArrayList<T>();
            }
            // Duplicates inside items are skipped too, because each added item is already in the
            // list for the next check; each contains scans the list, so the cost grows with both
            // sizes.
            for (T item : items) {
                if (!list.contains(item)) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * Binary search of a list ordered so that condition gives a positive number for the items
     * before the one looked for (e.g. sorted by date descending, compare = sign(item.date - date)).
     * Returns the index of a match, or -(insertion point + 1).
     */
    public static <T> int binarySearch(List<? extends T> list, MatchingCondition<? super T> condition) {
        // Example: for dates [10, 8, 5] sorted descending, searching 8 with compare = sign(item -
        // 8) finds mid 1 and returns 1; searching 7 ends with low 2 and returns -3.
        int low = 0, high = list.size() - 1;
        while (low <= high) {
            // The unsigned shift halves the sum without overflowing into a negative index for very
            // large bounds.
            int mid = (low + high) >>> 1;
            int c = condition.compare(list.get(mid));
            if (c > 0) {
                low = mid + 1;
            } else if (c < 0) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        // -(low + 1) keeps even insertion point 0 negative, as -1; the caller recovers the point
        // as -result - 1.
        return -(low + 1);
    }

    /** The items for which condition gives 0, in order; never null. */
    public static <T> List<T> collect(Collection<T> items, MatchingCondition<? super T> condition) {
        List<T> ret = new ArrayList<T>();
        if (items != null) {
            for (T item : items) {
                // The condition is called once per item, in iteration order.
                if (condition.compare(item) == 0) {
                    ret.add(item);
                }
            }
        }
        return ret;
    }

    /** The value of field in each item, in order; never null. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> collect(Collection<?> items, Field field) {
        List<T> ret = new ArrayList<T>();
        try {
            if (items != null) {
                for (Object item : items) {
                    // The cast is unchecked at runtime, so a wrong T surfaces later as a
                    // ClassCastException where the caller reads an element.
                    ret.add((T) field.get(item));
                }
            }
        } catch (IllegalAccessException e) {
            // Access failures are rethrown unchecked, so a private field needs setAccessible(true)
            // before the call.
            throw new RuntimeException(e);
        }
        return ret;
    }

    /** What method returns for each item, in order; never null. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> collect(Collection<?> items, Method method) {
        List<T> ret = new ArrayList<T>();
        try {
            if (items != null) {
                for (Object item : items) {
                    // invoke passes no arguments, so method must take none; for a static method
                    // item is ignored.
                    ret.add((T) method.invoke(item));
                }
            }
        } catch (Exception e) {
            // Any failure, including an exception thrown by the method itself (wrapped in
            // InvocationTargetException), becomes a RuntimeException and stops the collection.
            throw new RuntimeException(e);
        }
        return ret;
    }

    public static boolean contains(Collection<?> c, Object o) {
        return c != null && c.contains(o);
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    public static int size(Collection<?> c) {
        return c == null ? 0 : c.size();
    }

    /** String.valueOf of each item, in order. */
    public static String[] toStringArray(Collection<?> c) {
        // Sized with size(c), so null gives an empty array; null elements become the text "null"
        // through String.valueOf.
        String[] ret = new String[size(c)];
        int i = 0;
        if (c != null) {
            for (Object o : c) {
                ret[i++] = String.valueOf(o);
            }
        }
        return ret;
    }
}
