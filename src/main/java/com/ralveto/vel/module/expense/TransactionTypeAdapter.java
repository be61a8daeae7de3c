/*
 * Feeds the transaction type spinner with a flat list where a group name header appears before
 * each run of types that share a group. createAdapter builds that list once, and the adapter keeps
 * the same list to tell headers from types. Headers are plain strings, cannot be picked, and use
 * their own layout in the dropdown. Each dropdown view is tagged with its layout id, so a recycled
 * view is only reused for the same layout. getPosition finds a type by its code, so a different
 * instance with the same code still matches.
 */
package com.ralveto.vel.module.expense;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralveto.vel.R;
import com.ralveto.vel.domain.TransactionType;
import com.ralveto.vel.domain.TransactionTypeGroup;

import java.util.ArrayList;
import java.util.List;

public class TransactionTypeAdapter extends ArrayAdapter<Object> {
    private List<Object> objects;
    private final LayoutInflater inflater;

    /**
     * We want to display transaction type groups on the spinner dropdown, so we create our own adapter.
     */
    public static TransactionTypeAdapter createAdapter(final Context context, final List<TransactionType> types) {
        // Relies on types arriving sorted by group: A1, A2 in group G1 and B1 in G2 give ["G1",
        // A1, A2, "G2", B1], but a group that comes back after another group gets a second header.
        List<Object> objects = new ArrayList<Object>();
        TransactionTypeGroup previousGroup = null;
        for (TransactionType type : types) {
            if (type.typeGroup != previousGroup) {
                previousGroup = type.typeGroup;
                objects.add(previousGroup.toString());
            }
            objects.add(type);
        }
        return new TransactionTypeAdapter(context, objects);
    }

    private TransactionTypeAdapter(Context context, List<Object> objects) {
        super(context, android.R.layout.simple_spinner_item, objects);
        this.objects = objects;
        inflater = LayoutInflater.from(context);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Tells the list that some rows, the headers, cannot be selected.
        return false;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        // Headers use their own layout and types use the platform dropdown layout.
        int resource = isHeader(objects.get(position)) ? R.layout.transaction_type_spinner_header : android.R.layout.simple_spinner_dropdown_item;
        return createViewFromResource(inflater, position, view, parent, resource);
    }

    private boolean isHeader(Object item) {
        return !(item instanceof TransactionType);
    }

    @Override
    public boolean isEnabled(int position) {
        // Any row that is not a TransactionType is a header and so cannot be picked.
        return !isHeader(objects.get(position));
    }

    private View createViewFromResource(LayoutInflater inflater, int position, View convertView, ViewGroup parent,
                                        int resource) {
        View view;
        TextView text;

        // The tag stores the layout id, so a header view is never reused for a type row or the
        // other way round.
        if (convertView != null && ((Integer) convertView.getTag()) == resource) {
            view = convertView;
        }
        else {
            view = inflater.inflate(resource, parent, false);
            view.setTag(resource);
        }

        try {
            // Assume the whole resource is a TextView
            text = (TextView) view;
        }
        catch (ClassCastException e) {
            Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", e);
        }

        // Headers are strings and are shown as they are; types show their toString text.
        Object item = getItem(position);
        if (item instanceof CharSequence) {
            text.setText((CharSequence) item);
        }
        else {
            text.setText(item.toString());
        }

        return view;
    }

    @Override
    public int getPosition(Object object) {
        // Headers and other objects are never found.
        if (!(object instanceof TransactionType)) {
            return -1;
        }
        TransactionType transactionType = (TransactionType) object;
        for (int i = 0; i < objects.size(); i++) {
            Object otherObject = objects.get(i);
            // Matches on code instead of identity, so a type loaded separately still finds its
            // row.
            if (otherObject instanceof TransactionType && ((TransactionType) otherObject).code.equals(transactionType.code)) {
                return i;
            }
        }
        return -1;
    }
}
