/*
 * Runs the add and edit dialog for one state mileage row, backed by the model held by DialogForm,
 * where a null model means a new row is being added. prepareView fills the vehicle and state
 * spinners and the length unit label, and populateView copies the model's values, or defaults,
 * into the widgets. save reverses that copy and persists the row, then returns it. Every GUI
 * accessor reads from the inflated dialog view, so they only work once that view exists.
 */
package com.ralveto.vel.module.statemileage;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralveto.Constants;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.adapter.SimpleArrayAdapter;
import com.ralveto.appshared.form.BaseForm;
import com.ralveto.appshared.form.DateForm;
import com.ralveto.appshared.form.DialogForm;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.util.NumberUtils;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.State;
import com.ralveto.vel.domain.StateMileage;
import com.ralveto.vel.domain.Vehicle;

import java.util.Date;

/**
 * Handles adding/editing a state mileage.
 */
public class StateMileageForm extends DialogForm<StateMileage> {

    // Member Variables.
    private DateForm dateForm;

    public StateMileageForm(Activity activity, BaseForm.FormListener<StateMileage> listener) {
        super(activity, listener);
    }

    // BaseForm method overrides.
    @Override
    public int getDialogId() {
        // The hosting activity matches this ordinal in onCreateDialog to decide which dialog to
        // build.
        return Constants.Dialog.EDIT_STATEMILEAGE.ordinal();
    }

    @Override
    protected String getDialogTitle() {
        return getModel() == null ? "Add State Mileage" : "Edit State Mileage";
    }

    @Override
    protected int getViewId() {
        return R.layout.statemileage_dialog;
    }

    public DateForm getDateForm() {
        // A null result means the dialog view has not been inflated yet, because the picker is
        // bound to the date button. Each call builds a fresh DateForm, replacing the stored one.
        if (view == null) return null;
        dateForm = new DateForm(activity, getStateMileageDate()) {
            @Override
            public int getDialogId() {
                return Constants.Dialog.START_DATE.ordinal();
            }
        };
        return dateForm;
    }

    @Override
    protected void prepareView() {
        // Initialize spinners.
        getStateMileageVehicle().setAdapter(new SimpleArrayAdapter(activity, Vehicle.getAllActiveVehicles(activity)));
        // Both spinners hold the domain objects themselves, which lets save cast the selected
        // items straight back to Vehicle and State.
        getStateMileageState().setAdapter(new SimpleArrayAdapter(activity, State.values()));

        // Show the length unit.
        getStateMileageLength().setText(CommonPreferences.getUnitSystem().getLength());
    }

    @Override
    protected void populateView() {
        StateMileage stateMileage = getModel();
        // These are the defaults for adding a row: today's date, no vehicle or state selected, an
        // empty mileage field and no highways.
        Date date = new Date();
        Vehicle vehicle = null;
        State state = null;
        float mileage = 0;
        String highways = null;
        if (stateMileage != null) {
            date = stateMileage.date;
            vehicle = stateMileage.vehicle;
            state = stateMileage.state;
            mileage = stateMileage.mileage;
            highways = stateMileage.highways;
        }

        // Populate matching view elements.
        getStateMileageDate().setText(Constants.MEDIUM_DATE_FORMAT.format(date));
        ViewUtils.setSelection(getStateMileageVehicle(), vehicle);
        ViewUtils.setSelection(getStateMileageState(), state);
        // Zero leaves the field blank rather than showing 0. Any other value is rounded, so 123.6
        // shows as 124.
        getStateMileageMileage().setText(mileage == 0 ? null : String.valueOf(Math.round(mileage)));
        getStateMileageHighways().setText(highways);
    }

    @Override
    public StateMileage save() {
        StateMileage stateMileage = getModel();
        // A null model means the dialog was opened for adding, so a new row is created and saved
        // as an insert.
        if (stateMileage == null) stateMileage = new StateMileage(activity);
        stateMileage.reload();

        // Update state mileage using user input from form.
        stateMileage.date = ViewUtils.getDate(getStateMileageDate().getText());
        stateMileage.vehicle = (Vehicle) getStateMileageVehicle().getSelectedItem();
        stateMileage.state = (State) getStateMileageState().getSelectedItem();
        // A fallback of 0 is passed for text that cannot be read as a number.
        stateMileage.mileage = NumberUtils.toFloat(getStateMileageMileage().getText(), 0);
        stateMileage.highways = getStateMileageHighways().getText().toString();

        stateMileage.save();
        return stateMileage;
    }

    /***** GUI ACCESS METHODS *****/

    private Button getStateMileageDate() {
        // Each accessor looks the widget up again on every call, so it needs the dialog view to
        // exist.
        return (Button) view.findViewById(R.id.btn_statemileage_date);
    }

    private Spinner getStateMileageVehicle() {
        return (Spinner) view.findViewById(R.id.spn_statemileage_vehicle);
    }

    private Spinner getStateMileageState() {
        return (Spinner) view.findViewById(R.id.spn_statemileage_state);
    }

    private EditText getStateMileageMileage() {
        return (EditText) view.findViewById(R.id.txt_statemileage_mileage);
    }

    private TextView getStateMileageLength() {
        return (TextView) view.findViewById(R.id.txt_statemileage_length);
    }

    private EditText getStateMileageHighways() {
        return (EditText) view.findViewById(R.id.txt_statemileage_highways);
    }
}
