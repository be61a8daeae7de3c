/*
 * Stores one vehicle or category expense as a database row and builds the lists, reports and sync
 * checks the app derives from these rows. Vehicle, category and location links are exchanged in
 * JSON as server ids, through getter and setter pairs, instead of as nested objects. Static
 * queries read distinct sub-types, merchants and tags across all rows; subtype and merchant values
 * are pulled out of the query results with reflected fields. Saving clears whichever of the
 * vehicle-side or category-side fields the transaction type does not use. Deleting an expense
 * first deletes its receipt and gas rows.
 */
package com.ralveto.vel.domain;

import android.content.Context;
import android.text.format.DateFormat;

import com.ralveto.Constants;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.activeandroid.ActiveRecordBase;
import com.ralveto.appshared.activeandroid.ActiveRecordUtils;
import com.ralveto.appshared.activeandroid.annotation.Column;
import com.ralveto.appshared.activeandroid.annotation.Table;
import com.ralveto.appshared.form.MakeCopy;
import com.ralveto.type.Interval;
import com.ralveto.type.ReportLine;
import com.ralveto.type.Reportable;
import com.ralveto.util.CollectionUtils;
import com.ralveto.util.CountMap;
import com.ralveto.util.DateUtils;
import com.ralveto.util.NumberUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.module.receipt.ReceiptUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Expenses.
 */
@Table(name = "Expense")
public class Expense extends ActiveRecordBase<Expense> implements Reportable {

    private static final String SUBTYPE_FIELD_NAME = "subType";
    private static final String MERCHANT_FIELD_NAME = "merchant";
    /**
     * Resolved once in the static block and used by allSubTypes and allMerchants to pull each
     * column value out of the queried rows.
     */
    private static final Field SUBTYPE_FIELD;
    private static final Field MERCHANT_FIELD;

    @Column(name = "vehicle")
    @JsonIgnore
    public Vehicle vehicle;
    @Column(name = "date")
    public Date date;
    @Column(name = "type")
    public String type;
    @Column(name = "cost")
    public float cost;

    @Column(name = "receipts")
    @JsonIgnore
    public int[] legacyReceipts;
    @Column(name = "category")
    @JsonIgnore
    public Category category;
    @Column(name = "subType")
    public String subType;
    @Column(name = "tax")
    public float tax;
    @Column(name = "method")
    public String method;
    @Column(name = "merchant")
    public String merchant;
    @Column(name = "tags")
    public String tags;
    @Column(name = "notes")
    public String notes;
    @Column(name = "odometer")
    public Integer odometer;
    @Column(name = "reminder")
    public boolean reminder;
    @Column(name = "reminderMileage")
    public Integer reminderMileage;
    @Column(name = "reminderInterval")
    public Interval reminderInterval;
    @Column(name = "reminderNumIntervals")
    public Integer reminderNumIntervals;
    @Column(name = "location")
    @JsonIgnore
    public Location location;

