/*
 * Dialog form that gathers the purge options and hands them back as a new `PurgeData`.
 * `prepareView` fills a year spinner from the current year back to the first trip year and sets up
 * the state-mileage checkbox. `populateView` does nothing because there is no model to show.
 * `save` reads the spinner and the six checkboxes into the flags of a fresh `PurgeData`.
 */
package com.ralveto.vel.module.transfer;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.ralveto.Constants;
import com.ralveto.appshared.adapter.SimpleArrayAdapter;
import com.ralveto.appshared.form.BaseForm;
import com.ralveto.appshared.form.DialogForm;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PurgeDataForm extends DialogForm<PurgeData> {
	public PurgeDataForm(Activity activity, BaseForm.FormListener<PurgeData> formListener) {
		super(activity, formListener);
	}

	@Override
	public int getDialogId() {
		// The dialog id is the ordinal of the `PURGE_DATA` dialog constant.
		return Constants.Dialog.PURGE_DATA.ordinal();
	}
	
	@Override
	protected String getDialogTitle() {
		return "Purge Old Data";
	}
	
	@Override
	protected String getPositiveButtonText() {
		return "Purge";
	}

	@Override
	protected int getViewId() {
		return R.layout.data_purge_dialog;
	}

	@Override
	protected void prepareView() {
		// Years run in descending order from the current year Y down to `Trip.firstYear`. For
		// example, a first year of Y-2 gives Y, Y-1, Y-2.
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		int firstYear = Trip.firstYear(activity);
		List<Integer> years = new ArrayList<Integer>();
		for (int year = currentYear; year >= firstYear; year--)
			years.add(year);
		getPurgeYear().setAdapter(new SimpleArrayAdapter(activity, years));
		// With two or more years listed, index 1 (the previous year) is preselected. With a single
		// year, the spinner keeps its default selection.
		if (years.size() > 1)
			ViewUtils.setSelection(getPurgeYear(), 1);
		// The state-mileage box is shown and prechecked only when trucks exist. Otherwise it is
		// hidden and unchecked, so `save` reports false for it.
		boolean hasTrucks = Vehicle.hasTrucks(activity);
		getPurgeStateMileage().setVisibility(hasTrucks ? View.VISIBLE : View.GONE);
		getPurgeStateMileage().setChecked(hasTrucks);
	}

	@Override
	protected void populateView() {
	} // no-op

	@Override
	public PurgeData save() {
		PurgeData purgeData = new PurgeData();
		// Spinner items are the `Integer` years built in `prepareView`, which is why this cast
		// holds.
		purgeData.year = (Integer) getPurgeYear().getSelectedItem();
		purgeData.purgeTrip = getPurgeTrip().isChecked();
		purgeData.purgeGas = getPurgeGas().isChecked();
		purgeData.purgeExpense = getPurgeExpense().isChecked();
		purgeData.purgeTaxRate = getPurgeTaxRate().isChecked();
		purgeData.purgeStateMileage = getPurgeStateMileage().isChecked();
		purgeData.purgeLocation = getPurgeLocation().isChecked();
		return purgeData;
	}
	
	/**
	 * Each getter looks the widget up again in the dialog's view on every call.
	 */
	protected Spinner getPurgeYear() {
		return (Spinner) view.findViewById(R.id.spn_purge_year);
	}

	protected CheckBox getPurgeTrip() {
		return (CheckBox) view.findViewById(R.id.chk_purge_trip);
	}

	protected CheckBox getPurgeGas() {
		return (CheckBox) view.findViewById(R.id.chk_purge_gas);
	}

	protected CheckBox getPurgeExpense() {
		return (CheckBox) view.findViewById(R.id.chk_purge_expense);
	}

	protected CheckBox getPurgeTaxRate() {
		return (CheckBox) view.findViewById(R.id.chk_purge_taxrate);
	}

	protected CheckBox getPurgeStateMileage() {
		return (CheckBox) view.findViewById(R.id.chk_purge_statemileage);
	}

	protected CheckBox getPurgeLocation() {
		return (CheckBox) view.findViewById(R.id.chk_purge_location);
	}
}
