/*
 * Drives the fill-up entry screen: it slides a view flipper to the form, fills the fields from an
 * existing Gas or from defaults taken from the last entries, and writes them back into a Gas and
 * its Expense on save. show() must run before the form is used, since it refreshes the location
 * list, wires the listeners in prepareView() and only then fills values in populateView(). The
 * unit price, total cost, volume, odometer and filled-up inputs all feed updateVolumeAndMpg(),
 * which recomputes the volume and MPG shown live. Location updates from LocationService arrive
 * through onBetterLocationFound() and change the location spinner, whose first entry is always a
 * "Not Set" placeholder.
 */
package com.ralveto.vel.module.gas;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralveto.Constants;
import com.ralveto.appshared.Animations;
import com.ralveto.appshared.adapter.SimpleArrayAdapter;
import com.ralveto.appshared.form.BaseForm;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.type.UnitSystem;
import com.ralveto.util.DateUtils;
import com.ralveto.util.NumberUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.appwidget.NumberPicker;
import com.ralveto.vel.domain.Expense;
import com.ralveto.vel.domain.ExpenseReceipt;
import com.ralveto.vel.domain.GPSTracking;
import com.ralveto.vel.domain.Gas;
import com.ralveto.vel.domain.Location;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;
import com.ralveto.vel.interfaces.NumPickerChangeInterface;
import com.ralveto.vel.module.location.LocationForm;
import com.ralveto.vel.module.location.LocationService;
import com.ralveto.vel.module.receipt.ReceiptUtils;
import com.ralveto.vel.module.setting.DateDefault;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GasForm extends BaseForm<Gas> implements CompoundButton.OnCheckedChangeListener,
        LocationService.BetterLocationListener {
    /**
     * Shown in the MPG field in place of a number whenever Gas.getMpg returns 0.
     */
    private static final String NO_MPG = "will be calculated on next fill-up";
    // A subset of gases useful for Calculating MPG.
    private final List<Gas> mpgGasList;
    /**
     * Created in the constructor with the current location list; hide() stops it listening.
     */
    public LocationService locationService;
    /**
     * Holds the locations in alphabetical order behind a "Not Set" placeholder at index 0, which
     * the spinner adapter and LocationService share.
     */
    private List<Location> allLocations;

    public GasForm(Activity activity, FormListener<Gas> formListener, List<Gas> mpgGasList) {
        super(activity, formListener);
        this.mpgGasList = mpgGasList;
        // Runs before locationService is assigned, so the null guard in refreshLocations skips the
        // service update here and the list is passed in through the constructor instead.
        refreshLocations();
        this.locationService = new LocationService(activity, this, allLocations);
    }

    /**
     * Rebuilds the list on every call, so locations added or edited elsewhere appear the next time
     * the form opens; the placeholder is matched later by its name "Not Set", both on save and
     * when a new address is found.
     */
    private void refreshLocations() {
        allLocations = Location.getLocationsOrderByAlphabet(activity);
        Location location = new Location(activity);
        location.name = "Not Set";
        allLocations.add(0, location);
        if (locationService != null)
            locationService.setLocation(allLocations);
    }

    @Override
    public void show(Gas model) {
        show(model, true);
    }

    /**
     * The order matters: the location list is refreshed before prepareView() builds the spinner
     * adapter from it, and the listeners are attached before populateView() sets values, so the
     * changes made while filling the form trigger the volume and MPG update.
     */
    public void show(Gas model, boolean animate) {
        super.show(model);
        refreshLocations();
        if (animate)
            Animations.slideShowNext(getViewFlipper());
        else
            getViewFlipper().showNext();
        prepareView();
        populateView();
    }

    @Override
    public void hide() {
        if (locationService != null)
            locationService.stopListening();
        Animations.slideShowPrev(getViewFlipper());
        super.hide();
    }

    @Override
    protected void prepareView() {
        // Returning false leaves the touch to the ScrollView, so scrolling still works while the
        // date field loses focus.
        getScrollView().setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                //Manually clear focus on scrollable background.
                getGasDate().clearFocus();
                return false;
            }
        });
        // Returning true consumes the touch, so the date EditText never takes typed input; the
        // activity's date button handler runs instead.
        getGasDate().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                ((GasActivity) activity).onGasDateButtonClick(view);
                return true;
            }
        });
        getGasVehicle().setAdapter(new SimpleArrayAdapter<Vehicle>(activity, Vehicle.getAllActiveVehicles(activity)));
        final String currencySymbol = Preferences.getCurrencySymbol();
        getGasCurrency1().setText(currencySymbol);
        getGasCurrency2().setText(currencySymbol);
        getGasCurrency3().setText(currencySymbol);
        getGasCurrency4().setText(currencySymbol);
        UnitSystem unitSystem = Preferences.getUnitSystem();
        // The price ending is scaled by 1000 and truncated to an int, so its thousandths become
        // whole digits next to the two-decimal price field.
        getGasUnitPriceEnding().setText(String.valueOf((int) (Preferences.getGasPriceEnding() * 1000)));
        getGasUnitPriceLabel1().setText("Price per " + unitSystem.getVolume() + ".");
        getGasUnitPriceLabel2().setText(" / " + unitSystem.getVolume());
        getGasVolumeLabel().setText(unitSystem.getVolume());
        getGasMpgLabel().setText(unitSystem.getMpg());
        getGasResetMPGLabel().setText("Reset " + unitSystem.getMpg());
        getGasUnitPrice().setSelectAllOnFocus(true);
        // Both listeners fire on losing and on gaining focus, so the volume and MPG are recomputed
        // each time the user leaves the price or cost field.
        getGasUnitPrice().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateVolumeAndMpg();
            }
        });
        getGasTotalCost().setSelectAllOnFocus(true);
        getGasTotalCost().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateVolumeAndMpg();
            }
        });
        getGasOdometer().setOnTextChanged(new NumPickerChangeInterface() {
            @Override
            public void onTextChanged(String value) {
                updateVolumeAndMpg();
            }
        });
        getGasFilledUp().setOnCheckedChangeListener(this);
        getGasTax().setSelectAllOnFocus(true);
        getGasVehicle().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> spinner, View view, int i, long l) {
                Vehicle vehicle = (Vehicle) spinner.getItemAtPosition(i);
                // The DEF row only shows for trucks; for other vehicles the box is unchecked as
                // well, so a hidden DEF flag cannot be saved with the entry.
                getGasDefRow().setVisibility(vehicle.truck ? View.VISIBLE : View.GONE);
                if (!vehicle.truck) getGasDef().setChecked(false);
                // If it's truck or it's set to manual enter gas price ending, then show.
                getGasUnitPriceRow2().setVisibility(Preferences.isManualEnterGasPriceEnding() || vehicle.truck ? View.VISIBLE : View.GONE);
                // Exactly one of the two price rows is visible, and getUnitPrice/setUnitPrice
                // choose their field by checking row 2, so this visibility must be set before
                // setUnitPrice is called below.
                getGasUnitPriceRow1().setVisibility(getGasUnitPriceRow2().getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                // Only a new entry gets a suggested odometer and price; when editing, the stored
                // price is written again so it lands in whichever price row is now visible.
                if (getModel() == null) {
                    Gas lastGas = Gas.lastGas(activity, vehicle);
                    int lastOdometer = lastGas == null ? 0 : lastGas.odometer;
                    Trip lastTrip = Trip.lastTrip(activity, vehicle);
                    // Takes the larger of the last fill-up and the last trip end, e.g. last gas at
                    // 50200 and a trip ending at 50350 gives 50350, while a trip ending at 50100
                    // keeps 50200.
                    int currentOdometer = lastTrip == null || lastTrip.endOdometer <= lastOdometer ? lastOdometer : lastTrip.endOdometer;
                    getGasOdometer().setCurrent(adjustOdometer(lastTrip, currentOdometer));
                    // The suggested price comes from the last entry of the same DEF kind, not from
                    // the selected vehicle.
                    lastGas = Gas.lastGas(activity, getGasDef().isChecked());
                    float lastUnitPrice = lastGas == null ? 0 : lastGas.unitPrice;
                    setUnitPrice(lastUnitPrice);
                } else
                    setUnitPrice(getModel().unitPrice);
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        getGasLocation().setAdapter(new SimpleArrayAdapter<Location>(activity, allLocations));
        // Switching DEF on or off replaces the price with the last price of that kind, or clears
        // it when no such entry exists.
        getGasDef().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Gas gas = Gas.lastGas(activity, b);
                float lastUnitPrice = gas == null ? 0 : gas.unitPrice;
                setUnitPrice(lastUnitPrice);
            }
        });
    }

    /**
     * Returns the odometer unchanged when there is no trip or the trip is finished; otherwise the
     * GPS meters are converted to the preferred unit and rounded before being added, e.g. a
     * conversion result of 12.6 adds 13.
     */
    private static int adjustOdometer(Trip trip, int currentOdometer) {
        // Add the distance driven so far on an unfinished trip.
        if (trip != null && !trip.isFinished()) {
            GPSTracking tracking = new GPSTracking(trip.getContext());
            float distance = tracking.getMetersDriven();
            currentOdometer += Math.round(Preferences.getUnitSystem().getMileage(distance));
        }
        return currentOdometer;
    }

    /**
     * Registered only on the filled-up box, so the switch handles that single id; other boxes have
     * their own listeners.
     */
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switch (compoundButton.getId()) {
            case R.id.chk_gas_filled_up:
                updateVolumeAndMpg();
                break;
        }
    }

    @Override
    protected void populateView() {
        Date date;
        Vehicle vehicle;
        float unitPrice;
        float totalCost;
        float tax;
        boolean filledUp, reset;
        int odometer;
        Location location;
        String notes, tags;
        List<ExpenseReceipt> receipts;
        boolean def;
        // If model is null, fill in defaults based on the last entry; otherwise show the model.
        Gas lastModel = getModel();
        // For a new entry, getModel() is null and the last saved Gas only supplies defaults;
        // nothing is copied from it into a model.
        if (lastModel == null) {
            lastModel = Gas.last(activity, Gas.class);
            // Only the LastEntry setting reuses the previous date, and only when a previous entry
            // exists; otherwise the current time is used, and the Yesterday setting moves it back
            // one day.
            date = lastModel == null || Preferences.getDateDefault(activity) != DateDefault.LastEntry ? new Date() : lastModel.date;
            if (Preferences.getDateDefault(activity) == DateDefault.Yesterday)
                date = DateUtils.add(date, Calendar.DATE, -1);
            // The preferred default vehicle wins; the last entry's vehicle is the fallback, and if
            // both are missing the spinner keeps its first item.
            vehicle = Vehicle.load(activity, Vehicle.class, Preferences.getDefaultVehicleId(activity));
            if (vehicle == null)
                vehicle = lastModel == null ? null : lastModel.vehicle;
            Gas lastGas = Gas.lastGas(activity, false);
            unitPrice = lastGas == null ? 0 : lastGas.unitPrice;
            totalCost = 0;
            tax = 0;
            // Clearing volumeToSave makes updateVolumeAndMpg derive the volume from price and
            // cost, instead of holding a stored volume fixed.
            volumeToSave = 0;
            filledUp = true;
            reset = false;
            odometer = Vehicle.getCurrentOdometer(activity, vehicle);
            odometer = adjustOdometer(Trip.lastTrip(activity, vehicle), odometer);
            location = null;
            notes = null;
            tags = null;
            receipts = null;
            def = false;
        } else {
            date = lastModel.date;
            vehicle = lastModel.vehicle;
            unitPrice = lastModel.unitPrice;
            totalCost = lastModel.totalCost;
            tax = lastModel.tax;
            // Keeping the stored volume means that, while editing, price changes recompute the
            // total cost rather than the volume.
            volumeToSave = lastModel.volume;
            filledUp = lastModel.filledUp;
            reset = lastModel.reset;
            odometer = lastModel.odometer;
            Expense expense = lastModel.getExpense();
            location = expense == null ? null : expense.location;
            notes = lastModel.notes;
            tags = lastModel.tags;
            receipts = lastModel.getReceipts();
            def = lastModel.def;
        }
        getGasDate().setText(Constants.MEDIUM_DATE_FORMAT.format(date));
        getGasTime().setText(Constants.SHORT_TIME_FORMAT.format(date));
        if (vehicle != null)
            ViewUtils.setSelection(getGasVehicle(), vehicle);
        // The DEF box is set before the price, so its listener's suggested price is overwritten by
        // the value chosen here.
        getGasDef().setChecked(def);
        setUnitPrice(unitPrice);
        setTotalCost(totalCost);
        getGasTax().setText(tax == 0 ? null : NumberUtils.toString(tax, 2));
        getGasFilledUp().setChecked(filledUp);
        getGasResetMPG().setChecked(reset);
        getGasOdometer().setCurrent(odometer);
        if (location == null)
            ViewUtils.setSelection(getGasLocation(), 0); // Select "Not Set"
        else
            ViewUtils.setSelection(getGasLocation(), location);
        getGasTags().setText(tags);
        getGasNotes().setText(notes);
        updateVolumeAndMpg();
        ReceiptUtils.populateReceipts(activity, getGasTable(), receipts);
        // Requesting focus on the date field keeps focus off the vehicle spinner; the keyboard is
        // hidden on a 200 ms delay posted to the main looper, after the focus change has run.
        getGasDate().requestFocus();
        // Focus on gasDate instead of vehicle and hide keyboard automatically,
        // after a short delay on the main looper.
        new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewUtils.hideKeyboard(activity);
            }
        }, 200);
    }

    /**
     * Non-zero only when editing an entry that already had a volume; save() stores this field as
     * the volume, not the computed value shown on screen.
     */
    public float volumeToSave;

    /**
     * Two modes: with no held volume, volume is computed from price and cost; with a held volume,
     * cost is recomputed, e.g. 10.5 at 3.45 gives a cost shown as 36.23 or similar with two
     * decimals. MPG then comes from the subset list, date, vehicle, filled-up and reset flags,
     * odometer and DEF flag.
     */
    public void updateVolumeAndMpg() {
        float unitPrice = getUnitPrice();
        float volume = volumeToSave;
        if (volume == 0)
            volume = Gas.calculateVolume(unitPrice, getTotalCost());
        else
            setTotalCost(unitPrice * volume);
        getGasVolume().setText(NumberUtils.toString(volume, 3));
        boolean filledUp = getGasFilledUp().isChecked();
        boolean reset = getGasResetMPG().isChecked();
        int odometer = getGasOdometer().getCurrent();
        Vehicle vehicle = (Vehicle) getGasVehicle().getSelectedItem();
        float mpg = Gas.getMpg(mpgGasList, getDate(), vehicle, volume, filledUp, reset, odometer, getGasDef().isChecked());
        // A zero MPG shows the NO_MPG text small in the default font; a real value is shown larger
        // in a monospace font stretched horizontally by 1.6.
        getGasMpg().setText(mpg == 0 ? NO_MPG : NumberUtils.toString(mpg, Preferences.getUnitSystem().getMpgPrecision()));
        getGasMpg().setTextSize(mpg == 0 ? 14 : 22);
        getGasMpg().setTypeface(mpg == 0 ? Typeface.DEFAULT : Typeface.MONOSPACE);
        getGasMpg().setTextScaleX(mpg == 0 ? 1 : 1.6f);
    }

    /**
     * Falls back to the current time when the date and time texts cannot be combined into a Date.
     */
    private Date getDate() {
        Date date = ViewUtils.getDate(getGasDate().getText(), getGasTime().getText());
        return date == null ? new Date() : date;
    }

    /**
     * A future date stops this save with false and asks for confirmation; confirming calls the
     * activity's save handler again. Past or current dates go on to the base checks.
     */
    public boolean validate() {
        // Date must not be future. If validation passes, then proceed.
        Date date = getDate();
        if (date == null || date.after(new Date())) {
            ViewUtils.confirm(activity, "Future Date", "This date is in the future. Do you want to proceed?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Proceed with saving anyway.
                    ((GasActivity) activity).onGasSaveButtonClick(null);
                }
            }, null);
            return false;
        }
        return super.validate();
    }

    @Override
    public Gas save() {
        Expense expense;
        Gas model = getModel();
        boolean isNewModel = model == null;
        // A new Gas gets a new Expense; an existing one reuses its linked Expense, or a new one if
        // that record is gone.
        if (isNewModel) {
            model = new Gas(activity);
            expense = new Expense(activity);
        } else {
            expense = Expense.load(activity, Expense.class, model.expenseId);
            if (expense == null)
                expense = new Expense(activity);
        }
        // The form values are assigned after reload(), so they take precedence over whatever the
        // reload brings in.
        model.reload();
        model.date = getDate();
        model.vehicle = (Vehicle) getGasVehicle().getSelectedItem();
        model.def = getGasDef().isChecked();
        model.unitPrice = getUnitPrice();
        model.totalCost = getTotalCost();
        model.tax = NumberUtils.toFloat(getGasTax().getText(), 0);
        model.volume = volumeToSave;
        model.filledUp = getGasFilledUp().isChecked();
        model.reset = getGasResetMPG().isChecked();
        model.odometer = getGasOdometer().getCurrent();
        model.tags = getGasTags().getText().toString();
        model.notes = getGasNotes().getText().toString();
        // The Gas data is copied into the expense and saved first; the location is assigned
        // afterwards and needs a second expense save.
        model.copyToExpenseAndSave(expense);
        expense.reload();
        expense.location = (Location) getGasLocation().getSelectedItem();
        // The expense is saved a second time only when the spinner returns a location; choosing
        // the placeholder clears the location, yet the expense is still saved with it cleared.
        if (expense.location != null) {
            // If it's "Not Set" chosen, use null for it. Otherwise, save it.
            if ("Not Set".equals(expense.location.name))
                expense.location = null;
            else {
                // Reload the location before saving if it has no server id.
                if (expense.location.serverId == null)
                    expense.location.reload();
                expense.location.save();
            }
            expense.save();
        }
        // Save receipts if any. Link it with expense regardless.
        ReceiptUtils.saveAndUploadReceipts(activity, getGasTable(), expense, isNewModel);
        return model;
    }

    /**
     * In the two-decimal row the stored ending is added back, e.g. 3.45 typed with an ending of
     * 0.009 gives about 3.459; the three-decimal row is used exactly as typed. Empty or
     * unparseable text counts as 0.
     */
    public float getUnitPrice() {
        return getGasUnitPriceRow2().getVisibility() == View.VISIBLE ?
                NumberUtils.toFloat(getGasUnitPrice2().getText(), 0) :
                NumberUtils.toFloat(getGasUnitPrice().getText(), 0) + Preferences.getGasPriceEnding();
    }

    /**
     * The two-decimal field truncates rather than rounds, e.g. 3.459 becomes (int)345.9 = 345,
     * shown as 3.45, and getUnitPrice adds the ending back. A zero price leaves the field empty.
     */
    public void setUnitPrice(float unitPrice) {
        if (getGasUnitPriceRow2().getVisibility() == View.VISIBLE)
            getGasUnitPrice2().setText(unitPrice == 0 ? null : NumberUtils.toString(unitPrice, 3));
        else {
            float up = ((int) (unitPrice * 100)) / 100f;
            getGasUnitPrice().setText(up == 0 ? null : NumberUtils.toString(up, 2));
        }
    }

    /**
     * Edits the selected location in place through the activity's shared LocationForm; after
     * saving, the spinner entry is refreshed with the saved model. The warning that this
     * overwrites the location is shown once, tracked in Preferences.
     */
    public void onEditLocation() {
        final Spinner spnLocation = getGasLocation();
        final Location location = (Location) spnLocation.getSelectedItem();
        if (location == null) return;
        LocationForm locationForm = ((GasActivity) activity).locationForm;
        locationForm.setFormListener(new FormListener<Location>() {
            public void onAfterSave(Location model) {
                ViewUtils.refresh(spnLocation, model);
            }
        });
        locationForm.show(location);
        if (!Preferences.isEditLocationTipsShown(activity)) {
            String message = "This will change and overwrite the existing location. It is intended to name the location " +
                    "or make minor adjustment to the address and latitude/longitude. Otherwise, you should select another " +
                    "location from the dropdown list, or add a brand new location.";
            ViewUtils.alert(activity, "Tips", message, null);
            Preferences.setEditLocationTipsShown(activity);
        }
    }

    /**
     * A location with a database id is simply selected; an unsaved address is copied into the
     * index-0 placeholder, which is then selected, and the adapter is notified so the spinner
     * redraws its label.
     */
    public void onBetterLocationFound(Location location) {
        Spinner spnLocation = getGasLocation();
        if (location.getId() != null) {
            ViewUtils.setSelection(spnLocation, location);
        } else {
            // If it's a new address then just change the first/blankSelection.
            ArrayAdapter<Location> adapter = (ArrayAdapter<Location>) spnLocation.getAdapter();
            if (adapter == null) return;
            Location blankSelection = adapter.getCount() == 0 ? null : adapter.getItem(0);
            blankSelection.copyFrom(location);
            ViewUtils.setSelection(spnLocation, 0); // Select "Not Set"
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Empty or unparseable text counts as 0, which setTotalCost shows as an empty field.
     */
    public float getTotalCost() {
        return NumberUtils.toFloat(getGasTotalCost().getText(), 0);
    }

    public void setTotalCost(float totalCost) {
        getGasTotalCost().setText(totalCost == 0 ? null : NumberUtils.toString(totalCost, 2));
    }

    public void loadNewReceipt() {
        ReceiptUtils.showReceipt(activity, getGasTable(), getNextImageFile());
    }

    /**
     * For a new entry there is no expense yet, so null is passed and the receipts are tied to the
     * table only until save links them.
     */
    public File getNextImageFile() {
        Expense expense = getModel() == null ? null : getModel().getExpense();
        return ReceiptUtils.getNextImageFile(activity, getGasTable(), expense);
    }

    public void deleteReceipt(long receiptId) {
        Expense expense = getModel() == null ? null : getModel().getExpense();
        ReceiptUtils.deleteReceipt(activity, getGasTable(), expense, receiptId);
    }

    // View Access
    private ViewFlipper getViewFlipper() {
        return (ViewFlipper) activity.findViewById(R.id.flp_gas);
    }

    private ScrollView getScrollView() {
        return (ScrollView) activity.findViewById(R.id.view_gas_scroll_view);
    }

    private EditText getGasDate() {
        return (EditText) activity.findViewById(R.id.txt_gas_date);
    }

    private TextView getGasTime() {
        return (TextView) activity.findViewById(R.id.txt_gas_time);
    }

    private Spinner getGasVehicle() {
        return (Spinner) activity.findViewById(R.id.spn_gas_vehicle);
    }

    private TextView getGasCurrency1() {
        return (TextView) activity.findViewById(R.id.txt_gas_currency1);
    }

    private TextView getGasCurrency2() {
        return (TextView) activity.findViewById(R.id.txt_gas_currency2);
    }

    private TextView getGasCurrency3() {
        return (TextView) activity.findViewById(R.id.txt_gas_currency3);
    }

    private TextView getGasCurrency4() {
        return (TextView) activity.findViewById(R.id.txt_gas_currency3);
    }

    private TableRow getGasDefRow() {
        return (TableRow) activity.findViewById(R.id.row_gas_def);
    }

    private CheckBox getGasDef() {
        return (CheckBox) activity.findViewById(R.id.chk_gas_def);
    }

    private TableRow getGasUnitPriceRow1() {
        return (TableRow) activity.findViewById(R.id.row_gas_unit_price1);
    }

    private TableRow getGasUnitPriceRow2() {
        return (TableRow) activity.findViewById(R.id.row_gas_unit_price2);
    }

    public EditText getGasUnitPrice() {
        return (EditText) activity.findViewById(R.id.txt_gas_unit_price);
    }

    public TextView getGasUnitPriceEnding() {
        return (TextView) activity.findViewById(R.id.txt_gas_unit_price_ending);
    }

    private EditText getGasUnitPrice2() {
        return (EditText) activity.findViewById(R.id.txt_gas_unit_price2);
    }

    private TextView getGasUnitPriceLabel1() {
        return (TextView) activity.findViewById(R.id.txt_gas_unit_price_label1);
    }

    private TextView getGasUnitPriceLabel2() {
        return (TextView) activity.findViewById(R.id.txt_gas_unit_price_label2);
    }

    public EditText getGasTotalCost() {
        return (EditText) activity.findViewById(R.id.txt_gas_total_cost);
    }

    private EditText getGasTax() {
        return (EditText) activity.findViewById(R.id.txt_gas_tax);
    }

    private TextView getGasVolume() {
        return (TextView) activity.findViewById(R.id.txt_gas_volume);
    }

    private TextView getGasVolumeLabel() {
        return (TextView) activity.findViewById(R.id.txt_gas_volume_label);
    }

    private CheckBox getGasFilledUp() {
        return (CheckBox) activity.findViewById(R.id.chk_gas_filled_up);
    }

    public NumberPicker getGasOdometer() {
        return (NumberPicker) activity.findViewById(R.id.num_gas_odometer);
    }

    private CheckBox getGasResetMPG() {
        return (CheckBox) activity.findViewById(R.id.chk_gas_reset_mpg);
    }

    private TextView getGasResetMPGLabel() {
        return (TextView) activity.findViewById(R.id.txt_gas_reset_mpg);
    }

    private Spinner getGasLocation() {
        return (Spinner) activity.findViewById(R.id.spn_gas_location);
    }

    private EditText getGasTags() {
        return (EditText) activity.findViewById(R.id.txt_gas_tags);
    }

    private EditText getGasNotes() {
        return (EditText) activity.findViewById(R.id.txt_gas_notes);
    }

    private TextView getGasMpgLabel() {
        return (TextView) activity.findViewById(R.id.txt_gas_mpg_label);
    }

    private TextView getGasMpg() {
        return (TextView) activity.findViewById(R.id.txt_gas_mpg);
    }

    private TableLayout getGasTable() {
        return (TableLayout) activity.findViewById(R.id.tbl_gas_details);
    }
}
