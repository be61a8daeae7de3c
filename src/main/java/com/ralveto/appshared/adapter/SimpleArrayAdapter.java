/*
 * An ArrayAdapter preset for spinners: the closed spinner uses the platform's simple_spinner_item
 * layout, the open list uses its dropdown layout, and each row shows the item's toString().
 */
package com.ralveto.appshared.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner adapter showing each item's toString(). The list is kept by reference, so items added
 * to it later show after notifyDataSetChanged().
 */
public class SimpleArrayAdapter<T> extends ArrayAdapter<T> {

    public SimpleArrayAdapter(Context context, List<T> items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * ArrayAdapter wraps an array in a fixed-size list, so add and remove on this adapter throw.
     */
    public SimpleArrayAdapter(Context context, T[] items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
