package com.ralveto.vel.module.statemileage;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralveto.Constants;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.util.DateUtils;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.StateMileage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A class that represents the list of state mileages for display purposes.
 */
public class StateMileageListAdapter extends ArrayAdapter<StateMileage> {
    private static final String MONTH_LABEL_FORMAT = "MMMM yyyy";

    // Static variables.
    private static List<StateMileage> stateMileages = new ArrayList<StateMileage>();

    // Member Variables.
    private final LayoutInflater inflater;
    /**
     * Kept at the start of a month; navigation steps whole months so it stays there.
     */
    private Calendar firstDayOfMonth;

    /**
     * Creates a new StateMileageListAdapter.
     */
    public StateMileageListAdapter(Context context) {
        super(context, R.layout.statemileage_item, stateMileages);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        firstDayOfMonth = Calendar.getInstance();
        firstDayOfMonth = DateUtils.truncate(firstDayOfMonth, Calendar.MONTH);
    }

    /**
     * Refresh the list of state mileages.
     */
    public void refresh(long vehicleId) {
        // Update the adapter.
        Calendar lastDayOfMonth = (Calendar) firstDayOfMonth.clone();
        // Half-open range: from the first of the month up to, but not including, the first of the
        // next month.
        lastDayOfMonth.add(Calendar.MONTH, 1);
        String condition = "date >= " + firstDayOfMonth.getTimeInMillis() + " AND date < " + lastDayOfMonth.getTimeInMillis();
        // 0 means no vehicle filter.
        if (vehicleId != 0) condition += " AND vehicle = " + vehicleId;
        List<StateMileage> someStateMileages = StateMileage.query(getContext(), StateMileage.class, null, condition, "date");

        // The backing list is changed in place; the activity updates the view after refresh.
        stateMileages.clear();
        stateMileages.addAll(someStateMileages);
    }

    /**
     * @return whether there are state mileages available in the next month.
     */
    public boolean hasNextMonth() {
        Calendar lastDayOfMonth = (Calendar) firstDayOfMonth.clone();
        lastDayOfMonth.add(Calendar.MONTH, 1);
        // These existence checks ignore the vehicle filter.
        return StateMileage.querySingle(getContext(), StateMileage.class, null, "date >= " + lastDayOfMonth.getTimeInMillis()) != null;
    }

    /**
     * @return whether there are state mileages available in the previous month.
     */
    public boolean hasPrevMonth() {
        return StateMileage.querySingle(getContext(), StateMileage.class, null, "date < " + firstDayOfMonth.getTimeInMillis()) != null;
    }

    /**
     * Move to next month.
     */
    public void nextMonth() {
        firstDayOfMonth.add(Calendar.MONTH, 1);
    }

    /**
     * Move to prev month.
     */
    public void prevMonth() {
        firstDayOfMonth.add(Calendar.MONTH, -1);
    }

    /**
     * @return the label for the current month.
     */
    public String getMonthLabel() {
        // Full month name followed by a four-digit year.
        return DateFormat.format(MONTH_LABEL_FORMAT, firstDayOfMonth).toString();
    }

    /**
     * Gets the view to display for this list item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Reuses the recycled view when one is given.
        if (view == null) view = inflater.inflate(R.layout.statemileage_item, null);
        StateMileage sm = stateMileages.get(position);

        // Date.
        ((TextView) view.findViewById(R.id.txt_statemileage_item_date)).setText(DateFormat.format(Constants.DATE_LABEL_FORMAT, sm.date));

        // State.
        ((TextView) view.findViewById(R.id.txt_statemileage_item_state)).setText("[" + (sm.vehicle == null ? "" : sm.vehicle.model) + "] " + sm.state);

        // Highways.
        ((TextView) view.findViewById(R.id.txt_statemileage_item_highways)).setText(sm.highways);

        // Mileage.
        ((TextView) view.findViewById(R.id.txt_statemileage_item_mileage)).setText(Math.round(sm.mileage) + " " + CommonPreferences.getUnitSystem().getLength());

        return view;
    }
}
