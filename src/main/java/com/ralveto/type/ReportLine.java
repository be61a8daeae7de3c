/*
 * Collects the cells of one report row in insertion order. Every append overload ends in
 * append(Object, Number, boolean), which adds exactly one ReportItem; the collection and varargs
 * forms loop over it, and appendEmpty adds null cells. Each overload returns this, so calls chain,
 * and getItems returns the live list.
 */
package com.ralveto.type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One row of report cells, built by chained appends. The one- and two-argument appends mark a cell
 * as currency (a Float in it is money); pass currency=false for any other number.
 */
public class ReportLine {

    /** One cell: its value, its padding (width, zero-pad or decimals by type) and the currency flag. */
    public static class ReportItem {
        private final Object value;
        private final Number padding;
        private final boolean currency;

        public ReportItem(Object value, Number padding, boolean currency) {
            this.value = value;
            this.padding = padding;
            this.currency = currency;
        }

        public Object getValue() {
            return value;
        }

        public Number getPadding() {
            return padding;
        }

        public boolean isCurrency() {
            return currency;
        }
    }

    /**
     * Returned as it is by getItems, so a caller that changes the returned list changes the row.
     */
    private final List<ReportItem> items = new ArrayList<ReportItem>();

    public ReportLine() {
    }

    public ReportLine(Object first) {
        // Like every shorthand append, this marks the first cell as currency.
        append(first);
    }

    public List<ReportItem> getItems() {
        return items;
    }

    public ReportLine append(Object value) {
        // A single String comes here, because a varargs overload is chosen only when no
        // fixed-arity one fits; a Collection goes to append(Collection) instead.
        return append(value, null, true);
    }

    /** One cell per element. */
    public ReportLine append(Collection<?> values) {
        return append(values, null);
    }

    public ReportLine append(Object value, Number padding) {
        return append(value, padding, true);
    }

    /** One cell per element, each with this padding. */
    public ReportLine append(Collection<?> values, Number padding) {
        // A null collection adds no cells, while append(Object) given null adds one empty cell.
        if (values != null) {
            for (Object value : values) {
                // Every element is marked as currency, whatever its type.
                append(value, padding, true);
            }
        }
        return this;
    }

    /** Exactly one cell, even for a collection. */
    public ReportLine append(Object value, Number padding, boolean currency) {
        // Null values and paddings are stored as they are; a null value becomes an empty cell.
        items.add(new ReportItem(value, padding, currency));
        return this;
    }

    /** One cell per text, as for a header. */
    public ReportLine append(String... values) {
        // Each text becomes its own currency-flagged cell through append(Object); an empty call
        // adds no cells.
        for (String value : values) {
            append(value);
        }
        return this;
    }

    /** n empty cells. */
    public ReportLine appendEmpty(int n) {
        // Zero or a negative n adds nothing, and the null cells are still flagged as currency.
        for (int i = 0; i < n; i++) {
            append(null, null, true);
        }
        return this;
    }
}
