/*
 * Creates or edits a Vehicle record through a dialog. prepareView sets up the widgets: a year
 * spinner counting down from next year to 1930, a make autocomplete fed from Make.values() with a
 * button that opens its full dropdown, and an odometer row shown only when the preference allows
 * it. populateView then copies the model's fields into the widgets, or blanks and unchecked boxes
 * when there is no model, and locks the odometer once the vehicle appears in a trip. save copies
 * the widgets back onto the model and persists it. The initial odometer is stored only while that
 * field is enabled.
 */
package com.ralveto.vel.module.vehicle;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableRow;

import com.ralveto.Constants;
import com.ralveto.appshared.adapter.SimpleArrayAdapter;
import com.ralveto.appshared.form.BaseForm;
import com.ralveto.appshared.form.DialogForm;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.util.NumberUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.Make;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Form for adding or editing a vehicle.
 */
public class VehicleForm extends DialogForm<Vehicle> {
    public VehicleForm(Activity activity, BaseForm.FormListener<Vehicle> listener) {
        super(activity, listener);
    }

    @Override
    public int getDialogId() {
        // The activity's onCreateDialog compares its dialog id against this value to decide which
        // dialog to build.
        return Constants.Dialog.EDIT_VEHICLE.ordinal();
    }

    @Override
    protected String getDialogTitle() {
        // A null model means the form was opened with show(null) to add a new vehicle.
        return getModel() == null ? "Add Vehicle" : "Edit Vehicle";
    }

    @Override
    protected int getViewId() {
        return R.layout.vehicle_dialog;
    }

