/*
 * Shows fuel purchases one year at a time and hosts the forms for adding, editing and deleting
 * them, along with their date, volume, tags, receipt photos and location. GasListAdapter holds the
 * selected year and its entries, and refreshGasList copies its year label and arrow states onto
 * the screen after every change. The gasForm field is rebuilt on each add or edit, and the save,
 * cancel, volume, receipt and location handlers all act on whichever instance is current. Legacy
 * managed dialogs are routed by dialog id to the date, number and location forms. The context menu
 * serves both list rows and receipt thumbnails, and separates them by menu group.
 */
package com.ralveto.vel.module.gas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralveto.appshared.form.BaseForm;
import com.ralveto.appshared.form.DateForm;
import com.ralveto.appshared.form.NumberForm;
import com.ralveto.appshared.util.FileUtils;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.util.ArrayUtils;
import com.ralveto.util.NumberUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.billing.BillingActivityUtils;
import com.ralveto.vel.billing.ListBillingActivity;
import com.ralveto.vel.domain.BillingProduct;
import com.ralveto.vel.domain.ExpenseReceipt;
import com.ralveto.vel.domain.Gas;
import com.ralveto.vel.domain.PurchaseStatus;
import com.ralveto.vel.module.location.ContactActivity;
import com.ralveto.vel.module.location.LocationForm;
import com.ralveto.vel.module.receipt.ReceiptUtils;

import java.io.File;

/**
 * The activity passes itself twice to each GasForm, and as a FormListener<Gas> it receives
 * onAfterSave, which reloads the list.
 */
public class GasActivity extends ListBillingActivity implements BaseForm.FormListener<Gas> {

    /**
     * When this extra is true, onCreate opens a blank form right away and cancelling finishes the
     * activity instead of only hiding the form.
     */
    public static final String EXTRA_CREATE_GAS = "EXTRA_CREATE_GAS";

    private GasListAdapter gasListAdapter;
    /**
     * Null until a form is opened; a new instance replaces it on every add or edit, so the other
     * handlers always reach the latest one.
     */
    private GasForm gasForm;
    private DateForm dateForm;
    /**
     * Created only when the Volume button is pressed, which is why onCreateDialog checks it for
     * null.
     */
    private NumberForm numberForm;
    public final LocationForm locationForm = new LocationForm(this, null);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Preferences.refresh(this, true);
        setContentView(R.layout.gas_main);
        registerForContextMenu(getListView());
        gasListAdapter = new GasListAdapter(this);

        // Must follow setContentView, because findViewById searches the hierarchy that call
        // installs.
        dateForm = new DateForm(this, getGasDate());

