/*
 * Lists every vehicle and offers per-vehicle actions through a context menu that opens on a tap. A
 * single VehicleForm handles both adding and editing, and its save listener refreshes the list.
 * Deletion is refused with an alert while any trip, gas, expense or state-mileage record points at
 * the vehicle. Merging asks the user to pick a target vehicle, confirms, then calls
 * mergeAndDelete. Every action that changes data ends with loadList, which queries all vehicles
 * again and rebuilds the adapter.
 */
package com.ralveto.vel.module.vehicle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralveto.appshared.activeandroid.ActiveRecordBase;
import com.ralveto.appshared.form.BaseForm;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.Expense;
import com.ralveto.vel.domain.Gas;
import com.ralveto.vel.domain.StateMileage;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;
import com.ralveto.vel.module.statemileage.StateMileageActivity;

import java.util.List;

/**
 * Shows vehicles and activities on them.
 */
public class VehiclesActivity
        extends ListActivity {
    /**
     * The form is built as a field initializer, so it holds this activity from construction
     * onward. Its listener reloads the list after every add or edit.
     */
    private VehicleForm vehicleForm = new VehicleForm(this,
            new BaseForm.FormListener<Vehicle>() {
                public void onAfterSave(Vehicle model) {
                    loadList();
                }
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_list);
        // Registration is what lets openContextMenu in onListItemClick show the per-item menu.
        registerForContextMenu(getListView());
        loadList();
    }

    // Load the list of vehicles into the list.
    private void loadList() {
        // All vehicles are fetched with no filter, so disabled vehicles are listed too.
        List<Vehicle> vehicles = Vehicle.query(this, Vehicle.class);
        ArrayAdapter<Vehicle> adapter = new ArrayAdapter<Vehicle>(this,
                R.layout.vehicle_item, vehicles);
        ViewUtils.updateAdapter(this, adapter);
    }

    public void onAddVehicleButtonClick(View view) {
        // A null model makes the form add a new vehicle with the title "Add Vehicle".
        vehicleForm.show(null);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Show the context menu when you select an item.
        openContextMenu(v);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only the vehicle form's dialog id is handled here. Any other id goes to the superclass.
        if (id == vehicleForm.getDialogId()) {
            return vehicleForm.onCreate();
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // Get the vehicle.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu is registered on the list view, so menuInfo is an AdapterContextMenuInfo whose
        // position indexes the adapter.
        final Vehicle vehicle = (Vehicle) getListView().getItemAtPosition(
                info.position);

        // Create the menu.
        menu.setHeaderTitle(vehicle.toString());
        // Each item's id is the same string resource as its title, and onContextItemSelected
        // switches on these ids.
        menu.add(0, R.string.mnu_add, 0, R.string.mnu_add);
        menu.add(0, R.string.mnu_edit, 1, R.string.mnu_edit);
        menu.add(0, R.string.mnu_delete, 2, R.string.mnu_delete);
        menu.add(0, R.string.mnu_merge_vehicle, 3, R.string.mnu_merge_vehicle);
        // "Unmark" appears only for a saved vehicle whose id equals the stored default id. Any
        // other vehicle, including an unsaved one, gets "Mark".
        int defaultItem = vehicle.isNotNew()
                && Preferences.getDefaultVehicleId(this) == vehicle.getId() ?
                R.string.mnu_unmark_default : R.string.mnu_mark_default;
        menu.add(0, defaultItem, 4, defaultItem);
        // The state-mileage entry is added only for vehicles flagged as trucks.
        if (vehicle.truck) {
            menu.add(0, R.string.mnu_view_state_mileage, 5,
                    R.string.mnu_view_state_mileage);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuItem
                .getMenuInfo();
        // The vehicle is looked up again from the menu's list position, because nothing is kept
        // from onCreateContextMenu.
        final Vehicle vehicle = (Vehicle) getListView().getItemAtPosition(
                menuInfo.position);
        switch (menuItem.getItemId()) {
        case R.string.mnu_add:
            vehicleForm.show(null);
            return true;
        case R.string.mnu_edit:
            vehicleForm.show(vehicle);
            return true;
        case R.string.mnu_delete:
            // Can't delete if being used.
            Trip fromTrip = Trip.lastTrip(this, vehicle);
            Gas gas = Gas.lastGas(this, vehicle);
            Expense expense = Expense.lastExpense(this, vehicle);
            StateMileage stateMileage = StateMileage.anyStateMileageOfVehicle(
                    this, vehicle);
            // Takes the first non-null record in the order trip, gas, expense, state mileage. For
            // example, a vehicle with no trips but a gas entry reports that gas entry. If all four
            // are null the result is null and deletion may proceed.
            ActiveRecordBase prohibitingEntry = fromTrip != null ? fromTrip :
                    gas != null ? gas :
                            expense != null ? expense :
                                    stateMileage;
            if (prohibitingEntry != null) {
                // The simple class name, such as Gas, tells the user which kind of record blocks
                // the delete.
                String message = "This vehicle cannot be deleted"
                        + " because it is recorded in the "
                        + prohibitingEntry.getClass().getSimpleName() + ": "
                        + String.valueOf(prohibitingEntry)
                        + "\n\nYou have to first delete all of the records"
                        + " holding this vehicle.";
                ViewUtils.alert(this, "Can not delete vehicle", message, null);
            } else {
                // Delete the vehicle.
                ViewUtils.confirmDelete(this, vehicle.toString(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The vehicle is deleted and the list refreshed only after the
                                // user confirms.
                                vehicle.delete();
                                loadList();
                            }
                        });
            }
            return true;
        case R.string.mnu_mark_default:
            // The stored default id is what onCreateContextMenu compares against, so reloading the
            // list keeps the menus consistent.
            Preferences.setDefaultVehicleId(this, vehicle.getId());
            loadList();
            ViewUtils
                    .alert(this, "Marked as default", vehicle
                            + " has been marked as default."
                            + " Trip, fuel and expense entries will always use this"
                            + " vehicle as the default.", null);
            return true;
        case R.string.mnu_unmark_default:
            // 0L is the value that clears the default.
            Preferences.setDefaultVehicleId(this, 0L);
            loadList();
            ViewUtils
                    .alert(this, "Unmarked as default", vehicle
                            + " has been unmarked as default."
                            + " Trip, fuel and expenses entries will use the"
                            + " vehicle of the last entry as the default.",
                            null);
            return true;
        case R.string.mnu_merge_vehicle:
            // This skips building a dialog while the activity is closing.
            if (isFinishing()) {
                return true;
            }
            // The list includes the current vehicle itself, which is why the click handler checks
            // for it.
            final List<Vehicle> vehicles = Vehicle.query(this, Vehicle.class);
            String[] vehicleNames = new String[vehicles.size()];
            for (int i = 0; i < vehicleNames.length; i++) {
                vehicleNames[i] = vehicles.get(i).toString();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog1,
                        int which1) {
                    // which1 indexes vehicleNames, and that array was built in the same order as
                    // vehicles.
                    final Vehicle vehicle2 = vehicles.get(which1);
                    if (vehicle2.equals(vehicle)) {
                        ViewUtils
                                .alert(
                                        VehiclesActivity.this,
                                        "Cannot merge with the same vehicle",
                                        "Merge canceled. Please select a different vehicle to merge with.",
                                        null);
                    } else {
                        ViewUtils.confirm(VehiclesActivity.this,
                                "Merge and Delete",
                                "This will cause all of the records that point"
                                        + " to this vehicle to point to the new"
                                        + " vehicle: \"" + vehicle2
                                        + "\". It was also delete the old"
                                        + " vehicle: \"" + vehicle
                                        + "\". Do you want to continue?",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog2,
                                            int which2) {
                                        // Per the confirmation text, records move from the tapped
                                        // vehicle to vehicle2, and the tapped vehicle is deleted.
                                        vehicle.mergeAndDelete(vehicle2);
                                        loadList();
                                    }
                                }, null);
                    }
                }
            };
            builder.setTitle("Choose the vehicle to merge to")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setItems(vehicleNames, listener).show();
            return true;
        case R.string.mnu_view_state_mileage:
            // StateMileageActivity receives the vehicle id under the EXTRA_VEHICLE_ID key.
            startActivity(new Intent(this, StateMileageActivity.class)
                    .putExtra("EXTRA_VEHICLE_ID", vehicle.getId()));
            return true;
        default:
            return super.onContextItemSelected(menuItem);
        }
    }
}
