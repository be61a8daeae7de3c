/*
 * Drives the expense entry screen: it flips a ViewFlipper to the form, fills each field from the
 * edited Expense or, for a new one, from defaults taken from the last saved expense and the
 * preferences, and writes the fields back into an Expense on save. The expected order is show,
 * then validate, then save, and hide stops location updates. The location list is reloaded on
 * every show with a "Not Set" placeholder at index 0. That list is shared with the
 * LocationService, which pushes location fixes back into the location spinner. When an edited
 * expense has a linked Gas record, save copies its date, vehicle, cost and tax into that record,
 * and the activity must be an ExpensesActivity and a BillingActivity for the casts below.
 */
package com.ralveto.vel.module.expense;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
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
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.adapter.SimpleArrayAdapter;
import com.ralveto.appshared.form.BaseForm;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.type.Interval;
import com.ralveto.type.UnitSystem;
import com.ralveto.util.DateUtils;
import com.ralveto.util.NumberUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.billing.BillingActivity;
import com.ralveto.vel.billing.BillingActivityUtils;
import com.ralveto.vel.domain.BillingProduct;
import com.ralveto.vel.domain.Category;
import com.ralveto.vel.domain.Expense;
import com.ralveto.vel.domain.ExpenseReceipt;
import com.ralveto.vel.domain.Gas;
import com.ralveto.vel.domain.Location;
import com.ralveto.vel.domain.TransactionType;
import com.ralveto.vel.domain.TransactionTypeGroup;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;
import com.ralveto.vel.module.location.LocationForm;
import com.ralveto.vel.module.location.LocationService;
import com.ralveto.vel.module.receipt.ReceiptUtils;
import com.ralveto.vel.module.setting.DateDefault;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Form allowing user to enter an expense. If the expense has a gas record,
 * that gas record is updated along with the expense.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ExpenseForm extends BaseForm<Expense> implements LocationService.BetterLocationListener {
	// Built in the constructor with the current location list, and handed each new list by
	// refreshLocations.
	public LocationService locationService;
	/** May be out of date. */
	private List<Location> allLocations;
	
	// refreshLocations runs before locationService is assigned, so its null check skips
	// setLocation here, and the service is then built with the same list.
	public ExpenseForm(Activity activity, FormListener<Expense> listener) {
		super(activity, listener);
		refreshLocations();
		locationService = new LocationService(activity, this, allLocations);
	}
	
	// Replaces allLocations with a new list rather than changing it, so adapters built earlier
	// keep the old one. Index 0 is always a "Not Set" placeholder: save() recognizes it by that
	// name and stores no location, and onBetterLocationFound writes unsaved fixes into it.
	private void refreshLocations() {
		allLocations = Location.getLocationsOrderByAlphabet(activity);
		Location location = new Location(activity);
		location.name = "Not Set";
		allLocations.add(0, location);
		if (locationService != null) locationService.setLocation(allLocations);
	}
	
	/* Overrides. */

	@Override public void show(final Expense expense) {
		show(expense, true);
	}
	
	// prepareView must run before populateView, because populateView selects spinner items and
	// calls onExpenseTypeChanged, which need the adapters and listeners that prepareView installs.
	public void show(final Expense expense, boolean isSlide) {
		super.show(expense);
		refreshLocations();
		if (isSlide) Animations.slideShowNext(getViewFlipper());
		else getViewFlipper().showNext();
		prepareView();
		populateView();
	}
	
	@Override public void hide() {
		// Stops location listening first, so no more location fixes reach the spinner after the
		// form is left.
		if (locationService != null) locationService.stopListening();
		Animations.slideShowPrev(getViewFlipper());
		super.hide();
	}
	
	// Runs on every show, so adapters are rebuilt from current data: vehicles, categories,
	// transaction types and the freshly reloaded locations.
	@Override protected void prepareView() {
		// Touching the scroll area takes focus away from the date field. Returning false lets the
		// scroll view still handle the touch.
		getScrollView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				getExpenseDate().clearFocus();
				return false;
			}
		});
		// Returns true to consume the touch, so the date field is never edited by typing. Each
		// touch goes to the activity's onExpenseDateButtonClick instead.
		getExpenseDate().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				((ExpensesActivity) activity).onExpenseDateButtonClick(v);
				return true;
			}
		});
		
		getExpenseType().setAdapter(TransactionTypeAdapter.createAdapter(activity, getTransactionTypes()));
		getExpenseVehicle().setAdapter(new SimpleArrayAdapter<Vehicle>(activity, Vehicle.getAllActiveVehicles(activity)));
		getExpenseCategory().setAdapter(new SimpleArrayAdapter<Category>(activity, Category.getAllWithOrder(activity)));
		
		getExpenseCurrency1().setText(CommonPreferences.getCurrencySymbol());
		getExpenseCurrency2().setText(CommonPreferences.getCurrencySymbol());
		getExpenseLength().setText(CommonPreferences.getUnitSystem().getLength());
		
		// The odometer field is reset on each vehicle selection. For a new expense the suggestion
		// is the higher of the vehicle's last expense odometer and its last trip's end odometer: a
		// last expense at 45000 and a trip ending at 45320 gives 45320, and with neither the field
		// is cleared. For an existing expense it always goes back to the stored odometer.
		getExpenseVehicle().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Integer odometerSuggest = null;
				if (getModel() == null) {
					Vehicle vehicle = (Vehicle) parent.getItemAtPosition(position);
					Expense expense = Expense.lastExpense(activity, vehicle);
					odometerSuggest = expense == null ? null : expense.odometer;
					
					Trip trip = Trip.lastTrip(activity, vehicle);
					if (trip != null && (odometerSuggest == null  || odometerSuggest < trip.endOdometer)) {
						odometerSuggest = trip.endOdometer;
					}
				} else odometerSuggest = getModel().odometer;
				getExpenseOdometer().setText(odometerSuggest == null ? null :
					NumberUtils.toString(odometerSuggest, 6));				
			}

			@Override public void onNothingSelected(AdapterView<?> parent) { }
		});
		
		// Only TransactionType items trigger the row and label updates, and any other item in the
		// adapter is ignored.
		getExpenseType().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getItemAtPosition(position);
				if (item instanceof TransactionType) onExpenseTypeChanged((TransactionType) item);
			}
			@Override public void onNothingSelected(AdapterView<?> parent) {}  
		});
		
		getExpenseOdometer().setSelectAllOnFocus(true);
		getExpenseLocation().setAdapter(new SimpleArrayAdapter<Location>(activity, allLocations));
		
		// Month is the starting choice, but populateView later sets the selection to the model's
		// interval, which is null for a new expense.
		getReminderInterval().setAdapter(new SimpleArrayAdapter<Interval>(activity, Interval.values()));
		ViewUtils.setSelection(getReminderInterval(), Interval.Month);
		// The "create next" row follows the same rule as in populateView: it is shown only when an
		// existing expense is being edited and the reminder is checked.
		getReminder().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				getReminderRow().setVisibility(isChecked ? View.VISIBLE : View.GONE);
				int visibility = getModel() == null || !isChecked ? View.GONE : View.VISIBLE;
				getReminderCreateNextRow().setVisibility(visibility);
			}
		});
	}
	
	// Runs one query per TransactionTypeGroup, in enum declaration order, and each query is sorted
	// by displayOrder and then name. The resulting list is therefore grouped by typeGroup, and
	// each group is sorted within itself.
	private List<TransactionType> getTransactionTypes() {
		String orderBy = String.format("%s, %s",
				"displayOrder", "name");
		List<TransactionType> types = new ArrayList<TransactionType>();
		for (TransactionTypeGroup group : TransactionTypeGroup.values()) {
			String whereClause = String.format("%s = '%s'",
					"typeGroup", group.name());
			types.addAll(TransactionType.query(activity, TransactionType.class, null, whereClause, orderBy));
		}
		return types;
	}
	
	@Override protected void populateView() {
		Date date;
		TransactionType transactionType;
		String subType;
		Vehicle vehicle;
		Integer odometer;
		Category category;
		String merchant;
		float amount, tax;
		Location location;
		String tags, notes;
		boolean isReminder;
		Interval reminderInterval;
		Integer reminderNumIntervals;
		Integer reminderMileage;
		List<ExpenseReceipt> receipts;
		
		Expense expense = getModel();
		// For a new expense, most defaults come from the most recently saved expense, if there is
		// one.
		if (expense == null) {
			Expense last = Expense.last(activity, Expense.class);
			// With the LastEntry preference the date is the last expense's date, otherwise today.
			// The Yesterday preference then subtracts one day, so an entry made on the 10th
			// defaults to the 9th.
			date = last != null && Preferences.getDateDefault(activity) == DateDefault.LastEntry
				? last.date : new Date();
			if (Preferences.getDateDefault(activity) == DateDefault.Yesterday)
				date = DateUtils.add(date, Calendar.DAY_OF_MONTH, -1);
			
			transactionType = last == null ? null : last.getTransactionType();
			subType = null;
			
			// The preferred default vehicle wins; if it cannot be loaded, the last expense's
			// vehicle is used, and the odometer starts at that vehicle's current reading.
			vehicle = Vehicle.load(activity, Vehicle.class, Preferences.getDefaultVehicleId(activity));
			if (vehicle == null) vehicle = last == null ? null : last.vehicle;
			odometer = Vehicle.getCurrentOdometer(activity, vehicle);

			category = last == null ? null : last.category;
			merchant = null;
			amount = 0;
			tax = 0;
			location = null;
			tags = null; notes = null;
			
			isReminder = false;
			reminderInterval = null;
			reminderNumIntervals = null;
			reminderMileage = null;
			
			receipts = null;
		} else {
			date = expense.date;
			transactionType = expense.getTransactionType();
			subType = expense.subType;
			
			vehicle = expense.vehicle;
			odometer = expense.odometer;
			category = expense.category;
			merchant = expense.merchant;
			amount = expense.cost;
			tax = expense.tax;
			location = expense.location;
			tags = expense.tags;
			notes = expense.notes;
			
			isReminder = expense.reminder;
			reminderInterval = expense.reminderInterval;
			reminderNumIntervals = expense.reminderNumIntervals;
			reminderMileage = expense.reminderMileage;
			
			receipts = expense.getReceipts();
		}
		
		getExpenseDate().setText(Constants.MEDIUM_DATE_FORMAT.format(date));
		if (transactionType != null) {
			ViewUtils.setSelection(getExpenseType(), transactionType);
			onExpenseTypeChanged(transactionType);
		}
		getExpenseSubType().setText(subType);
		if (vehicle != null) ViewUtils.setSelection(getExpenseVehicle(), vehicle);
		getExpenseOdometer().setText(odometer == null ? null : 
			NumberUtils.toString(odometer, 6));
		if (category != null) ViewUtils.setSelection(getExpenseCategory(), category);
		getExpenseMerchant().setText(merchant);
		// A zero cost or tax is shown as an empty field. save() turns an empty field back into 0
		// through toFloat's 0F default, so the value survives a round trip.
		getExpenseCost().setText(amount == 0 ? null : NumberUtils.toString(amount, 2));
		getExpenseTax().setText(tax == 0 ? null : NumberUtils.toString(tax, 2));
		getExpenseTags().setText(tags);
		getExpenseNotes().setText(notes);
		// A missing location selects index 0, the "Not Set" placeholder.
		if (location == null) ViewUtils.setSelection(getExpenseLocation(), 0);
		else ViewUtils.setSelection(getExpenseLocation(), location);
		
		getReminder().setChecked(isReminder);
		getReminderRow().setVisibility(isReminder ? View.VISIBLE : View.GONE);
		getReminderNumIntervals().setText(NumberUtils.toString(reminderNumIntervals));
		ViewUtils.setSelection(getReminderInterval(), reminderInterval);
		getReminderMileage().setText(NumberUtils.toString(reminderMileage));
		int visibility = expense == null || !isReminder ? View.GONE : View.VISIBLE;
		getReminderCreateNextRow().setVisibility(visibility);
		
		// Fills the receipt rows inside the details table, and passes null for a new expense.
		ReceiptUtils.populateReceipts(activity, getExpenseTable(), receipts);
		getExpenseDate().requestFocus();

		// Hide keyboard. It is posted so that it runs after requestFocus.
		new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				ViewUtils.hideKeyboard(activity);
			}
		}, 200);
	}
	
	// Returns false with an alert when the selected type item is not a TransactionType. When the
	// reminder is checked it also always returns false: it shows an alert if neither an interval
	// nor a mileage condition can be formed, or else a confirm dialog whose OK calls the
	// activity's saveExpense. Only unchecked reminders fall through to the base validation.
	@Override public boolean validate() {
		Date date = ViewUtils.getDate(getExpenseDate().getText());
		Integer odometer = NumberUtils.toInteger(getExpenseOdometer().getText());
		
		boolean reminderChecked = getReminder().isChecked();
		Integer numIntervals = NumberUtils.toInteger(getReminderNumIntervals().getText());
		Interval intervalSelected = (Interval) getReminderInterval().getSelectedItem();
		Integer mileage = NumberUtils.toInteger(getReminderMileage().getText());
		
		Object transactionType = getExpenseType().getSelectedItem();
		if(transactionType == null || !(transactionType instanceof TransactionType)) {
			ViewUtils.alert(activity, "No category selected",
					"Please select a category.", null);
			return false;
		}
		
		if (reminderChecked) {
			String intervalStr = null;
			// The interval condition needs a positive interval count. The due date is the expense
			// date advanced by that many of the selected intervals, for example 3 Months after the
			// form's date.
			if (NumberUtils.isPositive(numIntervals)) {
				Date nextDate = intervalSelected.next(date, numIntervals);
				intervalStr = "7 days before due date " + DateFormat.format(Constants.SHORT_DATE_FORMAT, nextDate);
			}
			String mileageStr = null;
			// The mileage condition needs a positive mileage and a positive odometer. The due
			// reading is their sum, so an odometer of 45000 plus a mileage of 5000 gives 50000.
			// The lead distance shown is 300 when the unit system uses feet, otherwise 500.
			if (NumberUtils.isPositive(mileage) && NumberUtils.isPositive(odometer)) {
				UnitSystem unitSystem = CommonPreferences.getUnitSystem();
				int numDays = unitSystem.isUseFoot() ? 300 : 500;
				
				int nextMileage = odometer + mileage;
				mileageStr = numDays + " " + unitSystem.getLength() +
						" before mileage due " + NumberUtils.toString(nextMileage, 6);
			}
			if (intervalStr == null && mileageStr == null) {
				ViewUtils.alert(activity, "Reminder is not set",
						"The reminder has not been set yet. Please enter the interval or mileage " +
						"or both.", null);
			} else {
				// Joins the two conditions with "or" when both exist; otherwise it uses whichever
				// one exists.
				String conditionStr;
				if (intervalStr == null) conditionStr = mileageStr;
				else if (mileageStr != null) conditionStr = intervalStr + " or " + mileageStr;
				else conditionStr = intervalStr;
				ViewUtils.confirm(activity, "Reminder",
					"Reminder notifications will be sent once every other day within " +
					conditionStr + ", until you uncheck \"Remind Me\" or create a new expense based " +
					"on this one.",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							((ExpensesActivity) activity).saveExpense();
						}
					}, null);
			}
			return false;
		}
		return super.validate();
	}
	
	// A null model means a new Expense is created, and isNew tells the receipt upload so. Only an
	// existing expense can have a linked Gas record to update.
	@Override public Expense save() {
		Expense expense = getModel();
		boolean isNew = false;
		
		Gas gas = null;
		if (expense == null) {
			expense = new Expense(activity);
			isNew = true;
		} else {
			gas = expense.getGas();
		}
		// reload runs before any field is assigned, so the values set from the form below are the
		// ones saved.
		expense.reload();
		expense.date = ViewUtils.getDate(getExpenseDate().getText());
		// The cast relies on validate having rejected any selection that is not a TransactionType.
		expense.type = ((TransactionType) getExpenseType().getSelectedItem()).code;
		expense.subType = StringUtils.trimToNull(getExpenseSubType().getText().toString());
		expense.vehicle = (Vehicle) getExpenseVehicle().getSelectedItem();
		expense.odometer = NumberUtils.toInteger(getExpenseOdometer().getText());
		expense.category = (Category) getExpenseCategory().getSelectedItem();
		expense.merchant = StringUtils.trimToNull(getExpenseMerchant().getText().toString());
		expense.cost = NumberUtils.toFloat(getExpenseCost().getText(), 0F);
		expense.tax = NumberUtils.toFloat(getExpenseTax().getText(), 0F);
		expense.location = (Location) getExpenseLocation().getSelectedItem();
		// The placeholder is recognized by its name and stored as no location. Any other location
		// is saved before the expense, so the expense refers to a stored record, and a location
		// without a serverId is reloaded first.
		if (expense.location != null) {
			if ("Not Set".equals(expense.location.name)) expense.location = null;
			else {
				if (expense.location.serverId == null) {
					expense.location.reload();
				}
				expense.location.save();
			}
		}
		expense.tags = StringUtils.trimToNull(getExpenseTags().getText().toString());
		expense.notes = StringUtils.trimToNull(getExpenseNotes().getText().toString());
		
		expense.reminder = getReminder().isChecked();
		expense.reminderNumIntervals = NumberUtils.toInteger(getReminderNumIntervals().getText());
		expense.reminderInterval = (Interval) getReminderInterval().getSelectedItem();
		expense.reminderMileage = NumberUtils.toInteger(getReminderMileage().getText());
		
		// The expense is saved before its receipts, because the receipts are saved against it.
		expense.save();
		ReceiptUtils.saveAndUploadReceipts(activity, getExpenseTable(), expense, isNew);
		
		// Keeps the linked gas record consistent with the edited expense: its date, vehicle, total
		// cost and tax are overwritten from the expense.
		if (gas != null) {
			gas.reload();
			gas.date = expense.date;
			gas.vehicle = expense.vehicle;
			gas.totalCost = expense.cost;
			gas.tax = expense.tax;
			gas.save();
		}
		
		// Storing the saved expense as the model makes later saves update it instead of creating
		// another.
		setModel(expense);
		
		return expense;
	}
	
	/* Events. */

	/** @param expenseType Does not have to be the selected item. */
	private void onExpenseTypeChanged(final TransactionType expenseType) {
		// Show/hide vehicle
		boolean isVehicle = expenseType == null || expenseType.isVehicleExpense();
		// A null type counts as a vehicle expense. For other types, checkTrialAndPurchase may stop
		// the update: when it returns true this method leaves the views unchanged, and the
		// Runnable it was given calls this method again with the same type.
		if (!isVehicle) if (BillingActivityUtils.checkTrialAndPurchase(activity, (BillingActivity) activity,
				BillingProduct.executive_package, "tracking other business expenses",
				new Runnable() { public void run() {
						ExpenseForm.this.onExpenseTypeChanged(expenseType);
					}
				}, null)) return;
		
		// Show vehicle and odometer, or else category and merchant.
		getExpenseVehicleRow().setVisibility(isVehicle ? View.VISIBLE : View.GONE);
		// The vehicle and odometer rows and the category and merchant rows are always opposite:
		// one pair is shown and the other hidden.
		getExpenseOdometerRow().setVisibility(isVehicle ? View.VISIBLE : View.GONE);
		getExpenseCategoryRow().setVisibility(isVehicle ? View.GONE : View.VISIBLE);
		getExpenseMerchantRow().setVisibility(isVehicle ? View.GONE : View.VISIBLE);
		
		// Set name to either Merchant or Source depending on whether it's an expense or income.
		getExpenseMerchantLabel().setText(expenseType != null && expenseType.isIncome() ?
				"Source" : "Merchant");
		
		// Refresh the drop down list for Merchant/Source.
		getExpenseMerchant().setAdapter(
				new ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line,
						Expense.allMerchants(activity)));
		
		// Set allows sub type.
		int visibility = expenseType != null &&
				expenseType.allowsSubcategory ? View.VISIBLE : View.GONE;
		// The subtype row appears only for types that allow a subcategory. The merchant and
		// subtype suggestion lists are queried again on every type change.
		getExpenseSubTypeRow().setVisibility(visibility);
		getExpenseSubType().setAdapter(
				new ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line,
						Expense.allSubTypes(activity)));
	}
	
	// Opens the shared LocationForm on the selected location, and may open it on the "Not Set"
	// placeholder too. After a save, the listener refreshes the spinner with the saved location.
	@SuppressWarnings({"unchecked"})
	public void onEditLocation() {
		final Spinner spnLocation = getExpenseLocation();
		final Location location = (Location) spnLocation.getSelectedItem();
		if (location == null) return;
		
		LocationForm locationForm = ((ExpensesActivity) activity).locationForm;
		locationForm.setFormListener(new FormListener<Location>() {
			public void onAfterSave(Location locationSaved) {
				ViewUtils.refresh(spnLocation, locationSaved);
			}
		});
		locationForm.show(location);
		
		// The tip is shown only once, because the shown flag is stored in Preferences right after
		// the alert.
		if (!Preferences.isEditLocationTipsShown(activity)) {
			ViewUtils.alert(activity, "Tips",
				"This will change and overwrite the existing location. It is intended " +
				"to name the location or make minor adjustments to the address and/or " +
				"latitude/longitude. Otherwise, you should select another location from " +
				"the dropdown list, or add a brand new location.", null);
			Preferences.setEditLocationTipsShown(activity);
		}
	}
	
	// The receipt helpers below all work on this details table.
	private TableLayout getExpenseTable() {
		return (TableLayout) activity.findViewById(R.id.tbl_expense_details);
	}
	
	// getModel() is null while a new expense is entered, so the receipt helpers can be called
	// without a saved expense.
	public void loadNewReceipt() {
		ReceiptUtils.showReceipt(activity, getExpenseTable(), getNextImageFile());
	}
	
	public File getNextImageFile() {
		return ReceiptUtils.getNextImageFile(activity, getExpenseTable(), getModel());
	}
	
	public void deleteReceipt(long receiptId) {
		ReceiptUtils.deleteReceipt(activity, getExpenseTable(), getModel(), receiptId);
	}

	/* BetterLocationListener overrides */
	
	@Override
	public void onBetterLocationFound(Location location) {
		// A location that already has an id is selected directly. An unsaved fix is copied into
		// the entry at index 0, which is selected, and the adapter is notified so the spinner
		// shows the new text. If the copy changes the name from "Not Set", save() stores it as a
		// real location.
		Spinner spinner = getExpenseLocation();
		if (location.getId() != null) ViewUtils.setSelection(spinner, location);
		else {
			ArrayAdapter<Location> adapter = (ArrayAdapter<Location>) spinner.getAdapter();
			if (adapter == null) {
				return;
			}
			Location defaultLocation = adapter.getCount() == 0 ? null : adapter.getItem(0);
			defaultLocation.copyFrom(location);
			ViewUtils.setSelection(spinner, 0);
			adapter.notifyDataSetChanged();
		}
	}
	
	/* Getters. */

	private ViewFlipper getViewFlipper() {
		// Every getter looks its view up in the activity on each call rather than caching it, so
		// the activity layout must contain all these ids while the form is used.
		return (ViewFlipper) activity.findViewById(R.id.flp_expense);
	}
	private ScrollView getScrollView() {
		return (ScrollView) activity.findViewById(R.id.view_expense_scroll_view);
	}
	private EditText getExpenseDate() {
		return (EditText) activity.findViewById(R.id.txt_expense_date);
	}
	private Spinner getExpenseType() {
		return (Spinner) activity.findViewById(R.id.spn_expense_type);
	}
	private TableRow getExpenseSubTypeRow() {
		return (TableRow) activity.findViewById(R.id.row_expense_subtype);
	}
	private AutoCompleteTextView getExpenseSubType() {
		return (AutoCompleteTextView) activity.findViewById(R.id.aut_expense_subtype);
	}
	private TableRow getExpenseVehicleRow() {
		return (TableRow) activity.findViewById(R.id.row_expense_vehicle);
	}
	private TableRow getExpenseOdometerRow() {
		return (TableRow) activity.findViewById(R.id.row_expense_odometer);
	}
	private TableRow getExpenseCategoryRow() {
		return (TableRow) activity.findViewById(R.id.row_expense_category);
	}
	private TableRow getExpenseMerchantRow() {
		return (TableRow) activity.findViewById(R.id.row_expense_merchant);
	}
	private TextView getExpenseMerchantLabel() {
		return (TextView) activity.findViewById(R.id.txt_expense_merchant);
	}
	private Spinner getExpenseVehicle() {
		return (Spinner) activity.findViewById(R.id.spn_expense_vehicle);
	}
	private EditText getExpenseOdometer() {
		return (EditText) activity.findViewById(R.id.txt_expense_odometer);
	}
	private Spinner getExpenseCategory() {
		return (Spinner) activity.findViewById(R.id.spn_expense_category);
	}
	private AutoCompleteTextView getExpenseMerchant() {
		return (AutoCompleteTextView) activity.findViewById(R.id.aut_expense_merchant);
	}
	private TextView getExpenseCurrency1() {
		return (TextView) activity.findViewById(R.id.txt_expense_currency1);
	}
	private TextView getExpenseCurrency2() {
		return (TextView) activity.findViewById(R.id.txt_expense_currency2);
	}
	private EditText getExpenseCost() {
		return (EditText) activity.findViewById(R.id.txt_expense_cost);
	}
	private EditText getExpenseTax() {
		return (EditText) activity.findViewById(R.id.txt_expense_tax);
	}
	private Spinner getExpenseLocation() {
		return (Spinner) activity.findViewById(R.id.spn_expense_location);
	}
	private EditText getExpenseTags() {
		return (EditText) activity.findViewById(R.id.txt_expense_tags);
	}
	private EditText getExpenseNotes() {
		return (EditText) activity.findViewById(R.id.txt_expense_notes);
	}
	
	// Public, unlike the other view getters, so code outside the form can read or set the reminder
	// checkbox.
	public CheckBox getReminder() {
		return (CheckBox) activity.findViewById(R.id.chk_expense_reminder);
	}
	private TableRow getReminderRow() {
		return (TableRow) activity.findViewById(R.id.row_expense_reminder);
	}
	private EditText getReminderNumIntervals() { 
		return (EditText) activity.findViewById(R.id.txt_expense_reminder_num_intervals);
	}
	private Spinner getReminderInterval() {
		return (Spinner) activity.findViewById(R.id.spn_expense_reminder_interval);
	}
	private EditText getReminderMileage() {
		return (EditText) activity.findViewById(R.id.txt_expense_reminder_mileage);
	}
	private TextView getExpenseLength() {
		return (TextView) activity.findViewById(R.id.txt_expense_length);
	}
	// This row is shown only by the visibility rule in prepareView and populateView: an existing
	// expense with the reminder checked.
	private TableRow getReminderCreateNextRow() {
		return (TableRow) activity.findViewById(R.id.row_expense_reminder_create_next);
	}
}