        // We're creating a new gas purchase.
        if (getIntent().getBooleanExtra(EXTRA_CREATE_GAS, false)) {
            // onResume has not run yet, so the adapter is loaded here first to give the form a
            // filled economy list.
            gasListAdapter.refresh();
            gasForm = new GasForm(this, this, gasListAdapter.getMpgGasList());
            gasForm.show(null, false);

            // The trial and purchase check runs only on this direct-create path.
            BillingActivityUtils.checkTrialAndPurchase(this, this, BillingProduct.executive_package, "home screen widget");
        }
    }

    @Override
    protected void onResume() {
        // Reloading on every resume brings in changes made while the activity was in the
        // background.
        refreshGasList();

        if (gasForm != null) {
            // Gives an open form the chance to load a new receipt each time the activity returns.
            gasForm.loadNewReceipt();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Location listening is stopped on pause so it does not keep running while the screen is
        // hidden.
        if (gasForm != null) {
            if (gasForm.locationService != null) {
                gasForm.locationService.stopListening();
            }
        }
        if (locationForm != null) {
            locationForm.stopFindCurrentLocation();
        }

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Both choices reuse the button handlers with a null view; saving validates first.
        ViewUtils.confirmExit(this, gasForm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (gasForm.validate()) onGasSaveButtonClick(null);
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onGasCancelButtonClick(null);
            }
        });
    }

    public void onMenuButtonClick(View v) {
        ViewUtils.getRootActivity(this).openOptionsMenu();
    }

    private void refreshGasList() {
        // Each arrow is disabled and swapped to its "_d" drawable when the adapter has no year in
        // that direction; for example, if hasNextYear is false the next button shows
        // ic_right_arrow_d and ignores taps.
        gasListAdapter.refresh();

        ViewUtils.updateAdapter(this, gasListAdapter);
        getGasYearLabel().setText(gasListAdapter.getYearLabel());
        getGasNextYear().setEnabled(gasListAdapter.hasNextYear());
        getGasNextYear().setImageResource(getGasNextYear().isEnabled() ? R.drawable.ic_right_arrow : R.drawable.ic_right_arrow_d);
        getGasPrevYear().setEnabled(gasListAdapter.hasPrevYear());
        getGasPrevYear().setImageResource(getGasPrevYear().isEnabled() ? R.drawable.ic_left_arrow : R.drawable.ic_left_arrow_d);
    }

    private TextView getGasYearLabel() {
        return (TextView) findViewById(R.id.txt_gas_year_label);
    }

    private ImageButton getGasNextYear() {
        return (ImageButton) findViewById(R.id.btn_gas_next_year);
    }

    private ImageButton getGasPrevYear() {
        return (ImageButton) findViewById(R.id.btn_gas_prev_year);
    }

    public void onNextYearButtonClick(View v) {
        // Moves the adapter's year, then redraws both the list and the header.
        gasListAdapter.nextYear();
        refreshGasList();
    }

    public void onPrevYearButtonClick(View v) {
        gasListAdapter.prevYear();
        refreshGasList();
    }

    /**
     * The explanation appears only when the box is being turned on, but the volume and economy
     * figures are recalculated in both states.
     */
    public void onCheckResetMPGClick(View v) {
        CheckBox checkBox = (CheckBox) v;
        if (checkBox.isChecked()) {
            ViewUtils.alert(this, checkBox.getText().toString(), "Turn this on when previous fuel purchase records are lost. It will reset the fuel economy calculation.", null);
        }
        gasForm.updateVolumeAndMpg();
    }

    public void onAfterSave(Gas gas) {
        refreshGasList();
    }

    public void onGasSaveButtonClick(View v) {
        // A null view (the confirmations' own call) skips the validation.
        if (v != null && !gasForm.validate()) return;
        // The form is hidden and saved first so that the reload that follows includes the stored
        // entry.
        gasForm.hide();
        gasForm.save();
        refreshGasList();
    }

    public void onGasCancelButtonClick(View v) {
        if (getIntent().getBooleanExtra(EXTRA_CREATE_GAS, false)) {
            finish();
        } else {
            gasForm.hide();
        }
    }

    @Override
    protected void onListItemClick(final ListView listView, View v, int position, long id) {
        // A plain tap on a row opens the same context menu as a long-press.
        openContextMenu(v);
    }

    private EditText getGasDate() {
        return (EditText) findViewById(R.id.txt_gas_date);
    }

    /**
     * Group ids keep the fuel-purchase menu and the receipt menu apart in onContextItemSelected.
     */
    private static final int MENU_GROUP_GAS_ITEM = 1;
    private static final int MENU_GROUP_RECEIPT = 2;

    public void onGasDateButtonClick(View v) {
        dateForm.show();
    }

    public void onAddGasButtonClick(View v) {
        // Each add gets a fresh form built from the adapter's current economy list.
        gasForm = new GasForm(this, this, gasListAdapter.getMpgGasList());
        gasForm.show(null);
    }

    private EditText getGasTags() {
        return (EditText) findViewById(R.id.txt_gas_tags);
    }

    public void onSetVolumeButtonClick(View v) {
        numberForm = new NumberForm(this, "Volume", null, new BaseForm.FormListener<Number>() {
            public void onAfterSave(Number result) {
                // Any result that isPositive rejects, such as 0, leaves volumeToSave unchanged.
                if (!NumberUtils.isPositive(result)) return;

                gasForm.volumeToSave = result.floatValue();
                gasForm.updateVolumeAndMpg();
            }
        });
        numberForm.show();
    }

    public void onAddTagButtonClick(View v) {
        Activity activity = ViewUtils.getRootActivity(this);
        // No dialog is built when the root activity is already finishing.
        if (activity.isFinishing()) return;
        final String[] allTags = Gas.listTags(this).toArray(ArrayUtils.EMPTY_STRING_ARRAY);
        new AlertDialog.Builder(activity).setTitle("Select previously entered tags or just type into the text box").setNegativeButton(android.R.string.cancel, null)
                .setItems(allTags, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Separators are trimmed from both ends before appending, so "work, "
                        // becomes "work" and then "work, trip" rather than gaining a doubled
                        // comma; an empty box receives just the chosen tag.
                        String tags = StringUtils.strip(getGasTags().getText().toString(), ", ");
                        getGasTags().setText(StringUtils.isEmpty(tags) ? allTags[which] : tags + ", " + allTags[which]);
                    }
                }).show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The date and location forms always exist, while the number form may not, so only that
        // one needs the null check.
        if (id == dateForm.getDialogId()) {
            return dateForm.onCreate();
        } else if (numberForm != null && id == numberForm.getDialogId()) {
            return numberForm.onCreate();
        } else if (id == locationForm.getDialogId()) {
            return locationForm.onCreate();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Only the date dialog is refreshed each time it is shown.
        if (id == dateForm.getDialogId()) {
            dateForm.onPrepare(dialog);
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v instanceof ListView) { // fuel purchase.
            menu.setHeaderTitle("Fuel Purchase");
            // Each item id is the string resource itself, so onContextItemSelected can switch on
            // the id directly.
            menu.add(MENU_GROUP_GAS_ITEM, R.string.mnu_add, 0, R.string.mnu_add);
            menu.add(MENU_GROUP_GAS_ITEM, R.string.mnu_edit, 1, R.string.mnu_edit);
            menu.add(MENU_GROUP_GAS_ITEM, R.string.mnu_delete, 2, R.string.mnu_delete);
        } else if (v instanceof ImageView) { // receipt.
            menu.setHeaderTitle("Fuel Receipt");
            int i = (int)(long) (Long) v.getTag(); // the receipt view's tag becomes the item id.
            // All three receipt items share one item id, the receipt index from the view's tag,
            // and are told apart by their order of 0, 1 or 2.
            menu.add(MENU_GROUP_RECEIPT, i, 0, R.string.mnu_add);
            menu.add(MENU_GROUP_RECEIPT, i, 1, R.string.mnu_view_enlarge);
            menu.add(MENU_GROUP_RECEIPT, i, 2, R.string.mnu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        if (item.getGroupId() == MENU_GROUP_GAS_ITEM) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // The row position from the menu info selects the Gas that the action applies to.
            final Gas gas = (Gas) getListView().getItemAtPosition(menuInfo.position);
            // A fresh form is built for every choice, including delete, so the receipt actions
            // later work on this instance.
            gasForm = new GasForm(this, this, gasListAdapter.getMpgGasList());

            switch (item.getItemId()) {
                case R.string.mnu_add:
                    gasForm.show(null);
                    return true;
                case R.string.mnu_edit:
                    gasForm.show(gas);
                    return true;
                case R.string.mnu_delete:
                    // The row is deleted only after the user confirms, and the list is then
                    // reloaded to drop it.
                    ViewUtils.confirmDelete(this, gas.toString(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            gas.delete();
                            refreshGasList();
                        }
                    });
                    return true;
            }
        } else if (item.getGroupId() == MENU_GROUP_RECEIPT) {
            switch (item.getOrder()) {
                case 0:
                    onAttachReceiptButtonClick(null);
                    return true;
                case 1:
                    // Looks up the file by the form's expense and the receipt index, using a null
                    // expense when the form has no model, and opens it only if the file exists.
                    File file = ExpenseReceipt.getReceiptFile(this, gasForm.getModel() != null ? gasForm.getModel().getExpense() : null, item.getItemId());
                    if (FileUtils.exists(file)) {
                        // The read-permission flag together with the content URI lets an external
                        // image viewer open the file.
                        startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(ViewUtils.uriFromFile(this, file), "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    }
                    return true;
                case 2:
                    ViewUtils.confirmDelete(this, "Receipt Photo", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes the receipt at the index carried in the item id.
                            gasForm.deleteReceipt((int)(long) item.getItemId());
                        }
                    });
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    public void onAttachReceiptButtonClick(View v) {
        if (gasForm != null) {
            // Starts the attach flow with the form's next free image file, and does nothing when
            // no form is open.
            ReceiptUtils.onAttachReceiptButtonClick(this, gasForm.getNextImageFile());
        }
    }

    public void onPurchaseDone(BillingProduct billingProduct, PurchaseStatus optPurchaseStatus, String receipt) {
        super.onPurchaseDone(billingProduct, optPurchaseStatus, receipt);
        // A valid purchase of power_user_package resumes the receipt attach flow that the purchase
        // was needed for.
        if (PurchaseStatus.isValidPurchase(optPurchaseStatus) && billingProduct == BillingProduct.power_user_package) {
            onAttachReceiptButtonClick(null);
        }
    }

    public void onLocationExportButtonClick(View view) {
        // The form is saved first, and the resulting location is what gets exported.
        locationForm.save().exportToContacts(this);
    }

    public void onLocationImportButtonClick(View view) {
        startActivity(new Intent(this, ContactActivity.class));
    }

    public void onFindCurrentLocationButtonClick(View v) {
        locationForm.startFindCurrentLocation();
    }

    public void onShowLocationOnMapsButtonClick(View v) {
        locationForm.save().showOnMaps(this);
    }

    public void onPopulateCoordinatesButtonClick(View v) {
        locationForm.populateCoordinatesByAddress();
    }

    public void onPopulateAddressButtonClick(View v) {
        locationForm.populateAddressByCoordinates();
    }

    public void onLocationRangeHelpClick(View v) {
        locationForm.showRangeHelp();
    }

    public void onFindLocationButtonClick(View view) {
        // Listening starts only when a form exists and it provides a location service.
        if (gasForm != null && gasForm.locationService != null) {
            gasForm.locationService.startListening();
        }
    }

    public void onEditLocationButtonClick(View view) {
        if (gasForm != null) {
            gasForm.onEditLocation();
        }
    }
}
