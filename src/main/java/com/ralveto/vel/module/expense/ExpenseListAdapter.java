/*
 * Supplies the expense list rows for one tax year at a time. The adapter keeps the first day of
 * the shown tax year in a Calendar, starting from the tax year that holds the newest expense.
 * nextYear and prevYear move that Calendar by one year. refresh must then run to reload the
 * backing list and the receipt ids before the list redraws. hasNextYear and hasPrevYear check
 * whether any expense lies past either end of the window, and getView builds each row from the
 * loaded list and the receipt ids.
 */
package com.ralveto.vel.module.expense;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralveto.Constants;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.util.CollectionUtils;
import com.ralveto.util.DateUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.Expense;
import com.ralveto.vel.domain.ExpenseReceipt;
import com.ralveto.vel.domain.TransactionType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ExpenseListAdapter extends ArrayAdapter<Expense> {
    private final LayoutInflater inflater;
    /**
     * Static, so every instance of this adapter shares one backing list, which is also the list
     * handed to ArrayAdapter; refresh replaces its contents in place rather than assigning a new
     * list.
     */
    private static List<Expense> expenses = new ArrayList<Expense>();
    /**
     * Inclusive start of the shown window; the window ends one calendar year later, exclusive.
     */
    private Calendar firstDayOfTaxYear;
    /**
     * Ids of expenses that have at least one receipt, loaded in refresh; getView reads it to show
     * the camera icon.
     */
    private List<Long> expenseIdsHasReceipt;

    public ExpenseListAdapter(Context context) {
        super(context, R.layout.expense_item, expenses);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Newest expense by date; with no expenses its date is passed as null to pick the starting
        // tax year.
        Expense lastExpense = Expense.querySingle(context, Expense.class, null, null, "date DESC");
        firstDayOfTaxYear = DateUtils.getFirstDayOfTaxYear((lastExpense == null ? null : lastExpense.date), Preferences.getTaxYearStartMonth(context));
    }

    public void refresh() {
        // Cloned so adding a year does not move the window start itself.
        Calendar firstDayOfNextTaxYear = (Calendar) firstDayOfTaxYear.clone();
        firstDayOfNextTaxYear.add(Calendar.YEAR, 1);
        // Half-open range: with the start at S and the next start at N, an expense dated exactly N
        // belongs to the next tax year, not this one.
        List<Expense> expensesInYear = Expense.query(getContext(), Expense.class, null,
                "date >= " + firstDayOfTaxYear.getTimeInMillis() + " AND date < " + firstDayOfNextTaxYear.getTimeInMillis(), "date DESC");
        expenses.clear();
        expenses.addAll(expensesInYear);
        // Reloaded on every refresh so receipts added or removed since the last load show up.
        expenseIdsHasReceipt = ExpenseReceipt.getExpenseIdsHasReceipt(getContext());
    }

    public boolean hasNextYear() {
        Calendar firstDayOfNextTaxYear = (Calendar) firstDayOfTaxYear.clone();
        firstDayOfNextTaxYear.add(Calendar.YEAR, 1);
        // True if any expense falls on or after the start of the following tax year, not only
        // within it.
        return Expense.querySingle(getContext(), Expense.class, null, "date >= " + firstDayOfNextTaxYear.getTimeInMillis()) != null;
    }

    public boolean hasPrevYear() {
        // True if any expense falls before the current window start.
        return Expense.querySingle(getContext(), Expense.class, null, "date < " + firstDayOfTaxYear.getTimeInMillis()) != null;
    }

    public void nextYear() {
        // Only moves the window; the list keeps the old year until refresh is called.
        firstDayOfTaxYear.add(Calendar.YEAR, 1);
    }

    public void prevYear() {
        firstDayOfTaxYear.add(Calendar.YEAR, -1);
    }

    public String getYearLabel() {
        // Uses the calendar year of the first day, so a tax year that starts mid-year is labelled
        // by the year it starts in.
        return "Tax Year " + firstDayOfTaxYear.get(Calendar.YEAR);
    }

    @Override
    public View getView(final int pos, View view, final ViewGroup parent) {
        // Reuses a recycled row when one is passed in; otherwise inflates a new one.
        if (view == null) {
            view = inflater.inflate(R.layout.expense_item, null);
        }
        Expense expense = expenses.get(pos);
        ((TextView) view.findViewById(R.id.txt_expense_item_date)).setText(DateFormat.format(Constants.DATE_LABEL_FORMAT, expense.date));
        TransactionType transactionType = expense.getTransactionType();
        ((TextView) view.findViewById(R.id.txt_expense_item_type)).setText(expense.type == null ? null :
                '[' + transactionType.getShortName() + (transactionType.allowsSubcategory && StringUtils.isNotEmpty(expense.subType) ? " - " + expense.subType : "") + ']');
        ((ImageView) view.findViewById(R.id.img_expense_item_category)).setImageResource(expense.category == null ? 0 : expense.category.purpose.resourceId);
        ((TextView) view.findViewById(R.id.txt_expense_item_vehicle_or_category)).setText(expense.getDisplay());
        ((ImageView) view.findViewById(R.id.img_expense_item_receipt)).setImageResource(CollectionUtils.contains(expenseIdsHasReceipt, expense.getId()) ? R.drawable.ic_camera : 0);
        ((ImageView) view.findViewById(R.id.img_expense_item_reminder)).setImageResource(expense.reminder ? R.drawable.ic_expense_reminder : 0);
        ((TextView) view.findViewById(R.id.txt_expense_item_notes))
                .setText((expense.tags == null ? "" : expense.tags + " ") + StringUtils.trimToEmpty(expense.notes));
        ((TextView) view.findViewById(R.id.txt_expense_item_cost)).setText(CommonPreferences.currencyString(expense.getTransAmount()));
        ((TextView) view.findViewById(R.id.txt_expense_item_cost)).setTextColor(getContext().getResources()
                .getColor(expense.getTransactionType().isIncome() ? android.R.color.black : R.color.orange_red));
        return view;
    }
}
