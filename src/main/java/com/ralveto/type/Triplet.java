/*
 * Narrows Tuple3 so that all three items share one type parameter.
 */
package com.ralveto.type;

/** Three values of one type. */
public class Triplet<T> extends Tuple3<T, T, T> {

    public Triplet(T item1, T item2, T item3) {
        super(item1, item2, item3);
    }
}
