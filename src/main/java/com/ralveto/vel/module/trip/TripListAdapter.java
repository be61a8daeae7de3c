/*
 * Feeds an expandable list with one month of trips: groups are TripDay summaries and children are
 * their trips. firstDayOfMonth marks the shown month. nextMonth and prevMonth only move it, so
 * refresh must run after them, and before the list first asks for counts. refresh queries that
 * month's trips newest first, groups them, and reloads the ids of trips that have receipts.
 * hasNextMonth and hasPrevMonth check for any trip after or before the shown month.
 */
package com.ralveto.vel.module.trip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralveto.Constants;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.util.AndroidUtils;
import com.ralveto.util.CollectionUtils;
import com.ralveto.util.DateUtils;
import com.ralveto.util.NumberUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.ExpenseReceipt;
import com.ralveto.vel.domain.Location;
import com.ralveto.vel.domain.Trip;

import java.util.Calendar;
import java.util.List;

public class TripListAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private List<TripDay> tripDays;
    /**
     * Truncated to the month start; refresh covers from this instant up to, but not including, the
     * same instant one month later.
     */
    private Calendar firstDayOfMonth;
    private final LayoutInflater inflater;
    private static final String MONTH_LABEL_FORMAT = "MMMM yyyy";
    private List<Long> tripIdsHasReceipt;

    public TripListAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        firstDayOfMonth = Calendar.getInstance();
        firstDayOfMonth = DateUtils.truncate(firstDayOfMonth, Calendar.MONTH);
    }

    public void refresh() {
        Calendar cal = (Calendar) firstDayOfMonth.clone();
        cal.add(Calendar.MONTH, 1);
        long fromTime = firstDayOfMonth.getTimeInMillis();
        long toTime = cal.getTimeInMillis();

        // Descending date order keeps each day's trips adjacent, which newTripDays needs to group
        // them correctly.
        List<Trip> trips = Trip.query(context, Trip.class, null,
                "date >= " + fromTime + " AND date < " + toTime, "date DESC");
        tripDays = TripDay.newTripDays(trips);

        tripIdsHasReceipt = ExpenseReceipt.getTripIdsHasReceipt(context);
    }

    public boolean hasNextMonth() {
        Calendar cal = (Calendar) firstDayOfMonth.clone();
        cal.add(Calendar.MONTH, 1);
        // Any trip from the start of the following month onward counts, not only trips in the next
        // month itself.
        long fromTime = cal.getTimeInMillis();
        return Trip.querySingle(context, Trip.class, null,
                "date >= " + fromTime) != null;
    }

    public boolean hasPrevMonth() {
        long toTime = firstDayOfMonth.getTimeInMillis();
        return Trip.querySingle(context, Trip.class, null,
                "date < " + toTime) != null;
    }

    public void nextMonth() {
        firstDayOfMonth.add(Calendar.MONTH, 1);
    }

    public void prevMonth() {
        firstDayOfMonth.add(Calendar.MONTH, -1);
    }

    public String getMonthLabel() {
        CharSequence s = DateFormat.format(MONTH_LABEL_FORMAT, firstDayOfMonth);
        return s.toString();
    }

    /**
     * Finds the group holding an equal trip; returns -1 for null, unsaved or not-in-month trips.
     */
    public int findGroupPos(Trip trip) {
        if (trip == null || trip.isNew()) {
            return -1;
        }
        for (int i = 0; i < tripDays.size(); ++i) {
            List<Trip> trips = tripDays.get(i).trips;
            for (Trip t : trips) {
                if (trip.equals(t)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public int getGroupCount() {
        return tripDays.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return tripDays.get(groupPosition).trips.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return tripDays.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return tripDays.get(groupPosition).trips.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Trip trip = tripDays.get(groupPosition).trips.get(childPosition);
        // Saved trips use their database id; unsaved ones share id 0.
        return trip == null || trip.isNew() ? 0 : trip.getId();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (null == view) {
            view = inflater.inflate(R.layout.trip_day_item, parent, false);
        }
        TripDay td = (TripDay) getGroup(groupPosition);
        // Counts the filled purpose icon slots; getTripDayPurpose maps indexes outside 1 to 3 to
        // the first slot.
        int i = 0;
        ((TextView) view.findViewById(R.id.txt_trip_day_date)).setText(DateFormat.format(Constants.DATE_LABEL_FORMAT, td.date));
        ((TextView) view.findViewById(R.id.txt_trip_day_day)).setText(DateFormat.format("EEE", td.date));
        for (int purposeRes : td.purposeRes) {
            getTripDayPurpose(view, i++).setImageResource(purposeRes);
        }
        // Recycled views keep icons from earlier groups, so unused slots are blanked.
        for (; i < 4; ++i) {
            getTripDayPurpose(view, i).setImageResource(0);
        }
        ((TextView) view.findViewById(R.id.txt_trip_day_vehicle)).setText(td.vehicle == null ? "" : td.vehicle.model);

        ((ImageView) view.findViewById(R.id.img_trip_day_item_receipt)).setImageResource(0);
        for (Trip t : td.trips) {
            if (CollectionUtils.contains(tripIdsHasReceipt, t.getId())) {
                ((ImageView) view.findViewById(R.id.img_trip_day_item_receipt)).setImageResource(R.drawable.ic_camera);
                break;
            }
        }

        // Drops a trailing ".0", so 12.0 shows as "12" while 12.5 stays.
        String s = NumberUtils.toString(td.mileage, 1);
        if (s.endsWith(".0")) {
            s = s.substring(0, s.length() - 2);
        }
        ((TextView) view.findViewById(R.id.txt_trip_day_notes)).setText(s + Preferences.getUnitSystem().getLength() + " " + td.getTagsNotes());
        ((TextView) view.findViewById(R.id.txt_trip_day_deduction)).setText(td.deduction == 0 ? "" : CommonPreferences.currencyString(td.deduction));
        return view;
    }

    private static ImageView getTripDayPurpose(View view, int i) {
        int imgResId;
        switch (i) {
            case 1:
                imgResId = R.id.img_trip_day_purpose2;
                break;
            case 2:
                imgResId = R.id.img_trip_day_purpose3;
                break;
            case 3:
                imgResId = R.id.img_trip_day_purpose4;
                break;
            default:
                imgResId = R.id.img_trip_day_purpose1;
                break;
        }
        return (ImageView) view.findViewById(imgResId);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.trip_item, parent, false);
        }
        TripDay parentTd = (TripDay) getGroup(groupPosition);
        Trip t = (Trip) getChild(groupPosition, childPosition);
        // The per-trip purpose icon is hidden on releases below 6.0 when the day has at most one
        // purpose, since the group row already shows it.
        boolean hideSmallCategoryIcon = parentTd.purposeRes.size() <= 1 //At most one trip category purpose.
                && !AndroidUtils.passMinRelease("6.0");
        ((ImageView) view.findViewById(R.id.img_trip_item_category)).setImageResource(
                hideSmallCategoryIcon || t.category == null ? 0 : t.category.purpose.resourceId);

        StringBuilder s = new StringBuilder();
        // Landscape rows add the start time, if any, and the odometer in brackets before each
        // location.
        if (AndroidUtils.isLandscapeMode(context)) {
            s.append('[');
            if (t.startTime != null) {
                s.append(Constants.SHORT_TIME_FORMAT.format(t.startTime)).append(' ');
            }
            s.append(NumberUtils.toString(t.startOdometer, 6)).append("] ");
        }
        appendLocation(s, t.fromLocation);
        s.append(" ⇨ ");
        if (AndroidUtils.isLandscapeMode(context)) {
            s.append('[');
            if (t.endTime != null) {
                s.append(Constants.SHORT_TIME_FORMAT.format(t.endTime)).append(' ');
            }
            s.append(NumberUtils.toString(t.endOdometer, 6)).append("] ");
        }
        appendLocation(s, t.toLocation);
        ((TextView) view.findViewById(R.id.txt_trip_item_from_to)).setText(s);

        ((ImageView) view.findViewById(R.id.img_trip_item_receipt)).setImageResource(
                CollectionUtils.contains(tripIdsHasReceipt, t.getId()) ? R.drawable.ic_camera : 0);

        ((TextView) view.findViewById(R.id.txt_trip_item_distance)).setText((t == null || t.isFinished())
                ? ((Preferences.showTripMileageDecimal() ? t.getMileageStr() : t.getMileageRounded()) + " " + Preferences.getUnitSystem().getLength() + " ")
                : "running");
        ((TextView) view.findViewById(R.id.txt_trip_item_distance)).setTextColor((t == null || t.isFinished()) ? Color.BLACK : Color.RED);
        return view;
    }

    private void appendLocation(StringBuilder s, Location l) {
        if (l != null) {
            //In landscape, print the name, address or coordinates.
            s.append(AndroidUtils.isLandscapeMode(context) ? l.getNameOrAddressOrCoordinates() : l);
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
