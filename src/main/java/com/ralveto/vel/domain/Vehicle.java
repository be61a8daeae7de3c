/*
 * Stores a vehicle record that trips, expenses, fuel purchases and state mileage rows point to,
 * and works out its current odometer from a calibrated OBD distance counter or from trip history.
 * mergeAndDelete repoints those child rows to another vehicle before removing this one.
 */
package com.ralveto.vel.domain;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.ralveto.appshared.activeandroid.ActiveRecordBase;
import com.ralveto.appshared.activeandroid.annotation.Column;
import com.ralveto.appshared.activeandroid.annotation.Table;
import com.ralveto.appshared.form.NumberFormContainer;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.util.CompareToBuilder;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.module.setting.SettingsActivity;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

@Table(name = "Vehicles")
public class Vehicle extends ActiveRecordBase<Vehicle> implements Comparable<Vehicle>
{
    @Column(name = "year")
    public int year;

    @Column(name = "make")
    public String make;

    @Column(name = "model")
    public String model;

    /**
     * Adds a tractor-trailer label in toString and is the flag hasTrucks looks for.
     */
    @Column(name = "truck")
    public boolean truck;

    @Column(name = "plate")
    public String plate;

    @Column(name = "state")
    public String state;

    @Column(name = "vin")
    public String vin;

    /**
     * getAllActiveVehicles skips vehicles with this set; compareTo uses it as the first sort key.
     */
    @Column(name = "disabled")
    public boolean disabled;

    @Column(name = "linked")
    public boolean linked;

    /**
     * Counter reading recorded at calibration; together with obdOdometer it anchors
     * getCurrentOBDOdometer, which returns null unless both are set.
     */
    @Column(name = "obdDistance")
    public Integer obdDistance;

    /**
     * Odometer value that matched obdDistance at calibration; live counter readings are added to
     * it as an offset.
     */
    @Column(name = "obdOdometer")
    public Integer obdOdometer;

    public Vehicle()
    {
    }

    public Vehicle(Context context)
    {
        super(context);
    }

    @JsonIgnore
    public String getYearMakeModel()
    {
        return year + " " + make + " " + model;
    }

    @JsonIgnore
    public String getMakeModel()
    {
        return make + " " + model;
    }

    @JsonIgnore
    public String getYearModel()
    {
        return year + " " + model;
    }

    @JsonIgnore
    public boolean isDefault()
    {
        // The null check keeps an unsaved vehicle from ever being reported as the default.
        return getId() != null && Preferences.getDefaultVehicleId(getContext()) == getId();
    }

    @Override
    public String toString()
    {
        // The year is always first; every other part is appended, with a leading space, only when
        // present. For example year 2012, empty make, model "X" and plate "ABC" give "2012 X ABC".
        final StringBuilder buf = new StringBuilder();
        buf.append(this.year);
        if (StringUtils.isNotEmpty(this.make))
        {
            buf.append(' ');
            buf.append(this.make);
        }
        if (StringUtils.isNotEmpty(this.model))
        {
            buf.append(' ');
            buf.append(this.model);
        }
        if (this.truck)
        {
            buf.append(" (Tractor Trailer)");
        }
        if (StringUtils.isNotEmpty(this.plate))
        {
            buf.append(' ');
            buf.append(this.plate);
        }
        if (StringUtils.isNotEmpty(this.state))
        {
            buf.append(' ');
            buf.append(this.state);
        }
        if (StringUtils.isNotEmpty(this.vin))
        {
            buf.append(' ');
            buf.append(this.vin);
        }
        if (this.disabled)
        {
            buf.append(" (disabled)");
        }
        if (isDefault())
        {
            buf.append(" [default]");
        }

        return buf.toString();
    }

    @Override
    public int compareTo(Vehicle o)
    {
        // The other vehicle's values go first in each pair, reversing the order each key would get
        // with this vehicle's first; year only breaks ties between vehicles with the same disabled
        // flag.
        return new CompareToBuilder()
                .append(o.disabled, this.disabled)
                .append(o.year, this.year)
                .toComparison();
    }

    @JsonIgnore
    public static List<Vehicle> getAllActiveVehicles(Context context)
    {
        // The null test treats rows whose disabled column was never written as active.
        return query(context, Vehicle.class, null, "disabled is null or disabled = 0");
    }

