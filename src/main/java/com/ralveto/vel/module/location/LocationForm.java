/*
 * Edits a Location in a dialog. prepareView wires the tollbooth checkbox and category spinner,
 * populateView copies the model or defaults into the fields, and save writes the fields back into
 * the model, creating it when absent. Address and coordinates are filled from each other by
 * lookups on a background thread, with results posted to the main thread. A running
 * LocationService fills the fields through onBetterLocationFound until hide stops it. Contact
 * picking starts with startPickContact, and onContactPicked saves the form before importing into
 * the model and repopulating the view.
 */
package com.ralveto.vel.module.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralveto.Constants;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.adapter.SimpleArrayAdapter;
import com.ralveto.appshared.form.BaseForm;
import com.ralveto.appshared.form.DialogForm;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.type.NameAndAddress;
import com.ralveto.type.Point;
import com.ralveto.util.ArrayUtils;
import com.ralveto.util.LocationUtils;
import com.ralveto.util.LocationUtilsAndroid;
import com.ralveto.util.NumberUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.Category;
import com.ralveto.vel.domain.Location;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LocationForm extends DialogForm<Location> implements  LocationService.BetterLocationListener{
    /**
     * Request code checked by onContactPicked and ContactActivity; results with any other code are
     * ignored by the first and make the second finish.
     */
    public static final int REQUEST_PICK_CONTACT = 1;
    /**
     * Current search started by startFindCurrentLocation; each start replaces it.
     */
    private LocationService findCurrentLocationService;

    public LocationForm(Activity activity, BaseForm.FormListener<Location> formListener) {
		super(activity, formListener);
	}

	@Override
	public int getDialogId() {
		return Constants.Dialog.EDIT_LOCATION.ordinal();
	}

	@Override
	protected String getDialogTitle() {
		// A null model means the form is adding a location; save creates the model in that case.
		if(getModel() == null){
			return "Add Location";
		}else{
			return "Edit Location";
		}
	}

	@Override
	protected void prepareView() {
    	getLocationAccuracyLabel().setText(CommonPreferences.getUnitSystem().feetOrMetres());
		getLocationTollLabel().setText(CommonPreferences.getCurrencySymbol());
		// Checking the box with an empty toll shows an explanation and reveals the toll row only
		// after it is acknowledged; checking with a toll already typed changes nothing; unchecking
		// clears the toll and hides the row.
		getLocationTollbooth().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				if(checked){
					if(StringUtils.isEmpty(getLocationToll().getText())){
						ViewUtils.alert(LocationForm.this.activity, "Set up tolls", "Tolls will be automatically applied to the trips that pass designated tollbooth location while in GPS tracking mode.\n\nYou can tap 'Find Current Location' when you are at the tollbooth.", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								getLocationTollRow().setVisibility(View.VISIBLE);
								getLocationToll().requestFocus();						
							}
						});
					}
				}else{
					getLocationToll().setText(null);
					getLocationTollRow().setVisibility(View.GONE);
				}	
			}
		});
		// A placeholder named "No Default" goes in at position 0 so the spinner can express no
		// category; save maps that name back to null and populateView selects position 0 when no
		// category matches.
		final List<Category> categories = Category.getAllWithOrder(activity);
		final Category noDefaultCategory = new Category(activity);
		noDefaultCategory.name = "No Default";
		categories.add(0, noDefaultCategory);
		getLocationCategory().setAdapter(new SimpleArrayAdapter<Category>(activity, categories));
	}
    
	@Override
	public void populateView() {
		// These defaults apply when adding: empty text, zero coordinates and a zero accuracy that
		// is replaced below.
		String name = null;
		String address = null;
		double latitude = 0;
		double longitude = 0;
		float accuracy = 0;
		Float toll = null;
		Category category = null;

		final Location location = getModel();
		if(location != null){
			name = location.name;
			address = location.address;
			latitude = location.latitude;
			longitude = location.longitude;
			accuracy = location.accuracy;
			toll = location.toll;
			category = Category.findByName(activity, location.categoryName);
		}

		getLocationName().setText(name);
		getLocationAddress().setText(address);
		// Zero counts as unset and shows an empty field, which save turns back into 0.0 through
		// its default.
		getLocationLatitude().setText(latitude == 0 ? null : LocationUtils.format(latitude));
		getLocationLongitude().setText(longitude == 0 ? null : LocationUtils.format(longitude));
		// With no stored accuracy a default range is chosen by unit system, and it is then passed
		// through displayFeetOrMetres like a stored value.
		if(accuracy == 0){
			if(CommonPreferences.getUnitSystem().isUseFoot()){
				accuracy = 91.44F;
			}else{
				accuracy = 100;
			}
		}
		getLocationAccuracy().setText(String.valueOf(CommonPreferences.getUnitSystem().displayFeetOrMetres(accuracy)));
		// The toll text is set before the checkbox, so if setChecked(true) fires the listener it
		// sees a non-empty toll and shows no alert; a null or zero toll unchecks the box and hides
		// the row.
		getLocationToll().setText(NumberUtils.isPositive(toll) ? NumberUtils.toString(toll, 2) : null);
		getLocationTollRow().setVisibility(NumberUtils.isPositive(toll) ? View.VISIBLE : View.GONE);
		getLocationTollbooth().setChecked(NumberUtils.isPositive(toll));
		if(category == null){
			ViewUtils.setSelection(getLocationCategory(), 0);
		}else{
			ViewUtils.setSelection(getLocationCategory(), category);
		}
	}

	/**
	  writes the view into the model, creating the model if it does not exist.
	 */
	@Override
	public Location save() {
		Location location = getModel();
		if(location == null){
			location = new Location(activity);
			setModel(location);
		}
		location.reload();
		// The name is trimmed to null, but the address is kept as typed and may be empty.
		location.name = StringUtils.trimToNull(getLocationName().getText().toString());
		location.address = getLocationAddress().getText().toString();
		// Empty or unparsable coordinates become 0.0, the value populateView and
		// populateAddressByCoordinates treat as unset.
		location.latitude = NumberUtils.toDouble(getLocationLatitude().getText(), 0.0);
		location.longitude = NumberUtils.toDouble(getLocationLongitude().getText(), 0.0);
		location.accuracy = NumberUtils.toFloat(getLocationAccuracy().getText(), 0.0F);
		// In foot mode the field holds feet, and dividing by 3.28084 turns it into metres, so 328
		// typed gives about 100.
		if(CommonPreferences.getUnitSystem().isUseFoot()){
			location.accuracy /= 3.28084F;
		}

		location.toll = NumberUtils.toFloat(getLocationToll().getText());
		final Category category = (Category) getLocationCategory().getSelectedItem();
		// The placeholder is recognised by name, and the model stores null for it.
		location.categoryName = "No Default".equals(category.name) ? null : category.name;
		return location;
	}

    
    public void startFindCurrentLocation(){
    	// The previous search is stopped first so that only one service writes into the fields.
    	stopFindCurrentLocation();
    	findCurrentLocationService = new LocationService(activity, this, Collections.emptyList());
    	findCurrentLocationService.startListening();
    }
   
    public void stopFindCurrentLocation(){
    	// Does nothing before the first start.
    	if(findCurrentLocationService != null){
    		findCurrentLocationService.stopListening();
    	}
    }
    
    @Override
	public void hide() {
		// Stops the search before hiding so that location fixes stop writing into the closed form.
		stopFindCurrentLocation();
		super.hide();
	}

	@Override
	public void onBetterLocationFound(Location location) {
		// Each better fix overwrites address, coordinates and accuracy but leaves the name alone;
		// coordinates are written with String.valueOf rather than the LocationUtils.format used by
		// populateView.
		getLocationAddress().setText(location.address);
		getLocationLatitude().setText(String.valueOf(location.latitude));
		getLocationLongitude().setText(String.valueOf(location.longitude));
		getLocationAccuracy().setText(String.valueOf(CommonPreferences.getUnitSystem().displayFeetOrMetres(location.accuracy))); 		
	}

	public void populateCoordinatesByAddress(){
        // Lookups run only while the dialog is shown, and an empty address gets an alert instead.
        if(!isShown()) return;
        if (StringUtils.isEmpty(getLocationAddress().getText())){
            ViewUtils.alert(activity, "Invalid address", "Please enter a valid Address.", null);
        }else{
            ViewUtils.runBackground(activity, new Runnable() {
                @Override
                public void run() {
                	try {
                        final Point latlng = LocationUtilsAndroid.findCoordinates(activity, getLocationAddress().getText().toString());
                        ViewUtils.runOnMainThread(activity, new Runnable() {
							@Override
							public void run() {
								// A null result leaves the fields as they were; point x fills
								// latitude and y fills longitude, and a zero component shows as
								// empty, matching the zero-means-unset rule.
								if (latlng != null) {
                    		        getLocationLatitude().setText(latlng.x == 0d? "" : String.valueOf(latlng.x));
                        		    getLocationLongitude().setText(latlng.y == 0d? "" : String.valueOf(latlng.y));
                        		}
							}
						});
					} catch (IOException e) {
						// Only an IOException is caught here, and its alert is posted to the main
						// thread.
						ViewUtils.alertOnMainThread(activity, 
								"Unable to find coordinates", 
								"Something went wrong during while looking the coordinates up. " + e.getMessage(), null);
					}
             	}
            });
        }
    }
    
    public void populateAddressByCoordinates(){
        if(!isShown()) return;

        final double latitude = NumberUtils.toDouble(getLocationLatitude().getText(), 0.0);
        final double longitude = NumberUtils.toDouble(getLocationLongitude().getText(), 0.0);
        // Either coordinate being zero or unparsable refuses the lookup, so latitude 0 with
        // longitude 10 gets the alert.
        if(latitude == 0 || longitude == 0){
            ViewUtils.alert(activity, "Invalid latitude/longitude coordinates", "Please enter valid Latitude and Longitude coordinates.", null);
        }else{
            ViewUtils.runBackground(activity, new Runnable() {
                @Override
                public void run() {
                	try {
                        final NameAndAddress na = LocationUtilsAndroid.findAddress(activity, latitude, longitude);
                        // The result is applied only when an address came back; the found name
                        // fills the name field only if the user left it empty.
                        if (na != null && StringUtils.isNotEmpty(na.getAddress())) {
                            ViewUtils.runOnMainThread(activity, new Runnable() {
								@Override
								public void run() {
		                            getLocationAddress().setText(na.getAddress());
		                            if(StringUtils.isNotEmpty(na.getName()) && StringUtils.isEmpty(getLocationName().getText())){
			                            getLocationName().setText(na.getName());
		                            }
								}
							});
                        }
                    } catch (Exception e) {
                        // Any exception, not only an IOException, ends in an alert on the main
                        // thread.
                        ViewUtils.alertOnMainThread(activity, 
                        		"Unable to find street address", 
                        		"Something went wrong while looking up the street address. " + e, null);
                    }
                }
            });
        }
    }

    public void showRangeHelp(){
		// No dialog is built for a finishing activity.
		if(activity.isFinishing()) return;
		new AlertDialog.Builder(activity).setTitle("Location Range").setMessage("TripLog tries to find and point to a previously saved location as the trip from and to location fields.\n\nWhen deciding two locations are close enough to be treated as one, the app adds both locations range field then add another 100 meters (328 feet). If the distance between the two locations is less than that number, the app found the matching location.\n\nFor more information on how location matching works, please click More Info button.")
		.setPositiveButton("More Info", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ViewUtils.openUrl(activity, "https://app.example/knowledgebase/location-search/");
			}
		}).setNegativeButton(android.R.string.cancel, null).show();
	}
    
	private EditText getLocationName() {
		// Each field is looked up from the form's view on every call rather than cached, so these
		// work only after the layout from getViewId is inflated.
		return (EditText)view.findViewById(R.id.txt_location_name);
	}

	private EditText getLocationAddress() {
		return (EditText)view.findViewById(R.id.txt_location_address);
	}

	private EditText getLocationLatitude() {
		return (EditText)view.findViewById(R.id.txt_location_latitude);
	}

	private EditText getLocationLongitude() {
		return (EditText)view.findViewById(R.id.txt_location_longitude);
	}

	private EditText getLocationAccuracy() {
		return (EditText)view.findViewById(R.id.txt_location_accuracy);
	}

	private TextView getLocationAccuracyLabel() {
		return (TextView)view.findViewById(R.id.lbl_location_accuracy);
	}

	private CheckBox getLocationTollbooth() {
		return (CheckBox)view.findViewById(R.id.chk_location_tollbooth);
	}

	private ViewGroup getLocationTollRow() {
		return (ViewGroup)view.findViewById(R.id.row_location_toll);
	}

	private TextView getLocationTollLabel() {
		return (TextView)view.findViewById(R.id.txt_location_toll_label);
	}

	private EditText getLocationToll() {
		return (EditText)view.findViewById(R.id.txt_location_toll);
	}

	private Spinner getLocationCategory() {
		return (Spinner)view.findViewById(R.id.spn_location_category);
	}

	@Override
	protected int getViewId() {
		return R.layout.location_dialog;
	}


	/**
	 * The picked contact comes back to the caller's onActivityResult with REQUEST_PICK_CONTACT;
	 * when no app can handle the pick, an alert is shown instead of an exception escaping.
	 */
	public static void startPickContact(Activity activity) {
		try{
			activity.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 
					LocationForm.REQUEST_PICK_CONTACT);
		}catch(ActivityNotFoundException e){
			ViewUtils.alert(activity, "No Contacts", "No program found to select contacts.", null);
		}
	}


	public static void onContactPicked(final Activity activity, final LocationForm locationForm, int requestCode,
			int resultCode, Intent data) {
		if(requestCode == LocationForm.REQUEST_PICK_CONTACT && resultCode == Activity.RESULT_OK) {
			// Saving first puts the fields typed so far into the model, creating it if needed, so
			// the import writes onto current values and the repopulate shows them merged.
			final Location location = locationForm.save();
			final Map<String,String> addresses = location.importFromContacts(activity, data);
			if(addresses == null || addresses.isEmpty()){
				// nothing to do
				locationForm.populateView();
			}else if(addresses.size() == 1){
				// With one address it replaces the model's address without asking.
				location.address = addresses.values().iterator().next();
				locationForm.populateView();
			}else if(!activity.isFinishing()){
				final List<String> values = new ArrayList<String>();
				final List<String> keys = new ArrayList<String>();
				for(Map.Entry<String,String> entry : addresses.entrySet()){
					// Rows and keys follow the same index scheme as ContactActivity, so which maps
					// straight to an address.
					values.add(entry.getKey() + "\n" + entry.getValue());
					keys.add(entry.getValue());
				}
				// Cancel only closes the chooser and leaves the view as it was before the import.
				new AlertDialog.Builder(activity).setTitle("Choose Address")
					.setNegativeButton(android.R.string.cancel, null)
					.setItems(values.toArray(ArrayUtils.EMPTY_STRING_ARRAY), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							location.address = keys.get(which);
							locationForm.populateView();
						}
					}).show();
			}
		}
	}
}
