/*
 * Holds one int field that starts at 0 and that add changes in place, so a counter stored once can
 * be increased without replacing it; the Number overrides widen it.
 */
package com.ralveto.type;

/** A int that can be added to, such as a running total kept in a map. */
public class MutableInt extends Number {

    private static final long serialVersionUID = 1L;

    private int value;

    public MutableInt() {
    }

    public void add(int amount) {
        // Overflow wraps without error: adding 1 to Integer.MAX_VALUE gives Integer.MIN_VALUE.
        value += amount;
    }

    @Override
    public int intValue() {
        return value;
    }

    @Override
    public long longValue() {
        return (long) value;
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
