/*
 * Turns GPS distance deltas into per-state, per-day mileage records for truck vehicles. track adds
 * each delta to a distance total kept in GPSTracking and waits until the total reaches the
 * threshold. It then reverse-geocodes the location on a background thread and parses the address
 * with getState and getHighway. The total is converted to the user's unit system, reset, and added
 * to the latest StateMileage or to a new one. A lock on the class object serialises the add in
 * track with the read-and-reset in the background task.
 */
package com.ralveto.vel.module.statemileage;

import android.content.Context;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.util.GPSLocation;
import com.ralveto.appshared.util.LogUtils;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.type.NameAndAddress;
import com.ralveto.util.ArrayUtils;
import com.ralveto.util.DateUtils;
import com.ralveto.util.LocationUtilsAndroid;
import com.ralveto.util.ObjectUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.domain.GPSTracking;
import com.ralveto.vel.domain.State;
import com.ralveto.vel.domain.StateMileage;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;

import java.util.Date;

public class StateMileageTracker {

    // Let's capture at least 5 miles before trying to extract the location.
    private static final float THRESHOLD_METERS = 8046.7197F;

    /**
     * Accumulates deltaDistance and, once the total reaches the threshold or deltaDistance is -1,
     * schedules a background lookup that credits the total to a StateMileage row. It returns
     * early, with nothing written, for a null trip, a total below the threshold, or a vehicle that
     * is missing or not a truck. If trip.vehicle is null, it falls back to the first vehicle the
     * query finds with truck = 1.
     */
    public void track(Trip trip, final GPSLocation location, float deltaDistance) {
        if (trip == null)
            return;
        final GPSTracking gpsTracking = new GPSTracking(trip.getContext());
        // The lock makes this read-add-write atomic with the read-and-reset in the background
        // task, so no concurrent delta is overwritten.
        synchronized (StateMileageTracker.class) {
            gpsTracking.setStateMileageAccumulatedDistance(gpsTracking.getStateMileageAccumulatedDistance() + deltaDistance);
        }
        // Only look up the location once the accumulated distance reaches the threshold, or when the delta is -1.
        if (gpsTracking.getStateMileageAccumulatedDistance() < THRESHOLD_METERS && deltaDistance != -1.0F)
            return;
        final Context context = trip.getContext();
        // Only trucks track State Mileage.
        final Vehicle vehicle = trip.vehicle != null ? trip.vehicle
                : Vehicle.querySingle(context, Vehicle.class, null,
                        "truck = 1");
        if (vehicle == null || !vehicle.truck)
            return;

        ViewUtils.runBackground(context, new Runnable() {
            @Override
            public void run() {
                String strAddress = null;
                // Any exception from the lookup is swallowed and leaves strAddress null, which
                // clears the state below.
                try {
                    NameAndAddress address;
                    address = LocationUtilsAndroid.findAddress(context, location.getLatitude(), location.getLongitude());
                    if (address != null && StringUtils.isNotEmpty(address.getAddress())) {
                        strAddress = address.getAddress();
                        LogUtils.log(context, "[StateMileageTracker] Found address '" + strAddress + "' from " + location);
                    }
                } catch (Exception e) {
                }
                // Returning here, or below when no state is found, leaves the accumulated distance
                // as it is. The next call to track is then already over the threshold and retries
                // the lookup with a newer location.
                if (StringUtils.isEmpty(strAddress)) {
                    gpsTracking.setState(null);
                    return;
                }
                State state = getState(strAddress);
                LogUtils.log(context, "[StateMileageTracker] Found state '" + state + "' from " + strAddress);
                gpsTracking.setState(state);
                if (state == null) {
                    return;
                }
                String highway = getHighway(strAddress);
                LogUtils.log(context, "[StateMileageTracker] Found highway '" + highway + "' from " + strAddress);
                float stateMileageOdometer;
                // Reading and zeroing under the same lock as the add in track means a concurrent
                // delta lands in either this total or the next one.
                synchronized (StateMileageTracker.class) {
                    stateMileageOdometer = CommonPreferences.getUnitSystem().getMileage(gpsTracking.getStateMileageAccumulatedDistance());
                    gpsTracking.setStateMileageAccumulatedDistance(0);
                }
                LogUtils.log(context, "[StateMileageTracker] Accumulated mileage: '" + stateMileageOdometer);
                // Add to the most recent StateMileage if it is for the same state and same day,
                // otherwise create a new StateMileage for this day/state.
                StateMileage stateMileage = StateMileage.last(context, StateMileage.class);
                // The day is compared with the current time, not with the time the location was
                // recorded.
                boolean sameState = stateMileage != null && stateMileage.state == state;
                boolean sameDay = stateMileage != null && DateUtils.isSameDay(stateMileage.date, new Date());
                if (stateMileage == null || !(sameState && sameDay)) {
                    // Inside this branch the test reduces to stateMileage != null. For example,
                    // with 10 miles accumulated, a last entry for another state today, and the
                    // truck now in a new state, the old entry gets 5 miles and is saved, and the
                    // new entry starts with 5. With no previous entry, the new entry gets all 10.
                    if (stateMileage != null && (!sameState || !sameDay)) {
                        // Split the distance in half between the previous and the new entry.
                        stateMileageOdometer /= 2;
                        stateMileage.mileage += stateMileageOdometer;
                        stateMileage.save();
                    }
                    stateMileage = new StateMileage(context);
                    stateMileage.date = new Date();
                    stateMileage.vehicle = vehicle;
                    stateMileage.state = state;
                    stateMileage.mileage = stateMileageOdometer;
                    stateMileage.highways = highway;
                } else {
                    stateMileage.mileage += stateMileageOdometer;
                    // highways is a ", "-separated list, and a highway is appended only if it is
                    // not already in that list.
                    if (highway != null && !ArrayUtils.contains(StringUtils.split(stateMileage.highways, ", "), highway))
                        stateMileage.highways = stateMileage.highways != null ? stateMileage.highways + ", " + highway : highway;
                }
                stateMileage.save();
            }
        });
    }

