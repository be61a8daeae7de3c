/*
 * Shows saved locations in an expandable list filtered by a search box, and sends every create,
 * edit, import and export action through one shared LocationForm dialog. Every change that
 * persists or removes a location ends in loadList, which refreshes the adapter from the current
 * searchQuery and expands every group again. Context menus are built from the packed position of a
 * child row, and group rows get no menu. Contact import and export check permissions first; when a
 * request is needed, onRequestPermissionsResult resumes the same action by matching its request
 * code. Plain text shared from another app opens the form already filled in.
 */
package com.ralveto.vel.module.location;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.ralveto.appshared.activeandroid.Application;
import com.ralveto.appshared.form.BaseForm;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.Expense;
import com.ralveto.vel.domain.Location;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.util.PermisionUtils;

import java.util.List;

/**
 * Allows the user to create and edit locations.
 */
public class LocationsActivity extends ExpandableListActivity {
    /**
     * Assigned in onCreate before the first loadList; loadList uses it without a null check, so
     * nothing may reload the list before then.
     */
    private LocationListAdapter locationListAdapter;
    /**
     * Last text read from the search box. It stays null until the box first changes or search is
     * clicked, and loadList passes it unchanged to the adapter.
     */
    private String searchQuery;
    /**
     * Built when the activity object is created, so the form exists for the activity's whole life;
     * its save listener is the only place a form edit is written and shown.
     */
    private LocationForm locationForm = new LocationForm(this, new BaseForm.FormListener<Location>() {
        @Override
        public void onAfterSave(Location location) {
            // Saving comes before loadList so the refreshed query already includes the new or
            // edited row.
            location.save();
            loadList();
        }
    });

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.location_list);
        // Long-pressing a row now raises onCreateContextMenu; onChildClick opens the same menu on
        // a plain tap.
        registerForContextMenu(getExpandableListView());

        // The adapter must exist before the text watcher is attached below, because any text
        // change calls loadList.
        locationListAdapter = new LocationListAdapter(this);
        loadList();

        // Each edit of the search text reloads the list at once; only afterTextChanged does any
        // work.
        getSearchQuery().addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The handler ignores its view argument and reads the box itself, so null is
                // enough here.
                onSearchLocationButtonClick(null);
            }
        });

        // Intents
        Intent intent = getIntent();
        // Only ACTION_SEND is handled; a normal launch skips this block.
        if (intent != null && Intent.ACTION_SEND.equals(intent.getAction())) {
            String type = intent.getType();
            if ("text/plain".equals(type)) {
                /*
                 * Plain text shared from another app: create a new location
                 * named after the subject, take the address from the text
                 * (cut before any trailing link) and look up its coordinates.
                 */
                Location location = new Location(this);
                location.name = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                location.address = intent.getStringExtra(Intent.EXTRA_TEXT);
                location.address = StringUtils.substringBefore(location.address, "\nhttp://");

                locationForm.show(location);
                // Runs after show, on the location the form now holds, so the shared address is
                // turned into coordinates without a button press.
                locationForm.populateCoordinatesByAddress();
            }
        }
    }

    @Override
    protected void onPause() {
        // Stops any current-location search started through onFindCurrentLocationButtonClick when
        // the screen leaves the foreground.
        if (locationForm != null) {
            locationForm.stopFindCurrentLocation();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        ((Application) getApplication()).closeDatabase();
        super.onStop();
    }

    /**
     * Reloads the rows for the current searchQuery and pushes the adapter to the list view; every
     * handler that changes data calls this afterwards.
     */
    private void loadList() {
        locationListAdapter.refresh(searchQuery);
        ViewUtils.updateAdapter(this, locationListAdapter);

        // Update the UI by Expanding all groups
        for (int i = 0; i < locationListAdapter.getGroupCount(); i++) {
            this.getExpandableListView().expandGroup(i);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, final View v, int groupPosition, int childPosition, long id) {
        // A tap on any location row opens its context menu, so a tap does the same as a long
        // press.
        openContextMenu(v);
        return super.onChildClick(parent, v, groupPosition, childPosition, id);
    }

    /**
     * Event handlers
     */
    public void onSearchLocationButtonClick(View view) {
        // Reads the box directly rather than the view, which is why the text watcher can call this
        // with null.
        searchQuery = getSearchQuery().getText().toString();
        loadList();
    }

    public void onAddLocationButtonClick(View view) {
        locationForm.show(null);
    }

    public void onLocationImportButtonClick(View view) {
        // Starts the contact picker at once when permission is already held; otherwise
        // onRequestPermissionsResult starts it when request code 3006 comes back granted.
        if (PermisionUtils.verifyContactPermissions(this, 3006)) {
            LocationForm.startPickContact(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is passed on along with its request code, and LocationForm.onContactPicked
        // decides whether the result is its own.
        LocationForm.onContactPicked(this, locationForm, requestCode, resultCode, data);
    }

    public void onLocationExportButtonClick(View view) {
        if (PermisionUtils.verifyContactPermissions(this, 3008)) {
            // The form is saved first and the saved location is exported; request code 3008
            // repeats this once permission is granted.
            locationForm.save().exportToContacts(this);
        }
    }

    public void onFindCurrentLocationButtonClick(View view) {
        locationForm.startFindCurrentLocation();
    }

    public void onShowLocationOnMapsButtonClick(View view) {
        // Showing on maps saves the form first, so any open edits are stored even if the user only
        // meant to look.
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

    /**
     * Dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only the form's dialog id is created here; other ids go to the default handling.
        if (id == locationForm.getDialogId()) {
            return locationForm.onCreate();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        final ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

        // Only child rows get menu items; a group row leaves the menu empty.
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        switch (type) {
            case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
                int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
                Location location = (Location) locationListAdapter.getChild(groupPosition, childPosition);

                menu.setHeaderTitle(location.toString());

                // i gives the items successive order values, so when the map item is left out the
                // items after it move up by one. Each item id is its string resource id, which
                // onContextItemSelected switches on.
                int i = 0;
                menu.add(0, R.string.mnu_add, i++, R.string.mnu_add);
                menu.add(0, R.string.mnu_edit, i++, R.string.mnu_edit);
                menu.add(0, R.string.mnu_delete, i++, R.string.mnu_delete);
                // Viewing on a map is offered only when the location has a geo URI.
                if (location.getGeoUri() != null) {
                    menu.add(0, R.string.mnu_view_location, i++, R.string.mnu_view_location);
                }
                menu.add(0, R.string.mnu_merge_location, i++, R.string.mnu_merge_location);
                menu.add(0, R.string.mnu_import_location, i++, R.string.mnu_import_location);
                menu.add(0, R.string.mnu_export_location, i++, R.string.mnu_export_location);
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row is found again from the packed position saved with the menu, since the adapter
        // keeps no selection.
        final ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
        // Looked up before the switch for every item, including Add and Import, which ignore it.
        final Location location = (Location) locationListAdapter.getChild(groupPosition, childPosition);

        switch (item.getItemId()) {
            case R.string.mnu_add:
                locationForm.show(null);
                return true;
            case R.string.mnu_edit:
                locationForm.show(location);
                return true;
            case R.string.mnu_delete:
                // Deletion is refused while a trip refers to the location; trips are checked
                // before expenses, and only the first blocking record is named.
                Trip trip = Trip.findTripByLocation(this, location);
                if (trip != null) {
                    ViewUtils.alert(this, "Can not delete location",
                            "This location cannot be deleted because it is recorded in the trip: " + trip
                                    + "\n\nYou have to first delete all of the trips holding this location.", null);
                    return true;
                }

                Expense expense = Expense.findExpenseByLocation(this, location);
                if (expense != null) {
                    ViewUtils.alert(this, "Can not delete location",
                            "This location cannot be deleted because it is recorded in the expense: " + expense
                                    + "\n\nYou have to first delete all of the expenses holding this location.", null);
                    return true;
                }

                // Deletion happens only after the user confirms, and the list is reloaded so the
                // row disappears.
                ViewUtils.confirmDelete(this, location.toString(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        location.delete();
                        loadList();
                    }
                });
                return true;
            case R.string.mnu_import_location:
                // Opens an empty form first, then starts the same permission-checked contact
                // import as the import button.
                locationForm.show(null);
                onLocationImportButtonClick(null);
                return true;
            case R.string.mnu_export_location:
                location.exportToContacts(this);
                return true;
            case R.string.mnu_view_location:
                location.showOnMaps(this);
                return true;
            case R.string.mnu_merge_location:
                // Skips building the chooser dialog when the activity is already finishing.
                if (isFinishing()) {
                    return true;
                }

                // The chooser's labels are built in the same order as this list, so the index the
                // user taps picks the same entry here. The list also holds the source location,
                // which the equality check below rejects.
                final List<Location> locations = Location.getLocationsOrderByAlphabet(this);
                String[] locationStrings = new String[locations.size()];
                for (int i = 0; i < locationStrings.length; i++) {
                    locationStrings[i] = locations.get(i).toString();
                }

                new AlertDialog.Builder(this).setTitle("Choose the location to merge to")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setItems(locationStrings, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final Location toLocation = locations.get(which);
                                if (toLocation.equals(location)) {
                                    ViewUtils.alert(LocationsActivity.this,
                                            "Cannot merge to the same location",
                                            "Merge canceled. Please select a different location to merge to.", null);
                                } else {
                                    ViewUtils.confirm(LocationsActivity.this,
                                            "Merge and Delete",
                                            "This will cause all of the trips that point to this location to point to the new location: \""
                                                    + toLocation + "\". It will also delete the old location: \""
                                                    + location + "\". Do you want to continue?",
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Runs only after the second confirmation and
                                                    // reloads the list, since the merged location no
                                                    // longer exists.
                                                    location.mergeAndDelete(toLocation);
                                                    loadList();
                                                }
                                            }, null);
                                }
                            }
                        }).show();
                return true;
        }

        // Items not handled above go to the default handling.
        return super.onContextItemSelected(item);
    }

    /**
     * Finds the view again on every call rather than keeping a reference.
     */
    private EditText getSearchQuery() {
        return (EditText) findViewById(R.id.txt_locations_search);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; an empty array, as when the request is cancelled,
        // counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 3006) {
                LocationForm.startPickContact(this);
            } else if (requestCode == 3008) {
                // Same save-then-export step as onLocationExportButtonClick, run now that
                // permission is granted.
                locationForm.save().exportToContacts(this);
            }
        } else {
            ViewUtils.toast(this, "Permission Denied.", 3);
        }
    }
}