    static {
        // getField only finds public fields, so renaming or hiding subType or merchant makes class
        // initialization fail with this exception.
        try {
            SUBTYPE_FIELD = Expense.class.getField(SUBTYPE_FIELD_NAME);
            MERCHANT_FIELD = Expense.class.getField(MERCHANT_FIELD_NAME);
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    public Expense() {
    }

    public Expense(Context context) {
        super(context);
    }

    @Override
    public boolean isGoodToSync() {
        // Needs a date and a type, plus a vehicle or a category that already has a server id, and
        // a date strictly between the two bounds; a date equal to either bound is rejected.
        return date != null && type != null
                && (vehicle != null && vehicle.serverId != null
                || category != null && category.serverId != null)
                && (date.after(Constants.MIN_VALID_DATE) && date.before(Constants.MAX_VALID_DATE));
    }

    @JsonIgnore
    public List<ExpenseReceipt> getReceipts() {
        return getMany(ExpenseReceipt.class, "expense");
    }

    ///////////////////  VEHICLE \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\


    @JsonProperty("vehicle")
    public Long getVehicleServerId() {
        return getServerId(vehicle);
    }

    public void setVehicleServerId(Long serverId) {
        vehicle = findByServerId(Vehicle.class, serverId);
    }

    ///////////////////  CATEGORY  \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\

    @JsonProperty("category")
    public Long getCategoryServerId() {
        return getServerId(category);
    }

    public void setCategoryServerId(Long serverId) {
        category = findByServerId(Category.class, serverId);
    }

    ///////////////////  LOCATION \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\

    @JsonProperty("location")
    public Long getLocationServerId() {
        return getServerId(location);
    }

    public void setLocationServerId(Long serverId) {
        location = findByServerId(Location.class, serverId);
    }

    ///////////////////  GAS  \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\

    @JsonIgnore
    public Gas getGas() {
        // An unsaved expense has no id to match, so no query is run; otherwise the gas row is the
        // one whose expense column holds this id.
        return getId() == null ? null : querySingle(getContext(), Gas.class, null,
                "expense = " + String.valueOf(getId()));
    }

    @JsonIgnore
    public String getReminderTitle() {
        // Title fallback order is tags, then notes, then subtype, then the transaction type's
        // name; empty strings count as missing.
        return StringUtils.isNotEmpty(tags) ? tags
                : StringUtils.isNotEmpty(notes) ? notes
                : StringUtils.isNotEmpty(subType) ? subType : getTransactionType().name;
    }

    @JsonIgnore
    public TransactionType getTransactionType() {
        return TransactionType.queryByCode(getContext(), type);
    }

    @JsonIgnore
    public String getDisplay() {
        // A vehicle's model takes priority over the category name; with neither set the result is
        // the empty string.
        return vehicle != null ? vehicle.model : category != null ? category.name : "";
    }

    @JsonIgnore
    public float getTransAmount() {
        var t = getTransactionType();
        // Signed amount: with cost 25, an income type or an unresolved type gives 25, any other
        // type gives -25, and a zero cost gives 0 whatever the type.
        return cost != 0 ? t == null || t.isIncome() ? cost : -cost : 0f;
    }

    public static Expense lastExpense(Context context, Vehicle vehicle) {
        // Ordering by date descending makes the single returned row the vehicle's most recent
        // expense; a null vehicle gives null without querying.
        return vehicle == null ? null : querySingle(context, Expense.class, null,
                "vehicle = " + String.valueOf(vehicle.getId()), "date DESC");
    }

    public static Expense findExpenseByLocation(Context context, Location location) {
        // location must not be null because its id is read directly to build the filter.
        return querySingle(context, Expense.class, null, "location = " +
                String.valueOf(location.getId()));
    }

    @Override
    public String toString() {
        return String.valueOf(DateFormat.format(Constants.SHORT_DATE_FORMAT, date)) + ' '
                + getTransactionType().code + ' ' + getDisplay() + ' ' + CommonPreferences.currencyString(cost);
    }

    @Override
    @JsonIgnore
    public ReportLine getReportHeader() {
        // Header columns must stay aligned with toReportLine: by position, the type code fills
        // "Category", subType fills "Subcategory" and the category object fills "Activity".
        return new ReportLine()
                .append("Date", "Day").append("Category", 200)
                .append("Subcategory", 100)
                .append("Amount", "Taxes/fees", "Odometer",
                        "Activity", "Merchant", "Location", "Tags", "Notes", "Reminder",
                        "Time Interval", "Mileage Interval", "Receipts");
    }

    @Override
    public ReportLine toReportLine(Object options) {
        // Reminder columns are blank unless they carry meaning: the time interval needs both an
        // interval and a positive count, and the mileage needs a positive value, which is suffixed
        // with the unit system's length unit, e.g. 5000 becomes "5000 " plus that unit.
        var reportLine = new ReportLine()
                .append(date).append(DateFormat.format("EEE", date)).append(type).append(subType)
                .append(getTransAmount(), 2).append(tax, 2).append(odometer, 6).append(category)
                .append(merchant).append(location == null ? null : location.getNameOrAddressOrCoordinates()).append(tags).append(notes)
                .append(reminder ? "Yes" : null)
                .append(reminderInterval == null || !NumberUtils.isPositive(reminderNumIntervals)
                        ? null : reminderInterval.toString(reminderNumIntervals))
                .append(!NumberUtils.isPositive(reminderMileage) ? null
                        : reminderMileage + " " + CommonPreferences.getUnitSystem().getLength());
        // Receipt columns are added last, matching the final "Receipts" header; whether options is
        // non-null is the only thing passed on from it.
        ReceiptUtils.appendReportLine(reportLine, getReceipts(), options != null);
        return reportLine;
    }

    public static List<String> allSubTypes(Context context) {
        // SQL DISTINCT and the empty-string filter drop duplicate and blank subtypes before the
        // reflected field reads each remaining value.
        List<String> subType = CollectionUtils.collect(
                query(context, Expense.class, new String[]{"DISTINCT subType"}, "subType <> ''", "subType"),
                SUBTYPE_FIELD);
        // Sorted again in Java, so the final order is String's natural, case-sensitive order
        // whatever ordering the database applied.
        Collections.sort(subType);
        return subType;
    }

    public static List<String> allMerchants(Context context) {
        List<String> merchants = CollectionUtils.collect(
                query(context, Expense.class, new String[]{"DISTINCT merchant"}, "merchant <> ''", "merchant"),
                MERCHANT_FIELD);
        Collections.sort(merchants);
        return merchants;
    }

    public static List<String> listTags(Context context) {
        var tagMap = new HashMap<String, String>();
        var tagCount = new CountMap<String>();
        for (var expense : query(context, Expense.class, new String[]{"tags"}, "tags <> ''")) {
            // A tags column holds comma-separated tags; each one is trimmed, blanks are skipped,
            // and counts merge case-insensitively, e.g. "Oil, oil ,Tires" counts "oil" twice and
            // "tires" once.
            for (var tag : StringUtils.split(expense.tags, ',')) {
                tag = tag.trim();
                if (tag.length() != 0) {
                    var tagKey = tag.toLowerCase();
                    // Later spellings overwrite earlier ones, so a tag's displayed form is the
                    // last spelling met while scanning.
                    tagMap.put(tagKey, tag);
                    tagCount.add(tagKey, 1);
                }
            }
        }
        // Output order follows CountMap's count sorting; each lowercase key is mapped back to its
        // stored spelling.
        var sortedList = tagCount.sortByCount();
        var list = new ArrayList<String>(sortedList.size());
        for (var entry : sortedList) {
            list.add(tagMap.get(entry.getKey()));
        }
        return list;
    }

    public int makeCopies(MakeCopy copyForm) {
        int nrCreated = 0;
        // Offsets run from 1 to nCopies, so no copy ever gets this expense's own date.
        for (int i = 0; i < copyForm.nCopies; i++) {
            var newDate = copyForm.interval.next(date, i + 1);
            // A skipped weekend date is not replaced, so the returned count can be lower than
            // nCopies; if skipWeekends is set and two of three computed dates fall on weekends, 1
            // is returned.
            if (!copyForm.skipWeekends || !DateUtils.isWeekend(newDate)) {
                var copy = ActiveRecordUtils.clone(this);
                copy.date = newDate;
                copy.save();
                ++nrCreated;
            }
        }
        return nrCreated;
    }

    @Override
    public void saveWithoutSync() {
        var tp = getTransactionType();
        // Only a resolved type clears fields: vehicle expenses drop category and merchant, other
        // types drop vehicle and odometer, and an unknown type keeps all four.
        if (tp != null) {
            if (tp.isVehicleExpense()) {
                category = null;
                merchant = null;
            } else {
                vehicle = null;
                odometer = null;
            }
        }
        super.saveWithoutSync();
    }

    @Override
    public void delete() {
        // An unsaved expense has no stored rows to remove.
        if (getId() == null) return;
        // Children are found by querying this expense's id, so they are deleted before the
        // expense's own row.
        for (var receipt : getReceipts()) receipt.delete();
        var gas = getGas();
        if (gas != null) gas.delete();
        super.delete();
    }
}