    /** Using Address data, attempt to retrieve the State code. */
    static State getState(String strAddress) {
        if (StringUtils.isEmpty(strAddress))
            return null;
        String[] arr = StringUtils.split(strAddress, " ,.;-\n\r");
        if (ArrayUtils.isEmpty(arr))
            return null;

        // Check only the last few elements of the address string.

        // Index of the last element.
        int index = arr.length - 1;
        // Max number of elements to check.
        int max = 4;

        // For example, "12 Main St, Springfield, IL 62701, USA" checks "USA" and "62701" (wrong
        // length), then "IL". It returns the State that valueOf gives for "IL", if there is one.
        for (int i = 0; i < max && index >= 0; i++, --index) {
            String codeToCheck = arr[index];
            if (codeToCheck != null && codeToCheck.length() == 2) { // Assume State code is 2 characters.
                State state = ObjectUtils.valueOf(State.class, codeToCheck);
                if (state != null)
                    return state;
            }
        }
        return null;
    }

    /**
     * Looks for an interstate number, first right after the first capital 'I' in the address, then
     * after the word "Interstate" or "Highway". strAddress must not be null; track only calls this
     * after its empty check.
     */
    protected String getHighway(String strAddress) {
        int index = strAddress.indexOf('I');
        // I followed by numbers
        if (index != -1 && index < strAddress.length() - 1) {
            // For example, "I-80, Reno, NV" gives index 0 and digits "-80, Reno, NV".
            // indexOfAnyBut returns 3 at the comma, so the result is substring(0, 4), which is
            // "I-80". When 'I' starts a word such as "Interstate", indexOfAnyBut returns 0, and
            // the code falls through to the word search.
            String digits = strAddress.substring(index + 1);
            int indexOfAny = StringUtils.indexOfAnyBut(digits, "-0123456789");
            if (indexOfAny == -1) {// I to the end
                return strAddress.substring(index);
            }
            else if (indexOfAny > 0 && indexOfAny - index < 6) {
                return strAddress.substring(index, indexOfAny + index + 1);
            }
        }
        // Ex: Interstate Highway 376 Highway 18
        index = strAddress.indexOf("Interstate");
        if (index == -1)
            index = strAddress.indexOf("Highway");
        if (index == -1)
            return null;
        Integer num = StringUtils.nextInteger(strAddress, index);
        // Numbers of 1000 or more are rejected, which keeps larger figures from being reported as
        // highways.
        return num == null || num.intValue() >= 1000 ? null : "I" + num;
    }
}