    @JsonIgnore
    public static String[] getAllYearModels(Context context)
    {
        // Includes disabled vehicles, and each array slot matches the query's order, so index i
        // refers to the i-th vehicle returned.
        final List<Vehicle> vehicles = query(context, Vehicle.class);
        final String[] yearModels = new String[vehicles.size()];
        for (int i = 0; i < yearModels.length; i++)
        {
            yearModels[i] = vehicles.get(i).getYearModel();
        }

        return yearModels;
    }

    /**
     * Checks only active vehicles and stops at the first truck found.
     */
    public static boolean hasTrucks(Context ctx)
    {
        for (Vehicle vehicle : getAllActiveVehicles(ctx))
        {
            if (vehicle.truck)
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isGoodToSync()
    {
        return true;
    }

    public void mergeAndDelete(Vehicle into)
    {
        // An unsaved vehicle or a merge into itself does nothing.
        if (isNew() || equals(into))
            return;

        // Each child row is saved with the target vehicle before delete() runs, so none of them is
        // left pointing at the removed row.
        for (StateMileage mileage : ActiveRecordBase.query(getContext(), StateMileage.class, null,
                "vehicle = " + getId()))
        {
            mileage.vehicle = into;
            mileage.save();
        }

        for (Trip trip : ActiveRecordBase.query(getContext(), Trip.class, null, "vehicle = " + getId()))
        {
            trip.vehicle = into;
            trip.save();
        }

        for (Expense expense : ActiveRecordBase.query(getContext(), Expense.class, null, "vehicle = " + getId()))
        {
            expense.vehicle = into;
            expense.save();
        }

        for (Gas gas : ActiveRecordBase.query(getContext(), Gas.class, null, "vehicle = " + getId()))
        {
            gas.vehicle = into;
            gas.save();
        }

        delete();
    }

    /**
     * Converts a raw OBD distance reading into an odometer value relative to the stored
     * calibration pair. Example: obdDistance 65000, obdOdometer 40000 and a reading of 200 wrap to
     * 65736, so diff is 736; diff times 1000 goes to the unit system's getMileage, 0.25 is added
     * and the result rounded, so 457.3 becomes 458 and 40458 is returned.
     */
    @JsonIgnore
    public Integer getCurrentOBDOdometer(final Activity ctx, final NumberFormContainer odometerField,
            int obdDistanceNow)
    {
        if (obdDistance == null || obdOdometer == null)
            return null;

        // A reading of 65535 only raises the alert and is not wrapped, so the difference is taken
        // from 65535 itself; with a null Activity this branch is skipped and the wrap check below
        // runs instead.
        if (obdDistanceNow == 65535 && ctx != null)
            ViewUtils.alert(ctx, "Distance counter maxed out",
                    "The vehicle's distance counter has maxed out. Please take a moment to use Torque Pro app, clear the fault codes, and re-calibrate in TripLog.",
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            SettingsActivity.setupVehicleOdometer(ctx, odometerField);
                        }
                    });
        else if (obdDistanceNow < obdDistance)
        {
            // 16-bit distance counter wrapped around
            obdDistanceNow += 65536;
            // The wrap adjustment is applied even without an Activity; only the prompt to
            // recalibrate needs one.
            if (ctx != null)
                ViewUtils
                        .alert(ctx,
                                "Distance counter reset",
                                "The vehicle's distance counter has been reset. Please take a moment to re-calibrate your OBD device.",
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        SettingsActivity.setupVehicleOdometer(ctx, odometerField);
                                    }
                                });

        }

        final int diff = obdDistanceNow - obdDistance;
        return obdOdometer
                + Math.round(Preferences.getUnitSystem().getMileage(diff * 1000) + 0.25f);
    }

    /**
     * Returns the larger of the last trip's end odometer and the configured initial odometer, for
     * example 1200 and 1500 give 1500; a null vehicle gives 0, and with no trips the initial value
     * is used.
     */
    @JsonIgnore
    public static int getCurrentOdometer(Context ctx, Vehicle vehicle)
    {
        if (vehicle == null)
            return 0;

        final Trip lastTrip = Trip.lastTrip(ctx, vehicle);
        return Math
                .max(lastTrip != null ? lastTrip.endOdometer : 0,
                        Preferences.getVehicleInitialOdometer(ctx, vehicle.getId()));
    }
}
