/*
 * Narrows Tuple2 so that both items share one type parameter.
 */
package com.ralveto.type;

/** Two values of one type. */
public class Pair<T> extends Tuple2<T, T> {

    public Pair(T item1, T item2) {
        super(item1, item2);
    }
}
