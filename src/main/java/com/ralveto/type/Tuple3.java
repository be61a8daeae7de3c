/*
 * Adds a third value to Tuple2, so a Tuple3 can be passed wherever a Tuple2 of its first two types
 * is expected.
 */
package com.ralveto.type;

/** Three values of any types. */
public class Tuple3<A, B, C> extends Tuple2<A, B> {

    private final C item3;

    public Tuple3(A item1, B item2, C item3) {
        super(item1, item2);
        this.item3 = item3;
    }

    public C getItem3() {
        return item3;
    }
}
