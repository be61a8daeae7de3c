/*
 * Holds two values set once by the constructor; no equals or hashCode is defined, so two tuples
 * with equal items still count as different map keys.
 */
package com.ralveto.type;

/** Two values of any types. */
public class Tuple2<A, B> {

    private final A item1;
    private final B item2;

    public Tuple2(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public A getItem1() {
        return item1;
    }

    public B getItem2() {
        return item2;
    }
}
