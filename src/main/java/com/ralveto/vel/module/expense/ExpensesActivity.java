/*
 * Screen for browsing, adding, editing, copying and deleting vehicle expenses, one tax year at a
 * time. ExpenseListAdapter holds the shown year and its rows. After every save, delete, copy or
 * year change, refreshExpenseList reloads the rows and updates the year label and arrow buttons.
 * ExpenseForm handles editing, receipt photos and location lookup, while DateForm, MakeCopyForm
 * and LocationForm supply dialogs through the managed dialog callbacks. Intent extras let the
 * screen open straight into taking a receipt photo or into the expense linked to a reminder.
 */
package com.ralveto.vel.module.expense;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralveto.appshared.activeandroid.ActiveRecordUtils;
import com.ralveto.appshared.form.BaseForm;
import com.ralveto.appshared.form.DateForm;
import com.ralveto.appshared.form.MakeCopy;
import com.ralveto.appshared.form.MakeCopyForm;
import com.ralveto.appshared.util.FileUtils;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.util.ArrayUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.billing.BillingActivityUtils;
import com.ralveto.vel.billing.ListBillingActivity;
import com.ralveto.vel.domain.BillingProduct;
import com.ralveto.vel.domain.Expense;
import com.ralveto.vel.domain.ExpenseReceipt;
import com.ralveto.vel.domain.PurchaseStatus;
import com.ralveto.vel.domain.Vehicle;
import com.ralveto.vel.module.location.ContactActivity;
import com.ralveto.vel.module.location.LocationForm;
import com.ralveto.vel.module.receipt.ReceiptUtils;

import java.io.File;
import java.util.Date;

public class ExpensesActivity extends ListBillingActivity {
    /**
     * Boolean extra that opens a new expense form and starts attaching a receipt photo at once.
     */
    public static final String EXTRA_TAKE_PHOTO = "EXTRA_TAKE_PHOTO";
    /**
     * Long extra holding the id of the expense to open; only values above zero are acted on.
     */
    public static final String EXTRA_FROM_REMINDER = "EXTRA_FROM_REMINDER";
    /**
     * Context menu group ids that tell expense row actions apart from receipt photo actions in
     * onContextItemSelected.
     */
    private static final int MENU_GROUP_EXPENSE_ITEM = 1;
    private static final int MENU_GROUP_RECEIPT = 2;

    private ExpenseForm expenseForm;
    private ExpenseListAdapter expenseListAdapter;
    private DateForm dateForm;
    /**
     * Both forms are built at construction time, so they exist even before onCreate; onPause
     * relies on this.
     */
    private final MakeCopyForm makeCopyForm = new MakeCopyForm(this, null);
    public final LocationForm locationForm = new LocationForm(this, null);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are loaded before the forms and adapter below read them, for example the tax
        // year start month.
        Preferences.refresh(this, true);
        setContentView(R.layout.expense_main);
        registerForContextMenu(getListView());
        // Each save made through the form reloads the list.
        expenseForm = new ExpenseForm(this, new BaseForm.FormListener<Expense>() {
            @Override
            public void onAfterSave(Expense model) {
                refreshExpenseList();
            }
        });
        // Created after setContentView, because refreshExpenseList later finds the year label and
        // arrow buttons in this layout.
        expenseListAdapter = new ExpenseListAdapter(this);
        // The date field must already be inflated here, so this has to follow setContentView.
        dateForm = new DateForm(this, getExpenseDate());
        if (getIntent().getBooleanExtra(EXTRA_TAKE_PHOTO, false)) {
            // Opens a blank form before starting the receipt attachment, because the image file
            // comes from the form.
            expenseForm.show(null, false);
            onAttachReceiptButtonClick(null);
            BillingActivityUtils.checkTrialAndPurchase(this, this, BillingProduct.executive_package, "home screen widget");
        }

