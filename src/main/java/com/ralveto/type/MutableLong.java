/*
 * Holds one long field that add changes in place, so a total stored once can be increased without
 * replacing it; the Number overrides narrow or widen it by casts.
 */
package com.ralveto.type;

/** A long that can be added to, such as a running total kept in a map. */
public class MutableLong extends Number {

    private static final long serialVersionUID = 1L;

    private long value;

    public MutableLong(long value) {
        this.value = value;
    }

    public void add(long amount) {
        value += amount;
    }

    @Override
    public int intValue() {
        // The cast keeps the low 32 bits, so 4294967297L (2^32 + 1) gives 1.
        return (int) value;
    }

    @Override
    public long longValue() {
        return value;
    }

    @Override
    public float floatValue() {
        return (float) value;
    }

    @Override
    public double doubleValue() {
        return (double) value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
