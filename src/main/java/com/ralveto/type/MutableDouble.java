/*
 * Holds one double field that add changes in place, so a holder put into a map once can be updated
 * without another put; the Number overrides narrow it by plain casts.
 */
package com.ralveto.type;

/** A double that can be added to, such as a running total kept in a map. */
public class MutableDouble extends Number {

    private static final long serialVersionUID = 1L;

    private double value;

    public MutableDouble(double value) {
        this.value = value;
    }

    public void add(double amount) {
        value += amount;
    }

    @Override
    public int intValue() {
        // The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2; NaN gives 0.
        return (int) value;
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
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