        // Zero means the extra is absent, so no reminder expense is opened.
        long expenseId = getIntent().getLongExtra(EXTRA_FROM_REMINDER, 0);
        if (expenseId > 0) {
            Expense expense = Expense.load(this, Expense.class, expenseId);
            expenseForm.show(expense, false);
            BillingActivityUtils.checkTrialAndPurchase(this, this, BillingProduct.executive_package, "reminder");
        }
    }

    @Override
    protected void onResume() {
        // Reloads on every resume so changes made on other screens show up.
        refreshExpenseList();
        // Picks up a receipt photo captured while this screen was in the background.
        expenseForm.loadNewReceipt();
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (expenseForm != null && expenseForm.locationService != null) {  //If a location listener is registered we must stop listening now
            expenseForm.locationService.stopListening();
        }
        // Stops any current location search started from the location dialog.
        if (locationForm != null) {
            locationForm.stopFindCurrentLocation();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // If the form asks for it, the user can save or discard the edit before leaving; saving
        // runs validation first.
        ViewUtils.confirmExit(this, expenseForm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onExpenseSaveButtonClick(null);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onExpenseCancelButtonClick(null);
            }
        });
    }

    public void onMenuButtonClick(View view) {
        ViewUtils.getRootActivity(this).openOptionsMenu();
    }

    /**
     * Reloads rows for the shown year, then enables each arrow only if expenses exist beyond that
     * end and swaps in the disabled arrow icon when not.
     */
    private void refreshExpenseList() {
        expenseListAdapter.refresh();
        ViewUtils.updateAdapter(this, expenseListAdapter);
        getExpensesYearLabel().setText(expenseListAdapter.getYearLabel());
        getExpensesNextYear().setEnabled(expenseListAdapter.hasNextYear());
        getExpensesNextYear().setImageResource(getExpensesNextYear().isEnabled() ? R.drawable.ic_right_arrow : R.drawable.ic_right_arrow_d);
        getExpensesPrevYear().setEnabled(expenseListAdapter.hasPrevYear());
        getExpensesPrevYear().setImageResource(getExpensesPrevYear().isEnabled() ? R.drawable.ic_left_arrow : R.drawable.ic_left_arrow_d);
    }

    /**
     * The adapter moves one year forward even when that year has no expenses; the refresh then
     * updates the buttons.
     */
    public void onNextYearButtonClick(View view) {
        expenseListAdapter.nextYear();
        refreshExpenseList();
    }

    public void onPrevYearButtonClick(View view) {
        expenseListAdapter.prevYear();
        refreshExpenseList();
    }

    public void onExpenseSaveButtonClick(View view) {
        // An invalid form stays open and nothing is saved.
        if (!expenseForm.validate()) {
            return;
        }
        saveExpense();
    }

    /**
     * Hides the form before saving, then reloads the list so the saved expense shows; the saved
     * expense is returned for callers such as onCreateNextButtonClick.
     */
    public Expense saveExpense() {
        expenseForm.hide();
        Expense expense = expenseForm.save();
        refreshExpenseList();
        return expense;
    }

    public void onExpenseCancelButtonClick(View view) {
        // When opened just to take a photo, cancel closes the whole screen instead of going back
        // to the list.
        if (getIntent().getBooleanExtra(EXTRA_TAKE_PHOTO, false)) {
            finish();
        }
        else {
            expenseForm.hide();
            refreshExpenseList();
        }
    }

    public void onLocationExportButtonClick(View view) {
        // Saves the location form first so the export uses what is in the fields.
        locationForm.save().exportToContacts(this);
    }

    public void onLocationImportButtonClick(View view) {
        Intent contactImport = new Intent(this, ContactActivity.class);
        startActivity(contactImport);
    }

    public void onFindCurrentLocationButtonClick(View view) {
        locationForm.startFindCurrentLocation();
    }

    public void onShowLocationOnMapsButtonClick(View view) {
        locationForm.save().showOnMaps(this);
    }

    public void onPopulateCoordinatesButtonClick(View view) {
        locationForm.populateCoordinatesByAddress();
    }

    public void onPopulateAddressButtonClick(View view) {
        locationForm.populateAddressByCoordinates();
    }

    public void onLocationRangeHelpClick(View view) {
        locationForm.showRangeHelp();
    }

    public void onFindLocationButtonClick(View view) {
        expenseForm.locationService.startListening();
    }

    public void onEditLocationButtonClick(View view) {
        expenseForm.onEditLocation();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        openContextMenu(v);
    }

    public void onExpenseDateButtonClick(View view) {
        dateForm.show();
    }

    private TextView getExpensesYearLabel() {
        return (TextView) findViewById(R.id.txt_expenses_year_label);
    }

    private ImageButton getExpensesNextYear() {
        return (ImageButton) findViewById(R.id.btn_expenses_next_year);
    }

    private ImageButton getExpensesPrevYear() {
        return (ImageButton) findViewById(R.id.btn_expenses_prev_year);
    }

    private EditText getExpenseDate() {
        return (EditText) findViewById(R.id.txt_expense_date);
    }

    public void onAddExpenseButtonClick(View view) {
        expenseForm.show(null);
    }

    private AutoCompleteTextView getExpenseSubType() {
        return (AutoCompleteTextView) findViewById(R.id.aut_expense_subtype);
    }

    public void onExpenseSubTypeButtonClick(View view) {
        getExpenseSubType().showDropDown();
    }

    private AutoCompleteTextView getExpenseMerchant() {
        return (AutoCompleteTextView) findViewById(R.id.aut_expense_merchant);
    }

    public void onExpenseMerchantButtonClick(View view) {
        getExpenseMerchant().showDropDown();
    }

    private EditText getExpenseTags() {
        return (EditText) findViewById(R.id.txt_expense_tags);
    }

    public void onAddTagButtonClick(View view) {
        final Activity activity = ViewUtils.getRootActivity(this);
        if (activity.isFinishing()) {
            return;
        }
        // Lists every tag used before, turned into an array for the dialog items.
        final String[] allTags = Expense.listTags(this).toArray(ArrayUtils.EMPTY_STRING_ARRAY);
        new AlertDialog.Builder(activity).setTitle("Select previously entered tags or just type into the text box")
                .setNegativeButton(android.R.string.cancel, null)
                .setItems(allTags, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trims commas and spaces from both ends of the current text first, so
                        // picking "b" after "a, " gives "a, b" and picking it into an empty box
                        // gives "b".
                        String existing = StringUtils.strip(getExpenseTags().getText().toString(), ", ");
                        getExpenseTags().setText(StringUtils.isEmpty(existing) ? allTags[which] : existing + ", " + allTags[which]);
                    }
                }).show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Old managed dialog API: each form owns a dialog id, and the matching form builds its
        // dialog.
        if (id == dateForm.getDialogId()) {
            return dateForm.onCreate();
        }
        else if (id == makeCopyForm.getDialogId()) {
            return makeCopyForm.onCreate();
        }
        else if (id == locationForm.getDialogId()) {
            return locationForm.onCreate();
        }
        else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Only the date dialog is refreshed before each showing; the other dialogs are shown as
        // first built.
        if (id == dateForm.getDialogId()) {
            dateForm.onPrepare(dialog);
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Expense rows come from the list view; receipt thumbnails are ImageViews whose tag holds
        // the receipt number.
        if (v instanceof ListView) {
            menu.setHeaderTitle("Vehicle Expense");
            menu.add(MENU_GROUP_EXPENSE_ITEM, R.string.mnu_add, 0, R.string.mnu_add);
            menu.add(MENU_GROUP_EXPENSE_ITEM, R.string.mnu_edit, 1, R.string.mnu_edit);
            menu.add(MENU_GROUP_EXPENSE_ITEM, R.string.mnu_delete, 2, R.string.mnu_delete);
            menu.add(MENU_GROUP_EXPENSE_ITEM, R.string.mnu_copy, 3, R.string.mnu_copy);
        }
        else if (v instanceof ImageView) { //Receipt
            menu.setHeaderTitle("Expense Receipt");
            // The Long tag is narrowed to int and stored as the menu item id; the menu order then
            // says which receipt action was chosen.
            int id = (int) ((Long) v.getTag()).longValue();
            menu.add(MENU_GROUP_RECEIPT, id, 0, R.string.mnu_add);
            menu.add(MENU_GROUP_RECEIPT, id, 1, R.string.mnu_view_enlarge);
            menu.add(MENU_GROUP_RECEIPT, id, 2, R.string.mnu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        if (item.getGroupId() == MENU_GROUP_EXPENSE_ITEM) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // Menu info is present because the list view was registered for context menus in
            // onCreate.
            final Expense expense = (Expense) getListView().getItemAtPosition(info.position);

            switch (item.getItemId()) {
                case R.string.mnu_add:
                    expenseForm.show(null);
                    return true;

                case R.string.mnu_edit:
                    expenseForm.show(expense);
                    return true;

                case R.string.mnu_copy:
                    makeCopyForm.setFormListener(new BaseForm.FormListener<MakeCopy>() {
                        @Override
                        public void onAfterSave(MakeCopy model) {
                            // Copies are made from the long-pressed expense, using the copy
                            // options entered in the dialog; the count returned is shown to the
                            // user.
                            int total = expense.makeCopies(model);
                            ViewUtils.alert(ExpensesActivity.this, "Copy Succeeded", total + " new expense(s) have been made.", null);
                            refreshExpenseList();
                        }
                    });
                    makeCopyForm.show(null);
                    return true;

                case R.string.mnu_delete:
                    // The expense is deleted only after the user confirms.
                    ViewUtils.confirmDelete(this, expense.toString(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            expense.delete();
                            refreshExpenseList();
                        }
                    });
                    return true;
            }
        }
        else if (item.getGroupId() == MENU_GROUP_RECEIPT) {
            // Every receipt item shares the receipt number as its id, so the order set in
            // onCreateContextMenu picks the action.
            switch (item.getOrder()) {
                case 0: //Add
                    onAttachReceiptButtonClick(null);
                    return true;

                case 1: //View
                    // The receipt file comes from the expense now in the form plus the receipt
                    // number carried in the item id.
                    File file = ExpenseReceipt.getReceiptFile(this, expenseForm.getModel(), item.getItemId());
                    if (FileUtils.exists(file)) {
                        Intent mediaView = new Intent(Intent.ACTION_VIEW);
                        mediaView.setDataAndType(ViewUtils.uriFromFile(this, file), "image/*");
                        // Lets the viewer app read the file through the content URI.
                        mediaView.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(mediaView);
                    }
                    return true;

                case 2: //Delete
                    ViewUtils.confirmDelete(this, "Receipt Photo", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The receipt number is read from the item when the user confirms.
                            expenseForm.deleteReceipt(item.getItemId());
                        }
                    });
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    public void onCreateNextButtonClick(View view) {
        ViewUtils.confirm(this, "Create next scheduled expense",
                "This will turn off the current reminder and copy this expense to a new expense with today's date, the most recent trip odometer reading for this vehicle, and the same reminder settings.\n\nDo you" +
                        " want to continue?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Turning off the reminder before saving means the current expense is
                        // stored with no reminder.
                        expenseForm.getReminder().setChecked(false);
                        // The new expense is a clone of the expense just saved, then given today's
                        // date, the vehicle's current odometer and its reminder turned back on.
                        final Expense nextExpense = ActiveRecordUtils.clone(saveExpense());
                        nextExpense.date = new Date();
                        nextExpense.odometer = Vehicle.getCurrentOdometer(ExpensesActivity.this, nextExpense.vehicle);
                        nextExpense.reminder = true;
                        nextExpense.save();

                        //Show the new expense on the main thread after a short delay
                        new Handler(ExpensesActivity.this.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                expenseForm.show(nextExpense);
                            }
                        }, 800);
                    }
                }, null);
    }

    public void onAttachReceiptButtonClick(View view) {
        if (expenseForm != null) {
            // The form supplies the file that will hold the next receipt image.
            ReceiptUtils.onAttachReceiptButtonClick(this, expenseForm.getNextImageFile());
        }
    }

    @Override
    public void onPurchaseDone(BillingProduct purchase, PurchaseStatus purchaseStatus, String extra) {
        super.onPurchaseDone(purchase, purchaseStatus, extra);
        // After a valid purchase of the power user package, the receipt attachment resumes.
        if (PurchaseStatus.isValidPurchase(purchaseStatus)) {
            if (purchase == BillingProduct.power_user_package) {
                onAttachReceiptButtonClick(null);
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the expense flipper from running after the window is gone.
        ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flp_expense);
        flipper.stopFlipping();
    }
}
