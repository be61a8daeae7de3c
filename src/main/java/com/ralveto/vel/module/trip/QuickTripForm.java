/*
 * Form that binds a `Trip` to a vehicle spinner, a start-odometer picker, a category spinner, and
 * tags and notes fields, all looked up in the activity's layout. `show` finishes the activity when
 * given no trip. Otherwise it runs `prepareView`, which fills the spinners and adds the vehicle
 * listener, then `populateView`, which copies the trip's values in. `shownVehiclePosition` lets
 * the listener reset the odometer only when the vehicle really changes. `save` reloads the trip,
 * writes the form values and keeps the mileage by deriving the end odometer.
 */
package com.ralveto.vel.module.trip;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;

import com.ralveto.appshared.adapter.SimpleArrayAdapter;
import com.ralveto.appshared.form.BaseForm;
import com.ralveto.appshared.util.LogUtils;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.appwidget.NumberPicker;
import com.ralveto.vel.domain.Category;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;

public class QuickTripForm extends BaseForm<Trip> {
	/**
	 * Holds the spinner position whose odometer the picker currently reflects. It starts as
	 * `INVALID_POSITION` until `populateView` records the shown selection.
	 */
	private int shownVehiclePosition = AdapterView.INVALID_POSITION;
	public QuickTripForm(Activity activity, BaseForm.FormListener<Trip> formListener) {
		super(activity, formListener);
	}

	@Override
	public void show(Trip model) {
		if (model == null) {
			activity.finish();
			return;
		}
		super.show(model);
		prepareView();
		populateView();
	}

	@Override
	protected void prepareView() {
		getTripVehicle().setAdapter(new SimpleArrayAdapter(activity, Vehicle.getAllActiveVehicles(activity)));
		getTripVehicle().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner also reports its initial and programmatic selections. Because
				// `populateView` records that position first, those reports return here and keep
				// the trip's stored start odometer.
				if (position == shownVehiclePosition)
					return;
				shownVehiclePosition = position;
				Vehicle selectedVehicle = (Vehicle) parent.getItemAtPosition(position);
				final int startOdometer = Vehicle.getCurrentOdometer(activity, selectedVehicle);
				LogUtils.log(activity, "startOdometer" + startOdometer);
				// The picker is updated only while the form is shown and the activity is not
				// finishing.
				if (isShown() && !activity.isFinishing()) {
					getTripStartOdometer().setCurrent(startOdometer);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		getTripCategory().setAdapter(new SimpleArrayAdapter(activity, Category.getAllWithOrder(activity)));
		getTripOdometerRow().setVisibility(Preferences.showOdometers(activity) ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void populateView() {
		Trip trip = getModel();
		if (trip.vehicle != null)
			ViewUtils.setSelection(getTripVehicle(), trip.vehicle);
		// The position is recorded after the selection is set, so the matching listener call is
		// skipped.
		shownVehiclePosition = getTripVehicle().getSelectedItemPosition();
		getTripStartOdometer().setCurrent(trip.startOdometer);
		if (trip.category != null)
			ViewUtils.setSelection(getTripCategory(), trip.category);
		getTripTags().setText(trip.tags);
		getTripNotes().setText(trip.notes);
	}

	@Override
	public boolean validate() {
		// With no active vehicle the spinner has no selection, so the user is told to add one and
		// validation fails before the base checks run.
		if (getTripVehicle().getSelectedItem() == null) {
			ViewUtils.alert(activity, "No Vehicle", "Please add a vehicle from the app menu.", null);
			return false;
		}
		return super.validate();
	}

	@Override
	public Trip save() {
		Trip trip = getModel();
		// Reloading first lays the form values over the stored row's current state.
		trip.reload();
		trip.vehicle = (Vehicle) getTripVehicle().getSelectedItem();
		// Mileage is read before the start reading is overwritten, so the trip length stays the
		// same. For example, a start of 1000 with mileage 25, changed to a start of 1200, gives an
		// end of 1225.
		int mileage = trip.getMileageRounded();
		trip.startOdometer = getTripStartOdometer().getCurrent();
		trip.endOdometer = trip.startOdometer + mileage;
		trip.category = (Category) getTripCategory().getSelectedItem();
		trip.tags = getTripTags().getText().toString();
		trip.notes = getTripNotes().getText().toString();
		trip.save();
		LogUtils.log(activity, "save trip=" + trip);
		return trip;
	}
	
	/**
	 * Views are looked up on the activity, so `quick_trip_details` must already be set as its
	 * content view.
	 */
	public Spinner getTripVehicle() {
		return (Spinner) activity.findViewById(R.id.spn_trip_vehicle);
	}
	
	public NumberPicker getTripStartOdometer() {
		return (NumberPicker) activity.findViewById(R.id.num_trip_start_odometer);
	}
	
	private Spinner getTripCategory() {
		return (Spinner) activity.findViewById(R.id.spn_trip_category);
	}
	
	public EditText getTripTags() {
		return (EditText) activity.findViewById(R.id.txt_trip_tags);
	}
	
	private EditText getTripNotes() {
		return (EditText) activity.findViewById(R.id.txt_trip_notes);
	}

	public TableRow getTripOdometerRow() {
		return (TableRow) activity.findViewById(R.id.row_trip_quick_edit_odometer);
	}
}
