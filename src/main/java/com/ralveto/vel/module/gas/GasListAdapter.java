/*
 * Lists the fuel records of one tax year, one row per record, and lets the user step between tax
 * years. The constructor anchors the year on the tax year that holds the newest record. nextYear
 * and prevYear only move that start date, and refresh then reloads the rows, the MPG reference
 * list and the receipt ids that getView reads. The backing list is static, so every adapter
 * instance shares it.
 */
package com.ralveto.vel.module.gas;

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
import com.ralveto.type.UnitSystem;
import com.ralveto.util.CollectionUtils;
import com.ralveto.util.DateUtils;
import com.ralveto.util.NumberUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.ExpenseReceipt;
import com.ralveto.vel.domain.Gas;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GasListAdapter extends ArrayAdapter<Gas> {

	private final LayoutInflater inflater;
	private static List<Gas> gasList = new ArrayList<Gas>();
	private Calendar firstDayOfTaxYear;
	private List<Gas> mpgGasList;
	private List<Long> expenseIdsHasReceipt;

	public GasListAdapter(Context context) {
		super(context, R.layout.gas_item, gasList);
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Takes the newest record by date; with no records, null is passed and the start date
		// comes from the preferred start month alone.
		Gas last = Gas.querySingle(context, Gas.class, null, null, "date DESC");
		firstDayOfTaxYear = DateUtils.getFirstDayOfTaxYear(
				last != null ? last.date : null, Preferences
						.getTaxYearStartMonth(context));
	}

	public void refresh() {
		// Clones because Calendar.add changes the object, and changing firstDayOfTaxYear here
		// would move the adapter's year.
		Calendar firstDayOfNextYear = (Calendar) firstDayOfTaxYear.clone();
		firstDayOfNextYear.add(Calendar.YEAR, 1);
		List<Gas> currentGasList = Gas.getGasListBetween(getContext(),
				firstDayOfTaxYear, firstDayOfNextYear);
		// Fills the list in place rather than replacing it, because the ArrayAdapter was built
		// over this same list object.
		gasList.clear();
		gasList.addAll(currentGasList);
		// The MPG list is built only from this year's records, and getView passes it to every
		// per-row gap and MPG calculation.
		mpgGasList = Gas.getMpgGasList(getContext(), currentGasList);
		expenseIdsHasReceipt = ExpenseReceipt.getExpenseIdsHasReceipt(getContext());
	}

	/**
	 * True if any record is dated at or after the start of the next tax year; the bound is in
	 * epoch milliseconds.
	 */
	public boolean hasNextYear() {
		Calendar firstDayOfNextYear = (Calendar) firstDayOfTaxYear.clone();
		firstDayOfNextYear.add(Calendar.YEAR, 1);
		return Gas.querySingle(getContext(), Gas.class, null,
				"date >= " + firstDayOfNextYear.getTimeInMillis()) != null;
	}

	/**
	 * True if any record is dated before the start of the shown tax year.
	 */
	public boolean hasPrevYear() {
		return Gas.querySingle(getContext(), Gas.class, null,
				"date < " + firstDayOfTaxYear.getTimeInMillis()) != null;
	}

	public void nextYear() {
		firstDayOfTaxYear.add(Calendar.YEAR, 1);
	}

	public void prevYear() {
		firstDayOfTaxYear.add(Calendar.YEAR, -1);
	}

	public String getYearLabel() {
		// Uses the calendar year in which the tax year starts, so a year starting mid-year is
		// labelled with its first calendar year.
		return "Tax Year " + firstDayOfTaxYear.get(Calendar.YEAR);
	}

	public List<Gas> getMpgGasList() {
		return mpgGasList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Reuses a recycled row when one is passed in and inflates only when none is given.
		if (view == null) {
			view = inflater.inflate(R.layout.gas_item, null);
		}
		Gas gas = gasList.get(position);
		UnitSystem unitSystem = CommonPreferences.getUnitSystem();

		((TextView) view.findViewById(R.id.txt_date)).setText(DateFormat
				.format(Constants.DATE_LABEL_FORMAT, gas.date));
		// Integer.MIN_VALUE means there is no earlier record to compare against, and the day gap
		// is then left blank.
		int daysSinceLastGas = gas.getDaysSinceLastGas(mpgGasList);
		((TextView) view.findViewById(R.id.txt_date_plus))
				.setText(daysSinceLastGas == Integer.MIN_VALUE ? null
						: "+" + daysSinceLastGas + " days");
		((TextView) view.findViewById(R.id.txt_vehicle)).setText(
				gas.vehicle == null ? "" : gas.vehicle.model);
		// A mileage gap of 312 shows as "(+312" plus the length unit and ") ". A negative gap
		// shows with its own minus sign and no "(+". Integer.MIN_VALUE shows nothing. The camera
		// icon appears only when the record's expense id has a receipt.
		int mileageSinceLastGas = gas.getMileageSinceLastGas(mpgGasList);
		((TextView) view.findViewById(R.id.txt_notes)).setText(new StringBuilder().append(' ')
				.append(NumberUtils.toString(gas.odometer, 6)).append(' ')
				.append(mileageSinceLastGas == Integer.MIN_VALUE ? "" : (
						mileageSinceLastGas < 0 ? "" : "(+") + mileageSinceLastGas 
						+ unitSystem.getLength() + ") ").append(gas.tags == null ? "" : gas.tags + " ")
						.append(gas.notes == null ? "" : gas.notes + " ").toString());
		((ImageView) view.findViewById(R.id.img_gas_item_receipt)).setImageResource(
				CollectionUtils.contains(expenseIdsHasReceipt, gas.expenseId) ? R.drawable.ic_camera : 0);
		((TextView) view.findViewById(R.id.txt_total_cost)).setText(
				CommonPreferences.currencyString(gas.totalCost));
		((TextView) view.findViewById(R.id.txt_price_line)).setText(
				new StringBuilder().append(" (")
				.append(CommonPreferences.currencyString(gas.unitPrice, 3))
				.append(" x ").append(NumberUtils.toString(gas.getActualVolume(), 3)).append(' ')
				.append(unitSystem.getVolume()).append(')'));
		// A reset shows "RESET" at size 14. A full tank shows its MPG at size 20, blank when it is
		// 0. Any other record shows "HALF" at size 16, with the label "TANK" for every record that
		// is not a full fill.
		float mpg = gas.getMpg(mpgGasList);
		((TextView) view.findViewById(R.id.txt_mpg)).setTextSize(
				gas.reset ? 14f : (gas.filledUp ? 20f : 16f));
		((TextView) view.findViewById(R.id.txt_mpg)).setText(gas.reset ? "RESET" : (gas.filledUp ? 
				(mpg == 0f ? null : NumberUtils.toString(mpg, unitSystem.getMpgPrecision())) : "HALF"));
		((TextView) view.findViewById(R.id.lbl_mpg)).setText(!gas.filledUp ? "TANK" : (
				(mpg == 0f ? null : unitSystem.getMpg())));
		return view;
	}
}
