/*
 * Gives the two string slots of a Pair their meaning: item1 is the place name and item2 the
 * address, in constructor order.
 */
package com.ralveto.type;

/** A place name (may be null) and its address, as found by a reverse geocoder. */
public class NameAndAddress extends Pair<String> {

    public NameAndAddress(String name, String address) {
        super(name, address);
    }

    public String getName() {
        return getItem1();
    }

    public String getAddress() {
        return getItem2();
    }
}
