/*
 * Provides null-tolerant helpers for equality, ordering, enum lookup and exception inspection,
 * plus a small reflective CSV reader. deserialize(Class, BufferedReader) treats the first line as
 * a header of field names. getFields maps each name to a Field, and each later line becomes one
 * object through deserialize(Class, String, List). That method converts every cell with fromString
 * according to the field's type.
 */
package com.ralveto.util;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Object manipulation.
 */
public class ObjectUtils {
    public static int hashCode(Object value) {
        return (value == null) ? 0 : value.hashCode();
    }

    public static boolean equals(Object a, Object b) {
        if (a == null) {
            return b == null;
        } else {
            return a.equals(b);
        }
    }

    public static String toString(Object value) {
        return (value == null) ? "" : value.toString();
    }

    /**
     * The same reference, including both null, gives 0; null sorts before any value.
     */
    public static <T extends Comparable<T>> int compareTo(T a, T b) {
        if (a == b) {
            return 0;
        } else if (a == null) {
            return -1;
        } else if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }

    /**
     * This method behaves like
     * {@link #compareTo(Comparable, java.lang.Comparable)} just additionally
     * treat null values as big.
     */
    public static <T extends Comparable<T>> int compareToNullAtTheEnd(T a, T b) {
        // Null sorts after any value, the reverse of compareTo.
        if (a == b) {
            return 0;
        } else if (a == null) {
            return 1;
        } else if (b == null) {
            return -1;
        }
        return a.compareTo(b);
    }

    public static <E extends Enum<E>> E valueOf(Class<E> enumType, String name) {
        return ObjectUtils.valueOf(enumType, name, null);
    }

    public static <E extends Enum<E>> E valueOf(Class<E> enumType, String name, E defaultValue) {
        try {
            // A null type or empty name returns the default without a lookup, and an unknown
            // name's exception is caught so the default comes back too.
            return (enumType != null && !StringUtils.isEmpty(name)) ? Enum.valueOf(enumType, name) : defaultValue;
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Find enum value by ordinal.
     */
    public static <E extends Enum<E>> E valueOf(Class<E> enumType, int ordinal) {
        return ObjectUtils.valueOf(enumType, ordinal, null);
    }

    /**
     * Find enum value by ordinal.
     */
    public static <E extends Enum<E>> E valueOf(Class<E> enumType, int ordinal, E defaultValue) {
        if (enumType == null){
            return defaultValue;
        }
        E[] values = enumType.getEnumConstants();
        // For an enum with 3 constants, ordinal 3 or -1 yields the default.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : defaultValue;
    }

    public static String getStackTrace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w, true));
        return w.getBuffer().toString();
    }

    public static Throwable getRootCause(Throwable t) {
        if (t == null) {
            return null;
        }
        Throwable c = t;
        // Walks the cause chain to the innermost Throwable; a Throwable with no cause is returned
        // itself.
        while (c.getCause() != null) {
            c = c.getCause();
        }
        return c;
    }

    public static boolean isTrue(Boolean value) {
        return value == null ? false : value.booleanValue();
    }

    public static <T> List<T> deserialize(Class<T> type, BufferedReader in)
            throws Exception {
        // With an empty stream the header is null, getFields returns no fields, the next readLine
        // is also null, and the result is empty.
        List<Field> fields = getFields(type, in.readLine());
        String line;
        List<T> result = new ArrayList<T>();
        while ((line = in.readLine()) != null) {
            // An empty data line yields a null element in the list.
            result.add(deserialize(type, line, fields));
        }
        return result;
    }

    public static List<Field> getFields(Class<?> type, String line)
            throws Exception {
        List<Field> fields = new ArrayList<Field>();
        if (line == null) {
            return fields;
        }
        for (String fn : StringUtils.fromCsvLine(line)) {
            if ("mId".equals(fn)){
                // mId is looked up only on the direct superclass and made accessible, because
                // getField finds public fields only; a missing mId there throws out of this
                // method.
                Field idField = type.getSuperclass().getDeclaredField("mId");
                idField.setAccessible(true);
                fields.add(idField);
            }
            else {
                try {
                    fields.add(type.getField(fn));
                } catch (NoSuchFieldException e) {
                    // A null entry keeps columns aligned with the data; deserialize skips that
                    // column.
                    fields.add(null);
                }
            }
        }
        return fields;
    }

    public static <T> T deserialize(Class<T> type, String line, List<Field> fields)
            throws Exception {
        if (StringUtils.isEmpty(line)) {
            return null;
        }
        List<String> data = StringUtils.fromCsvLine(line);
        // Every line must have exactly as many cells as the header had names, including the null
        // placeholder columns.
        if (data.size() != fields.size()) {
            throw new Exception("Cannot restore " + type.getSimpleName() + ". Data corrupted.");
        }
        try {
            // This needs a no-argument constructor; any failure here or in setting a field is
            // rethrown with the same message and without the original cause.
            T object = type.newInstance();
            for (int i = 0; i < data.size(); i++) {
                Field field = fields.get(i);
                if (field == null) {
                    continue;
                }
                // An empty cell converts to null, which cannot be set on a primitive field, so
                // such a line fails as corrupted.
                field.set(object, fromString(data.get(i), field.getType()));
            }
            return object;
        } catch (Exception e) {
            throw new Exception("Cannot restore " + type.getSimpleName() + ". Data corrupted.");
        }
    }

    public static Object fromString(String value, Class<?> type) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        if (type.isEnum()) {
            // An unknown constant name yields null rather than an error.
            return valueOf((Class<? extends Enum>) type, value);
        }
        if (type.equals(Boolean.class) || type.equals(Boolean.TYPE)) {
            // Any text other than "true" (ignoring case) becomes false.
            return Boolean.valueOf(value);
        }
        if (type.equals(Integer.class) || type.equals(Integer.TYPE)) {
            return Integer.valueOf(value);
        }
        if (type.equals(Long.class) || type.equals(Long.TYPE)) {
            return Long.valueOf(value);
        }
        if (type.equals(Float.class) || type.equals(Float.TYPE)) {
            return Float.valueOf(value);
        }
        if (type.equals(Double.class) || type.equals(Double.TYPE)) {
            return Double.valueOf(value);
        }
        if (type.equals(Date.class)) {
            // Dates are stored as epoch milliseconds; "1000" gives Date(1000), while "-1" or
            // non-numeric text gives null.
            long time = NumberUtils.toLong(value, -1);
            return (time != -1) ? new Date(time) : null;
        }
        // Any other field type, such as String, receives the raw cell text.
        return value;
    }

    /**
     * Returns first not null value from list of arguments.
     */
    public <T> T firstNotNull(T... value) {
        // A null or empty argument array returns null, as does an array of only nulls.
        if (value == null || value.length == 0) {
            return null;
        }
        for (T item : value) {
            if (item != null) {
                return item;
            }
        }
        return null;
    }
}
