/*
 * Records the distance a vehicle covered in one state on one date, along with the highways used,
 * as a synced database record that can also render itself as a report row. The vehicle reaches
 * JSON only as its server id. A record is synced only once that id exists, a state is set, and the
 * date falls strictly between the valid bounds. Static queries find a vehicle's records by the
 * vehicle's local id, either any single record or the records inside a date range.
 */
package com.ralveto.vel.domain;

import android.content.Context;
import android.text.format.DateFormat;

import com.ralveto.Constants;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.activeandroid.ActiveRecordBase;
import com.ralveto.appshared.activeandroid.annotation.Column;
import com.ralveto.appshared.activeandroid.annotation.Table;
import com.ralveto.type.ReportLine;
import com.ralveto.type.Reportable;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

@Table(name = "StateMileage")
public class StateMileage extends ActiveRecordBase<StateMileage> implements
        Reportable {

    @Column(name = "vehicle")
    @JsonIgnore
    public Vehicle vehicle;

    @Column(name = "date")
    public Date date;

    @Column(name = "mileage")
    public float mileage;

    @Column(name = "state")
    public State state;

    @Column(name = "highways")
    public String highways;

    public StateMileage() {
    }

    public StateMileage(Context context) {
        super(context);
    }

    @Override
    public boolean isGoodToSync() {
        // Both date bounds are exclusive, so a date equal to MIN_VALID_DATE or MAX_VALID_DATE
        // fails the check.
        return date != null
                && vehicle != null
                && vehicle.serverId != null
                && state != null
                && date.after(Constants.MIN_VALID_DATE)
                && date.before(Constants.MAX_VALID_DATE);
    }

    /**
     * The vehicle field is ignored by Jackson and is sent under the "vehicle" key as its server
     * id; setVehicleServerId resolves that id back to a local Vehicle.
     */
    @JsonProperty("vehicle")
    public Long getVehicleServerId() {
        return getServerId(vehicle);
    }

    public void setVehicleServerId(Long id) {
        vehicle = findByServerId(Vehicle.class, id);
    }

    public static StateMileage anyStateMileageOfVehicle(Context context,
            Vehicle v) {
        // The match is on the vehicle's local row id, not on its server id.
        String vehicleIdStr = String.valueOf(v.getId());
        return querySingle(context, StateMileage.class, null, "vehicle = "
                + vehicleIdStr);
    }

    public String toString() {
        return String.valueOf(DateFormat.format(Constants.SHORT_DATE_FORMAT,
                date))
                + " "
                + state
                + ' '
                + Math.round(mileage)
                + CommonPreferences.getUnitSystem().getLength();
    }

    @JsonIgnore
    @Override
    public ReportLine getReportHeader() {
        // The column order here must match toReportLine: date, weekday, state, rounded mileage,
        // highways.
        return new ReportLine().append("Date", "Day", "State", "Mileage",
                "Interstate Highways");
    }

    @Override
    public ReportLine toReportLine(Object param) {
        // The weekday comes from the EEE pattern, for example Mon, and the mileage is rounded, so
        // 12.5 becomes 13.
        return new ReportLine().append(date).append(
                DateFormat.format("EEE", date)).append(state)
                .append(Math.round(mileage)).append(highways);
    }

    @JsonIgnore
    public static List<StateMileage> getAllByVehicleAndDates(Context context,
            Vehicle vehicle, Date fromDate, Date toDate) {
        String vehicleIdStr = String.valueOf(vehicle.getId());
        long fromDateTicks = fromDate.getTime();
        long toDateTicks = toDate.getTime();
        // Dates are compared as epoch milliseconds, with the start inclusive and the end
        // exclusive, and the results are ordered by date; a range from one midnight to the next
        // therefore covers exactly one day.
        return query(context, StateMileage.class, null, "vehicle = "
                + vehicleIdStr + " AND date >= " + fromDateTicks + " AND date < "
                + toDateTicks, "date");
    }

}
