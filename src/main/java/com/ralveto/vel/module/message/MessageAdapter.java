/*
 * Fills two-line list rows from Message objects. The base ArrayAdapter inflates or reuses the row
 * and puts toString into text1, then getView overwrites both lines from the message's fields.
 */
package com.ralveto.vel.module.message;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralveto.Constants;
import com.ralveto.web.Message;

import java.util.List;

/**
 * Lists messages, each as its text over its sender and time. The list is kept by reference, so
 * notifyDataSetChanged() shows its current content.
 */
public class MessageAdapter extends ArrayAdapter<Message> {

    public MessageAdapter(Activity activity, List<Message> messages) {
        super(activity, android.R.layout.simple_list_item_2, android.R.id.text1, messages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class does the inflating and reuse; the toString text it puts into text1 is
        // replaced just below.
        View v = super.getView(position, convertView, parent);
        Message m = getItem(position);
        ((TextView) v.findViewById(android.R.id.text1)).setText(m.getText());
        // A missing sender or time is dropped rather than printed as "null". A pending message
        // with both gives "sender  time  (sending)", with two spaces between the parts.
        String sender = m.getSender() == null ? "" : m.getSender() + "  ";
        String time = m.getTime() == null ? "" : Constants.MEDIUM_DATE_SHORT_TIME_FORMAT.format(m.getTime());
        ((TextView) v.findViewById(android.R.id.text2)).setText(sender + time + (m.isPending() ? "  (sending)" : ""));
        return v;
    }
}
