/*
 * Holds one float field, 0 after the no-argument constructor, that add changes in place so a
 * holder stored once can be updated without replacing it; the Number overrides widen or narrow it
 * by casts.
 */
package com.ralveto.type;

/** A float that can be added to, such as a running total kept in a map. */
public class MutableFloat extends Number {

    private static final long serialVersionUID = 1L;

    private float value;

    public MutableFloat() {
    }

    public MutableFloat(float value) {
        this.value = value;
    }

    public void add(float amount) {
        // Float addition rounds to 24 bits of precision, so adding 1f to 16777216f leaves the
        // value unchanged.
        value += amount;
    }

    @Override
    public int intValue() {
        return (int) value;
    }

    @Override
    public long longValue() {
        return (long) value;
    }

    @Override
    public float floatValue() {
        return value;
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