    @Override
    protected void prepareView() {
        // Vehicle year dropdown.
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        List<Integer> years = new ArrayList<Integer>();
        // The list runs newest first, so if the current year is Y, position 0 holds Y+1, position
        // 1 holds Y, and so on down to 1930. populateView rebuilds the same list so that positions
        // match.
        for (int i = year + 1; i >= 1930; i--) {
            years.add(i);
        }
        getVehicleYear().setAdapter(
                new SimpleArrayAdapter<Integer>(activity, years));

        // Vehicle make dropdown.
        final AutoCompleteTextView acVehicleMake = getVehicleMake();
        acVehicleMake.setAdapter(new ArrayAdapter<Make>(activity,
                android.R.layout.simple_dropdown_item_1line, Make.values()));

        getVehicleMakeDownButton().setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // This lets the user browse every make without typing a prefix first.
                        acVehicleMake.showDropDown();
                    }
                });

        // GONE removes the row from the layout rather than leaving an empty gap.
        getVehicleOdometerRow().setVisibility(
                Preferences.showOdometers(activity) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void populateView() {
        // Populate the form.
        Vehicle vehicle = getModel();
        // These defaults fill the widgets when adding a vehicle, where the model is null.
        Integer year = null;
        String make = null;
        String model = null;
        boolean truck = false;
        String plate = null;
        String state = null;
        String vin = null;
        boolean disabled = false;
        if (vehicle != null) {
            year = vehicle.year;
            make = vehicle.make;
            model = vehicle.model;
            truck = vehicle.truck;
            plate = vehicle.plate;
            state = vehicle.state;
            vin = vehicle.vin;
            disabled = vehicle.disabled;
        }

        // Select the vehicle's year, or next year's, or the first one if neither is listed.
        if (year != null) {
            Calendar now = Calendar.getInstance();
            int todaysYear = now.get(Calendar.YEAR);
            List<Integer> years = new ArrayList<Integer>();
            for (int i = todaysYear + 1; i >= 1930; i--) {
                years.add(i);
            }
            // The year is an Integer, so indexOf compares by equals. A year before 1930 gives -1
            // and falls back to next year, which sits at position 0. When year is null, no
            // selection is set here.
            int selectedPos = years.indexOf(year);
            if (selectedPos == -1) {
                selectedPos = years.indexOf(todaysYear + 1);
            }
            if (selectedPos == -1) {
                selectedPos = 0;
            }
            ViewUtils.setSelection(getVehicleYear(), selectedPos);
        }
        getVehicleMake().setText(make);
        getVehicleModel().setText(model);
        getVehicleTruck().setChecked(truck);
        getVehiclePlate().setText(plate);
        getVehicleState().setText(state);
        getVehicleVin().setText(vin);
        getVehicleDisabled().setChecked(disabled);
        // getCurrentOdometer receives the vehicle even when it is null. A result of 0 leaves the
        // field empty instead of showing a zero.
        int odometer = Vehicle.getCurrentOdometer(activity, vehicle);
        getVehicleOdometer().setText(
                odometer == 0 ? null : NumberUtils.toString(odometer, 6));

        // If this vehicle is used in a trip, can't modify the odometer because
        // it will throw the numbers off.
        Trip lastTrip = Trip.lastTrip(activity, vehicle);
        // The field stays editable only while no trip refers to the vehicle. save uses this
        // enabled state to decide whether to store the odometer.
        getVehicleOdometer().setEnabled(lastTrip == null);
    }

    @Override
    public Vehicle save() {
        // Save the vehicle.
        Vehicle vehicle = getModel();
        if (vehicle == null) {
            vehicle = new Vehicle(activity);
        }
        vehicle.reload();
        // The cast holds because the spinner's adapter contains only the Integer years built in
        // prepareView.
        vehicle.year = (Integer) getVehicleYear().getSelectedItem();
        vehicle.make = getVehicleMake().getText().toString();
        vehicle.model = getVehicleModel().getText().toString();
        vehicle.truck = getVehicleTruck().isChecked();
        vehicle.plate = getVehiclePlate().getText().toString();
        vehicle.state = getVehicleState().getText().toString();
        vehicle.vin = getVehicleVin().getText().toString();
        vehicle.disabled = getVehicleDisabled().isChecked();
        // The record is saved before the preference write, which is keyed by vehicle.getId().
        vehicle.save();
        if (getVehicleOdometer().isEnabled()) {
            // The text is parsed with 0 as the fallback value, so an empty field stores 0.
            Preferences.setVehicleInitialOdometer(activity, vehicle.getId(),
                    NumberUtils.toInt(getVehicleOdometer().getText(), 0));
        }
        return vehicle;
    }

    // ****************
    // * UI components
    // ****************

    private Spinner getVehicleYear() {
        // Each getter looks the widget up again in the dialog's inflated view on every call.
        return (Spinner) view.findViewById(R.id.spn_vehicle_year);
    }

    private AutoCompleteTextView getVehicleMake() {
        return (AutoCompleteTextView) view.findViewById(R.id.aut_vehicle_make);
    }

    private EditText getVehicleModel() {
        return (EditText) view.findViewById(R.id.txt_vehicle_model);
    }

    private TableRow getVehicleOdometerRow() {
        return (TableRow) view.findViewById(R.id.row_vehicle_odometer);
    }

    private EditText getVehicleOdometer() {
        return (EditText) view.findViewById(R.id.txt_vehicle_odometer);
    }

    private ImageButton getVehicleMakeDownButton() {
        return (ImageButton) view.findViewById(R.id.btn_vehicle_make_down);
    }

    private CheckBox getVehicleTruck() {
        return (CheckBox) view.findViewById(R.id.chk_vehicle_truck);
    }

    private EditText getVehiclePlate() {
        return (EditText) view.findViewById(R.id.txt_vehicle_plate);
    }

    private EditText getVehicleState() {
        return (EditText) view.findViewById(R.id.txt_vehicle_state);
    }

    private EditText getVehicleVin() {
        return (EditText) view.findViewById(R.id.txt_vehicle_vin);
    }

    private CheckBox getVehicleDisabled() {
        return (CheckBox) view.findViewById(R.id.chk_vehicle_disabled);
    }
}
