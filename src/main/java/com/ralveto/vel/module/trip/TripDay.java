/*
 * Groups trips into summaries of one day and one vehicle for the trip list and reports.
 * newTripDays cuts the input into runs of the same calendar day, and newSameDayTripDays splits
 * each run by vehicle. The private constructor sorts each group by start odometer and totals
 * deduction, mileage and driving minutes. A TripDay can also copy or delete all its trips, and it
 * renders itself as a report line.
 */
package com.ralveto.vel.module.trip;

import android.text.format.DateFormat;

import com.ralveto.Constants;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.form.MakeCopy;
import com.ralveto.type.ReportLine;
import com.ralveto.type.Reportable;
import com.ralveto.util.CollectionUtils;
import com.ralveto.util.DateUtils;
import com.ralveto.util.ObjectUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class TripDay implements Reportable {
    public final List<Trip> trips;
    /**
     * A linked set keeps first-seen order and drops repeats, so each purpose icon appears once per
     * day.
     */
    public final LinkedHashSet<Integer> purposeRes;// resource ID. NO NULL value
    public Date date;
    public Vehicle vehicle;
    public float deduction;
    public float mileage;
    public long durationMins;

    private TripDay(List<Trip> trips) {
        purposeRes = new LinkedHashSet<Integer>();

        // Sorts the caller's list in place; the reverse-order preference only swaps the arguments.
        if (Preferences.isTripsReverseOrder()) {
            Collections.sort(trips, new Comparator<Trip>() {
                @Override
                public int compare(Trip t1, Trip t2) {
                    return TripDay.compare(t2, t1);
                }
            });
        } else {
            Collections.sort(trips, new Comparator<Trip>() {
                @Override
                public int compare(Trip t1, Trip t2) {
                    return TripDay.compare(t1, t2);
                }
            });
        }
        this.trips = trips;
        for (Trip t : this.trips) {
            if (t.category != null) {
                purposeRes.add(t.category.purpose.resourceId);
            }
            // Date and vehicle come from the first trip after sorting; every trip in the group
            // shares the day and vehicle anyway.
            if (date == null) {
                date = t.date;
            }
            if (vehicle == null) {
                vehicle = t.vehicle;
            }
            deduction += t.getDeduction();
            // With rounding chosen, the total is the sum of each trip's rounded mileage, not a
            // rounded sum.
            mileage += Preferences.showTripMileageDecimal() ? t.getMileage() : t.getMileageRounded();
            durationMins += t.getDurationInMins();
        }
    }

    @Override public String toString() {
        return DateFormat.format(Constants.SHORT_DATE_FORMAT, date) + " - " + CollectionUtils.size(trips) + " trip(s)";
    }

    public static List<TripDay> newTripDays(List<Trip> trips) {
        List<TripDay> rs = new ArrayList<TripDay>();
        List<Trip> sameDayTrips = null;
        Date curDay = null;
        // Input must already be ordered by date: days Mon, Tue, Mon give three runs, so the second
        // Monday becomes a separate TripDay.
        for (Trip t : trips) {
            if (curDay == null) {
                curDay = t.date;
                sameDayTrips = new ArrayList<Trip>();
            } else if (!DateUtils.isSameDay(curDay, t.date)) {
                rs.addAll(newSameDayTripDays(sameDayTrips));

                curDay = t.date;
                sameDayTrips = new ArrayList<Trip>();
            }
            sameDayTrips.add(t);
        }
        // Stays null only for an empty input, which then returns an empty list.
        if (sameDayTrips != null) {
            rs.addAll(newSameDayTripDays(sameDayTrips));
        }
        return rs;
    }

    private static List<TripDay> newSameDayTripDays(List<Trip> sameDayTrips) {
        Map<Vehicle, List<Trip>> map = new HashMap<Vehicle, List<Trip>>();
        for (Trip t : sameDayTrips) {
            // Trips with a null vehicle form their own group; days sharing a date come out in
            // hash-map order, not sorted.
            List<Trip> vTrips = map.get(t.vehicle);
            if (vTrips == null) {
                vTrips = new ArrayList<Trip>();
                map.put(t.vehicle, vTrips);
            }
            vTrips.add(t);
        }
        List<TripDay> rs = new ArrayList<TripDay>();
        for (List<Trip> vTrips : map.values()) {
            rs.add(new TripDay(vTrips));
        }
        return rs;
    }

    private static int compare(Trip t1, Trip t2) {
        // Orders by start odometer; equal odometers fall back to date order.
        int rs = t1.startOdometer - t2.startOdometer;
        if (rs == 0) {
            rs = ObjectUtils.compareTo(t1.date, t2.date);
        }
        return rs;
    }

    /**
     * Each round copies the latest trip set forward: first the originals, then the previous
     * round's copies. When a trip's makeCopies returns 0, the rest of that round is skipped and
     * the helper's count grows by one for the next round. A round that produced copies resets the
     * count to 1. The result is the number of rounds that produced any copy.
     */
    public int makeCopies(MakeCopy mc) {
        MakeCopy copyToMakeBetweenDays = new MakeCopy(1, mc.interval, mc.skipWeekends);
        int nCopied = 0;
        List<Trip> trips = this.trips;
        //Make nCopies
        for (int copyIndex = 0; copyIndex < mc.nCopies; ++copyIndex) {
            List<Trip> copies = new ArrayList<Trip>();
            for (Trip t : trips) {
                int firstCopyIndex = t.makeCopies(copyToMakeBetweenDays, copies);
                if (firstCopyIndex == 0) {
                    //Back down
                    copyToMakeBetweenDays.nCopies++;
                    break;
                }
            }
            if (!copies.isEmpty()) {
                nCopied++;
                copyToMakeBetweenDays.nCopies = 1;
                trips = copies;
            }
        }
        return nCopied;
    }

    public void delete() {
        for (Trip t : trips) {
            t.delete();
        }
    }

    /**
     * Each non-empty tags or notes value is followed by ". "; with none, the result is an empty
     * string.
     */
    public String getTagsNotes() {
        StringBuilder s = new StringBuilder();
        for (Trip t : trips) {
            if (StringUtils.isNotEmpty(t.tags)) {
                s.append(t.tags).append(". ");
            }
            if (StringUtils.isNotEmpty(t.notes)) {
                s.append(t.notes).append(". ");
            }
        }
        return s.toString();
    }

    @Override
    public ReportLine getReportHeader() {
        ReportLine rs = new ReportLine();
        rs.append("Date", "Day", "Mileage (" + CommonPreferences.getUnitSystem().getLength() + ")", "Driving Time");
        return rs;
    }

    @Override
    public ReportLine toReportLine(Object extra) {
        ReportLine rs = new ReportLine();
        // Zero driving time leaves the cell null rather than showing a zero duration.
        rs.append(date).append(DateFormat.format("EEE", date)).append(mileage, 1, false).append(durationMins == 0 ? null : DateUtils.toString(durationMins));
        return rs;
    }
}
