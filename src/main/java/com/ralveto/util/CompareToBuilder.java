/*
 * Holds a single comparison result across chained append calls; once a difference is stored, each
 * later append returns at once without comparing, and toComparison returns the result, 0 when
 * every pair was equal.
 */
package com.ralveto.util;

/**
 * Chains comparisons: the first one that is not equal decides, later appends are ignored. Null
 * sorts first and false before true.
 */
public class CompareToBuilder {

    private int comparison;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public CompareToBuilder append(Object lhs, Object rhs) {
        if (comparison == 0 && lhs != rhs) {
            // Identical references, two nulls included, are skipped by the lhs != rhs test;
            // otherwise lhs must be Comparable to rhs or the cast throws.
            comparison = lhs == null ? -1 : rhs == null ? 1 : ((Comparable) lhs).compareTo(rhs);
        }
        return this;
    }

    public CompareToBuilder append(boolean lhs, boolean rhs) {
        if (comparison == 0 && lhs != rhs) {
            // Only the sign matters here: true against false gives 1.
            comparison = lhs ? 1 : -1;
        }
        return this;
    }

    public CompareToBuilder append(int lhs, int rhs) {
        if (comparison == 0 && lhs != rhs) {
            comparison = lhs < rhs ? -1 : 1;
        }
        return this;
    }

    public int toComparison() {
        return comparison;
    }
}
