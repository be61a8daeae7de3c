/*
 * Drives the trip entry form that TripsActivity flips into view. show reloads the location lists,
 * prepareView wires listeners onto the layout's widgets, and populateView fills those widgets from
 * the current Trip or, when there is none, from defaults built by initNewTrip. While the form is
 * open, the start odometer, end odometer and distance field keep each other in step through their
 * listeners, and refreshDistance rewrites the distance and average-speed text. Location fixes, OBD
 * readings and user touches on the spinners also change the widgets, and a touch cancels any
 * scheduled auto-save. validate warns about suspicious values; save then copies the widgets back
 * through populateTrip and stores the trip with its locations and receipts.
 */
package com.ralveto.vel.module.trip;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.ralveto.appshared.util.AndroidUtils;
import com.ralveto.appshared.util.LogUtils;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.appshared.web.Sync;
import com.ralveto.util.DateUtils;
import com.ralveto.util.NumberUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.appwidget.NumberPicker;
import com.ralveto.vel.billing.BillingActivityUtils;
import com.ralveto.vel.domain.BillingProduct;
import com.ralveto.vel.domain.Category;
import com.ralveto.vel.domain.ExpenseReceipt;
import com.ralveto.vel.domain.GPSTracking;
import com.ralveto.vel.domain.GPSTrackingStatus;
import com.ralveto.vel.domain.Location;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;
import com.ralveto.vel.interfaces.NumPickerChangeInterface;
import com.ralveto.vel.module.autostart.AutoStartSettings;
import com.ralveto.vel.module.location.LocationForm;
import com.ralveto.vel.module.location.LocationService;
import com.ralveto.vel.module.obd.OBDConnection;
import com.ralveto.vel.module.obd.OBDUtils;
import com.ralveto.vel.module.receipt.ReceiptUtils;
import com.ralveto.vel.module.setting.DateDefault;
import com.ralveto.vel.module.setting.SearchLocation;
import com.ralveto.vel.module.vehicle.VehiclesActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Form over a Trip model. getModel() is null while a brand-new trip is being entered, and many
 * branches below use that null to tell a new trip from an existing one. As a
 * BetterLocationListener it also receives location fixes, which it uses to fill the from/to
 * location spinners.
 */
public class TripForm extends BaseForm<Trip> implements LocationService.BetterLocationListener {

    /**
     * Owned by this form. hide reads its status, populateView checks its driven meters, and save
     * resets those meters to zero after storing the trip.
     */
    private final GPSTracking gpsTracking;

    /**
     * One-shot request that the next onBetterLocationFound handles. That call clears this flag and
     * then presses the activity's GPS-tracking button.
     */
    public boolean delayedStartGPS;
    /**
     * One-shot request that the next onBetterLocationFound handles. That call clears this flag,
     * closes the wait dialog, saves, hides the form and finishes the activity.
     */
    public boolean delayedSaveTrip;

    /** Set once the user touches a location; stops automatic location updates. */
    public boolean userChangingLocation;

    /**
     * Sentinel list entries, compared by reference wherever they appear. Because they are static,
     * they are created once and shared by every form instance and by both location spinners.
     * getFromLocation and getToLocation map them to null so they are never stored as a trip
     * location.
     */
    private static Location SHOW_ALL_LOCATIONS;
    private static Location ADD_NEW_LOCATION;
    /**
     * Handle to the background auto-save job that populateView schedules. cancelAutoSave
     * interrupts it and clears this field.
     */
    private Future<?> autoSaveFuture;

    /**
     * One-shot flag consumed by the vehicle spinner listener. The OBD handlers set it just before
     * selecting a different vehicle themselves, so that the listener's stored-odometer logic does
     * not overwrite the OBD reading they write right after.
     */
    private boolean doNotUpdateVehicle;
    /**
     * Both lists are reloaded from storage on each show. updateLocation may insert a location at
     * the front of the alphabetical list.
     */
    private List<Location> locationsOrderByCount;
    private List<Location> locationsOrderByAlphabet;
    /**
     * GPS state captured when the form is shown. hide offers to switch GPS off only when it was
     * off at that moment and is on now.
     */
    private boolean wasGPSEnabled;

    /**
     * Returns the live by-count list itself, so callers see later reloads only if they call this
     * again.
     */
    public List<Location> getLocations() {
        return locationsOrderByCount;
    }

    /**
     * The location lists are loaded here, so prepareView and populateView can build adapters even
     * on the first show.
     */
    public TripForm(Activity activity, BaseForm.FormListener<Trip> formListener) {
        super(activity, formListener);

        gpsTracking = new GPSTracking(activity);
        refreshLocations();
        // The sentinels are created only on the first construction; later forms reuse them. Only
        // ADD_NEW_LOCATION gets a fixed name here. LocationAdapter rewrites the name of
        // SHOW_ALL_LOCATIONS each time an adapter is built.
        if(SHOW_ALL_LOCATIONS == null) {
            SHOW_ALL_LOCATIONS = new Location(activity);
        }
        if(ADD_NEW_LOCATION == null) {
            ADD_NEW_LOCATION = new Location(activity);
            ADD_NEW_LOCATION.name = "Add New Location...";
        }
    }

    private void refreshLocations() {
        locationsOrderByCount = Location.getLocationsOrderByCount(activity);
        locationsOrderByAlphabet = Location.getLocationsOrderByAlphabet(activity);
    }

    /**
     * Positive action for validate's warning dialogs. It hides the form and asks the activity to
     * save, so choosing to proceed skips any checks that validate had not reached yet.
     */
    private DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
            hide();
            ((TripsActivity)activity).saveTrip();
        }
    };

    @Override public void show(Trip trip) {
        show(trip, true);
    }

    /**
     * Returns early when the form is already visible, so a repeated call neither flips the view
     * again nor repopulates over the user's edits. The order matters: the lists are refreshed
     * before prepareView builds adapters from them, and prepareView installs the listeners before
     * populateView sets the values those listeners react to.
     */
    public void show(Trip trip, boolean animateShow) {
        if(isShown()) {
            return;
        }
        refreshLocations();
        super.show(trip);
        if(animateShow) {
            Animations.slideShowNext(getViewFlipper());
        } else {
            getViewFlipper().showNext();
        }
        prepareView();
        populateView();
        // Recorded after populateView, so the state reflects GPS as the form opens, before the
        // user can start tracking.
        wasGPSEnabled = LocationService.isGPSEnabled(activity);
    }

    /**
     * Cancels with interrupt and drops the handle. It does nothing when no job is pending, which
     * lets every touch listener call it freely.
     */
    private void cancelAutoSave() {
        if(autoSaveFuture != null) {
            autoSaveFuture.cancel(true);
            autoSaveFuture = null;
        }
    }

    /**
     * Besides hiding, it offers to open the system location settings when no tracking is running
     * (status null or STOPPED) but GPS was turned on while the form was open. Declining the dialog
     * leaves GPS as it is.
     */
    @Override public void hide() {
        Animations.slideShowPrev(getViewFlipper());
        simpleHide();
        if((gpsTracking.getStatus() == null || gpsTracking.getStatus() == GPSTrackingStatus.STOPPED) &&
                !wasGPSEnabled && LocationService.isGPSEnabled(activity)) {
            ViewUtils.confirm(activity, "Disable GPS", //
                    "GPS is still enabled. It will be turned on if there is any app using it, e.g. Google Maps. Would you like to disable it?",
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
            }, null);
        }
    }

    /**
     * Hides without the slide animation or the GPS prompt, but still cancels any pending
     * auto-save. onBetterLocationFound uses it before finishing the activity.
     */
    public void simpleHide() {
        cancelAutoSave();
        super.hide();
    }

    /**
     * Runs on every show, so listeners are installed again each time. Touch listeners that return
     * false let the widget still handle the touch; the date and time listeners that return true
     * consume it, so the field opens the activity's picker instead of a keyboard.
     */
    @Override protected void prepareView() {
        // Any scroll or touch inside the form counts as user activity and cancels the auto-save.
        // Clearing the date focus stops a later refocus from reopening the date picker.
        getScrollView().setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent event) {
                cancelAutoSave();
                getTripDate().clearFocus();
                return false;
            }
        });

        getTripDate().setEnabled(!Preferences.isUserLocked());
        getTripDate().setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent event) {
                cancelAutoSave();
                ((TripsActivity)activity).onTripDateButtonClick(view);
                return true;
            }
        });

        getTripStartTime().setEnabled(!Preferences.isUserLocked());
        getTripEndTime().setEnabled(!Preferences.isUserLocked());
        // Before Android 4.0 a touch opens the time picker directly. On newer releases both focus
        // and click are handled: the first tap on a field only gives it focus and fires the focus
        // listener, while later taps on the already-focused field fire the click listener.
        if(!AndroidUtils.passMinRelease("4.0")) {
            getTripStartTime().setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View view, MotionEvent event) {
                    cancelAutoSave();
                    ((TripsActivity)activity).onTripStartTimeButtonClick(view);
                    return true;
                }
            });
            getTripEndTime().setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View view, MotionEvent event) {
                    cancelAutoSave();
                    ((TripsActivity)activity).onTripEndTimeButtonClick(view);
                    return true;
                }
            });
        } else {
            getTripStartTime().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View view, boolean hasFocus) {
                    if(hasFocus) {
                        ((TripsActivity)activity).onTripStartTimeButtonClick(view);
                    }
                }
            });
            getTripStartTime().setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    cancelAutoSave();
                    ((TripsActivity)activity).onTripStartTimeButtonClick(view);
                }
            });
            getTripEndTime().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View view, boolean hasFocus) {
                    if(hasFocus) {
                        ((TripsActivity)activity).onTripEndTimeButtonClick(view);
                    }
                }
            });
            getTripEndTime().setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    cancelAutoSave();
                    ((TripsActivity)activity).onTripEndTimeButtonClick(view);
                }
            });
        }

        // Only active vehicles are offered, so a trip whose stored vehicle is inactive cannot be
        // selected here by populateView.
        getTripVehicle().setAdapter(new SimpleArrayAdapter<Vehicle>(activity, Vehicle.getAllActiveVehicles(activity)));
        getTripVehicle().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Consumes the one-shot skip set by the OBD handlers, so only this one selection
                // event is ignored.
                if(doNotUpdateVehicle) {
                    doNotUpdateVehicle = false;
                    return;
                }

                final Vehicle vehicle = (Vehicle) parent.getItemAtPosition(position);
                // Starts from the locally known odometer. For a linked vehicle with a server id,
                // when sync is allowed, it asks the server for that vehicle's maximum odometer and
                // keeps the larger value. For example, local 12000 and server 12150 give 12150.
                int vehicleOdometer = Vehicle.getCurrentOdometer(activity, vehicle);
                LogUtils.log(activity, "vehicle changed startOdometer=" + vehicleOdometer);
                if(vehicle.linked && vehicle.serverId != null && Preferences.canSync()) {
                    Future<?> future = ViewUtils.backgroundSync(activity, new Callable<Integer>() {
                        @Override public Integer call() throws Exception {
                            try {
                                return Sync.linkedVehicleMaxOdometer(activity, vehicle.serverId);
                            } catch(Exception e) {
                                return null;
                            }
                        }
                    });
                    try {
                        // Blocks the calling thread for at most 4 seconds. A timeout, an
                        // interruption or a null result from the failed call leaves the local
                        // value in place.
                        Integer linkedVehicleOdometer = (Integer) future.get(4, TimeUnit.SECONDS);
                        if(linkedVehicleOdometer != null && linkedVehicleOdometer > vehicleOdometer) {
                            vehicleOdometer = linkedVehicleOdometer;
                            LogUtils.log(activity, "linked vehicle startOdometer=" + vehicleOdometer);
                        }
                    } catch(Exception e) {
                        // Not critical, just try make the best of it.
                    }
                }

                // The wait above may outlast the form or the activity, so the widgets are touched
                // only if both are still showing.
                if(!isShown() || activity.isFinishing()) {
                    return;
                }

                Trip trip = getModel();
                // New trip: both pickers get the same odometer, so mileage starts at 0. The
                // category comes from the auto-start category if set, otherwise from this
                // vehicle's last trip, otherwise from the first stored category.
                if(trip == null) {
                    getTripStartOdometer().setCurrent(vehicleOdometer);
                    getTripEndOdometer().setCurrent(vehicleOdometer);

                    Trip lastTrip = Trip.lastTrip(activity, vehicle);
                    Category selectedCategory = lastTrip != null && lastTrip.category != null ? lastTrip.category : null;
                    Category currentCategory = AutoStartSettings.getCurrentCategory(activity);
                    selectedCategory = currentCategory != null ? currentCategory : selectedCategory;
                    selectedCategory = selectedCategory != null ? selectedCategory : Category.first(activity, Category.class);
                    ViewUtils.setSelection(getTripCategory(), selectedCategory);
                } else if(trip.vehicle == null || !vehicle.equals(trip.vehicle)) {
                    int mileage = getMileage();
                    getTripStartOdometer().setCurrent(vehicleOdometer);
                    getTripEndOdometer().setCurrent(vehicleOdometer + mileage);
                }
                refreshDistance();
                showHideParkingTollsScaleLumpers(vehicle);
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        getTripVehicle().setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent event) {
                cancelAutoSave();
                return false;
            }
        });

        // With Mileage Lock checked, the end follows the start by the rounded distance field. For
        // example, distance 12.6 rounds to 13, so a start of 500 gives an end of 513. Unchecked,
        // the end follows the start only when it equaled the picker's oldValue (a zero-mileage
        // trip); otherwise the mileage changes and refreshDistance shows it.
        getTripStartOdometer().setOnTextChanged(new NumPickerChangeInterface() {
            @Override public void onTextChanged(String newText) {
                cancelAutoSave();
                int newOdometer = NumberUtils.toInt(newText, 0);
                if(getTripMileageLock().isChecked()) {
                    int mileage = Math.round(NumberUtils.toFloat(getTripDistance().getText(), 0));
                    getTripEndOdometer().setCurrent(newOdometer + mileage);
                } else {
                    if(getTripEndOdometer().getCurrent() == getTripStartOdometer().oldValue) {
                        getTripEndOdometer().setCurrent(newOdometer);
                    }
                    refreshDistance();
                }
            }
        });
        // With Mileage Lock checked, the start moves so the mileage stays fixed, clamped at 0. For
        // example, end 40 with distance 55 gives start 0 rather than -15. Unchecked, only the
        // shown distance is recalculated.
        getTripEndOdometer().setOnTextChanged(new NumPickerChangeInterface() {
            @Override public void onTextChanged(String newText) {
                cancelAutoSave();
                int newOdometer = NumberUtils.toInt(newText, 0);
                if(getTripMileageLock().isChecked()) {
                    int mileage = Math.round(NumberUtils.toFloat(getTripDistance().getText(), 0));
                    getTripStartOdometer().setCurrent(Math.max(newOdometer - mileage, 0));
                } else {
                    refreshDistance();
                }
            }
        });
        getTripDistance().setEnabled(!Preferences.isUserLocked());
        getTripDistance().addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // A typed distance moves the end odometer to start plus the rounded value; for
            // example, "12.4" with start 100 sets the end to 112. refreshDistance rewrites the
            // field only when it differs at one decimal place, which stops this watcher from being
            // retriggered and wiping the user's typing.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                getTripEndOdometer().setCurrent(getTripStartOdometer().getCurrent() +
                        Math.round(NumberUtils.toFloat(s, 0)));
                refreshDistance();
            }

            @Override public void afterTextChanged(Editable s) {
            }
        });
        getTripDistanceUnit().setText(CommonPreferences.getUnitSystem().getLength());
        // The lock checkbox is hidden when odometers are hidden, since it only adjusts odometer
        // readings.
        getTripMileageLock().setVisibility(!Preferences.isUserLocked() && Preferences.showOdometers(activity) ? View.VISIBLE : View.GONE);
        // The one-time tip listener is attached only while the tip has not yet been recorded as
        // shown. Checking the box shows the tip and stores that it was shown, so later prepareView
        // calls skip this listener.
        if(!Preferences.isUserLocked() && !Preferences.isMileageLockTipsShown(activity)) {
            getTripMileageLock().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        ViewUtils.alert(activity, "Tips", //
                                "Mileage Lock keeps the mileage unchanged but updates the odometer readings instead.\n\nThe app will remember if Mileage Lock was previously checked.",
                                null);
                        Preferences.setMileageLockTipsShown(activity);
                    }
                }
            });
        }
        getTripQueryDistance().setVisibility(!Preferences.isUserLocked() ? View.VISIBLE : View.GONE);

        // All four amount fields share one currency symbol label.
        String curSymbol = CommonPreferences.getCurrencySymbol();
        getTripCurrency1().setText(curSymbol);
        getTripCurrency2().setText(curSymbol);
        getTripCurrency3().setText(curSymbol);
        getTripCurrency4().setText(curSymbol);
        // Toggling the checkbox reveals the amount rows for the selected vehicle's type.
        getTripShowParkingTolls().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cancelAutoSave();
                showHideParkingTollsScaleLumpers((Vehicle) getTripVehicle().getSelectedItem());
            }
        });

        // The adapter is given the full list size as its count, so it shows at most the 5 most
        // used locations, then a "Show All" entry when there are more, then "Add New".
        getTripFromLocation().setPrompt("Trip Starting Location (5 most frequently used)");
        getTripFromLocation().setAdapter(new LocationAdapter(activity, locationsOrderByCount, locationsOrderByCount.size()));
        getTripFromLocation().setEnabled(!Preferences.isUserLocked());
        getTripAddFromLocation().setVisibility(!Preferences.isUserLocked() ? View.VISIBLE : View.INVISIBLE);
        getTripEditFromLocation().setVisibility(!Preferences.isUserLocked() ? View.VISIBLE : View.GONE);
        getTripFromLocation().setOnItemSelectedListener(new LocationSelectedListener(true));
        // Touching the spinner marks the location as user-controlled and stops the location
        // service, so later fixes cannot replace the user's choice (onBetterLocationFound returns
        // early once the flag is set). It returns false so the dropdown still opens.
        getTripFromLocation().setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent event) {
                userChangingLocation = true;
                ((TripsActivity)activity).locationService.stopListening();
                return false;
            }
        });

        getTripToLocation().setPrompt("Trip Ending Location (5 most frequently used)");
        getTripToLocation().setAdapter(new LocationAdapter(activity, locationsOrderByCount, locationsOrderByCount.size()));
        getTripToLocation().setEnabled(!Preferences.isUserLocked());
        getTripAddToLocation().setVisibility(!Preferences.isUserLocked() ? View.VISIBLE : View.INVISIBLE);
        getTripEditToLocation().setVisibility(!Preferences.isUserLocked() ? View.VISIBLE : View.GONE);
        getTripToLocation().setOnItemSelectedListener(new LocationSelectedListener(false));
        getTripToLocation().setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent event) {
                userChangingLocation = true;
                ((TripsActivity)activity).locationService.stopListening();
                return false;
            }
        });

        getTripCategory().setAdapter(new SimpleArrayAdapter<Category>(activity, Category.getAllWithOrder(activity)));
        getTripCategory().setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent event) {
                cancelAutoSave();
                return false;
            }
        });

        // Delete controls stay available to locked users only when deletion is unlocked for them.
        getTripDeleteRoutes().setVisibility(!Preferences.isUserLocked() || Preferences.isUnlockDelete() ? View.VISIBLE : View.GONE);

        // Select-all on focus lets a typed amount replace the shown 0.00 instead of being appended
        // to it.
        getTripParking().setSelectAllOnFocus(true);
        getTripToll().setSelectAllOnFocus(true);
        getTripScale().setSelectAllOnFocus(true);
        getTripLumpers().setSelectAllOnFocus(true);

        getTripReceiptRow().setVisibility(Preferences.showReceipts(activity) ? View.VISIBLE : View.GONE);
    }

    /**
     * Mileage is end minus start. When the stored trip has recorded meters and its rounded mileage
     * equals that integer, the trip's own mileage string is preferred, which keeps its precision.
     * Otherwise the plain integer is shown; for example, 1000→1030 with meters 0 shows "30".
     */
    public void refreshDistance() {
        Trip trip = getModel();
        int displayMileage = getMileage();
        LogUtils.log(activity, "mileage=" + displayMileage);
        String distance;
        if(trip != null && trip.meters != 0 && trip.getMileageRounded() == displayMileage) {
            distance = trip.getMileageStr();
            LogUtils.log(activity, "getMileageStr=" + trip.getMileageStr() + ", trip.getMileageRounded()=" + trip.getMileageRounded());
        } else {
            distance = String.valueOf(displayMileage);
        }
        LogUtils.log(activity, "tripDistance=" + distance + ", getTripDistance()=" + getTripDistance().getText());
        // Compares at one decimal place so that "30" and "30.0" count as equal and the field (and
        // its text watcher) is left alone.
        if(NumberUtils.round(NumberUtils.toFloat(distance, 0), 1) !=
                NumberUtils.round(NumberUtils.toFloat(getTripDistance().getText(), 0), 1)) {
            getTripDistance().setText(distance); // Only update if different.
        }

        StringBuilder distanceTime = new StringBuilder();
        // An explicit duration in minutes wins. Without one, minutes come from the start and end
        // times on the trip date. A negative difference means the end is past midnight, so one day
        // (86400000 ms) is added. For example, 23:30 to 00:15 gives -83700000 + 86400000 = 2700000
        // ms, which is 45 minutes.
        long mins = NumberUtils.toLong(getTripDuration().getText(), 0);
        if(mins == 0) {
            Date startTime = ViewUtils.getDate(getTripDate().getText(), getTripStartTime().getText());
            Date endTime = ViewUtils.getDate(getTripDate().getText(), getTripEndTime().getText());
            if(startTime != null && endTime != null) {
                long timeDiff = endTime.getTime() - startTime.getTime();
                timeDiff = timeDiff >= 0 ? timeDiff : timeDiff + 86400000L;
                mins = Math.round(timeDiff / 60000D);
            }
        }
        // The average speed is mileage per hour. For example, 30 over 45 minutes gives
        // round(60*30/45) = 40. With zero minutes the text stays empty, so there is no division by
        // zero.
        if(mins != 0) {
            distanceTime.append(DateUtils.toString(mins));
            distanceTime.append(", avg. ");
            distanceTime.append(Math.round(60D * displayMileage / mins));
            distanceTime.append(CommonPreferences.getUnitSystem().getSpeed());
        }
        // The row hides whenever the start time shows the "Not Set" placeholder written by
        // populateView.
        getTripDistanceTimeRow().setVisibility("Not Set".equals(getTripStartTime().getText()) ? View.GONE : View.VISIBLE);
        getTripDistanceTime().setText(distanceTime);
    }

    /**
     * Builds defaults for a new trip without saving it or making it the form's model. The date is
     * the last trip's date under the LastEntry preference, otherwise now; under Yesterday, one day
     * is subtracted from now.
     */
    public static Trip initNewTrip(Context context) {
        Trip trip = new Trip(context);

        Trip lastTrip = Trip.lastTrip(context);
        LogUtils.log(context, "lastTrip=" + lastTrip);
        trip.date = lastTrip != null && Preferences.getDateDefault(context) == DateDefault.LastEntry ?
                lastTrip.date : new Date();
        if(Preferences.getDateDefault(context) == DateDefault.Yesterday) {
            trip.date = DateUtils.add(trip.date, Calendar.DATE, -1);
        }

        // Vehicle fallback chain: the vehicle mapped to the tracker's Bluetooth address, then the
        // default vehicle id (ids of 0 or less mean unset), then the last trip's vehicle, then the
        // first stored vehicle.
        long vehicleId = Preferences.getBluetoothVehicleId(context, new GPSTracking(context).getBluetoothAddress());
        vehicleId = vehicleId > 0 ? vehicleId : Preferences.getDefaultVehicleId(context);
        trip.vehicle = vehicleId > 0 ? Vehicle.load(context, Vehicle.class, vehicleId) : null;
        trip.vehicle = trip.vehicle == null && lastTrip != null ? lastTrip.vehicle : trip.vehicle;
        trip.vehicle = trip.vehicle != null ? trip.vehicle : Vehicle.first(context, Vehicle.class);

        // Starts at the vehicle's current odometer with zero mileage. A start time is filled in
        // only when the preference to record time on manual input is on.
        trip.startOdometer = Vehicle.getCurrentOdometer(context, trip.vehicle);
        trip.setMileage(0);
        trip.startTime = Preferences.isRecordTimeWhenManualInput(context) ? trip.date : null;
        trip.endTime = null;
        trip.durationMins = 0;

        trip.perDiem = lastTrip == null ? false : lastTrip.perDiem;
        trip.lumpers = 0f;
        trip.scale = 0f;
        trip.parking = 0f;

        // The new trip starts where the last one ended. An auto-start category overrides the last
        // trip's category, and the first stored category is used when neither exists.
        trip.fromLocation = lastTrip == null ? null : lastTrip.toLocation;
        trip.toLocation = null;
        trip.category = lastTrip != null ? lastTrip.category : null;

        Category selectedCategory = AutoStartSettings.getCurrentCategory(context);
        trip.category = selectedCategory != null ? selectedCategory : trip.category;
        trip.category = trip.category != null ? trip.category : Category.first(context, Category.class);

        return trip;
    }

    /**
     * For a new trip the widgets are filled from initNewTrip defaults while the model stays null.
     * An existing trip is reloaded from storage first. When time recording on manual input is on,
     * its missing end time is set to now, and its receipts are loaded.
     */
    @Override protected void populateView() {
        Trip trip = getModel();
        List<ExpenseReceipt> receipts = null;
        if(trip == null) {
            trip = initNewTrip(activity);
        } else {
            trip.reload();
            if(trip.endTime == null && Preferences.isRecordTimeWhenManualInput(activity)) {
                trip.endTime = new Date();
            }
            receipts = trip.getReceipts();
        }

        getTripDate().setText(Constants.MEDIUM_DATE_FORMAT.format(trip.date));
        getTripTime().setText(Constants.SHORT_TIME_FORMAT.format(trip.date));
        if(trip.vehicle != null) {
            ViewUtils.setSelection(getTripVehicle(), trip.vehicle);
        }
        getTripStartOdometer().setCurrent(trip.startOdometer);
        getTripEndOdometer().setCurrent(trip.endOdometer);

        // Start/stop controls are shown only for unfinished trips.
        getTripControlsRow().setVisibility(trip.isFinished() ? View.GONE : View.VISIBLE);
        ((TripsActivity)activity).refreshTrackingViews(gpsTracking.getStatus());

        // "Not Set" is the placeholder that refreshDistance checks to hide the distance/time row.
        getTripStartTime().setText(trip.startTime == null ? "Not Set" : Constants.SHORT_TIME_FORMAT.format(trip.startTime));
        getTripEndTime().setText(trip.endTime == null ? "Not Set" : Constants.SHORT_TIME_FORMAT.format(trip.endTime));
        getTripDuration().setText(trip.durationMins == 0 ? null : String.valueOf(trip.durationMins));
        refreshDistance();

        getTripStartOdometerRow().setVisibility(Preferences.showOdometers(activity) ? View.VISIBLE : View.GONE);
        // A new trip's form records only the start: the end odometer, distance, route and
        // destination rows stay hidden until the trip exists.
        getTripEndOdometerRow().setVisibility(Preferences.showOdometers(activity) && !trip.isNew() ? View.VISIBLE : View.GONE);
        getTripDistanceRow().setVisibility(trip.isNew() ? View.GONE : View.VISIBLE);
        getTripRouteRow().setVisibility(trip.isNew() || !AndroidUtils.passMinRelease("2.2") ? View.GONE :
            (trip.hasRoute() ? View.VISIBLE : View.GONE));

        getTripPerDiem().setChecked(trip.perDiem);
        getTripParking().setText(NumberUtils.toString(trip.parking, 2));
        getTripToll().setText(NumberUtils.toString(trip.toll, 2));
        getTripScale().setText(NumberUtils.toString(trip.scale, 2));
        getTripLumpers().setText(NumberUtils.toString(trip.lumpers, 2));

        // If the stored location is not in the short by-count list, the spinner switches to the
        // alphabetical list and selects it there. Passing 5 as the count copies the whole
        // alphabetical list in, because only counts above 5 are truncated.
        if(trip.fromLocation != null && ViewUtils.setSelection(getTripFromLocation(), trip.fromLocation) == -1) {
            replaceLocationPrompt(getTripFromLocation());
            getTripFromLocation().setAdapter(new LocationAdapter(activity, locationsOrderByAlphabet, 5));
            ViewUtils.setSelection(getTripFromLocation(), trip.fromLocation);
        }
        if(trip.toLocation != null && ViewUtils.setSelection(getTripToLocation(), trip.toLocation) == -1) {
            replaceLocationPrompt(getTripToLocation());
            getTripToLocation().setAdapter(new LocationAdapter(activity, locationsOrderByAlphabet, 5));
            ViewUtils.setSelection(getTripToLocation(), trip.toLocation);
        }
        if(trip.category != null) {
            ViewUtils.setSelection(getTripCategory(), trip.category);
        }

        // The parking/tolls checkbox is cleared on every populate, so the amount rows show only
        // when the trip already has a nonzero amount or the user checks the box again.
        getTripShowParkingTolls().setChecked(false);
        showHideParkingTollsScaleLumpers(trip.vehicle);

        getTripToLocationRow().setVisibility(trip.isNew() ? View.GONE : View.VISIBLE);

        getTripTags().setText(trip.tags);
        getTripNotes().setText(trip.notes);

        // Locked users always get Mileage Lock. Everyone else gets the choice that save stored
        // last time.
        getTripMileageLock().setChecked(Preferences.isUserLocked() || Preferences.isMileageLocked(activity));
        ReceiptUtils.populateReceipts(activity, getTripTable(), receipts);

        // An unfinished trip that already has GPS meters driven runs the activity's tracking
        // update at once instead of waiting for its next run.
        if(!trip.isNew() && !trip.isFinished() && gpsTracking.getMetersDriven() != 0) {
            ((TripsActivity)activity).updateTracking.run();
        }

        getTripDeleteButton().setVisibility(!trip.isNew() && (
                !Preferences.isUserLocked() || Preferences.isUnlockDelete()) ? View.VISIBLE : View.GONE);

        // Only an existing trip opened from auto-start schedules the auto-save job. Any earlier
        // job is cancelled first, so at most one is pending, and any later user touch cancels it.
        if(!trip.isNew() && ((TripsActivity)activity).isFromAutoStart()) {
            cancelAutoSave();
            autoSaveFuture = ViewUtils.runBackground(activity, ((TripsActivity)activity).autoSaveJob);
            LogUtils.log(activity, "autoSave scheduled, isScreenLocked=" + AndroidUtils.isScreenLocked(activity));
        }

        // Read odometer readings if connected to OBD device.
        if(Preferences.getOBDConnection(activity) != OBDConnection.None &&
                Preferences.getOBDBluetoothAddress(activity) != null &&
                !BillingActivityUtils.checkTrialAndPurchase(activity, null, BillingProduct.executive_package,
                        "read odometer from OBD device")) {
            if(trip.isNew()) {
                // New trip: every active vehicle whose VIN matches the OBD data is checked. If the
                // form is still showing, that vehicle is selected and both pickers take the OBD
                // odometer. The skip flag is set only when the selection really changes, because
                // an unchanged selection fires no listener that would consume it.
                OBDUtils.readVinAndDistance(activity, false, new OBDUtils.VinDistanceHandler() {
                    @Override public void handle(OBDUtils.OBDData data) {
                        for(Vehicle vehicle : Vehicle.getAllActiveVehicles(activity)) {
                            if(!data.vin.equals(vehicle.vin)) {
                                continue;
                            }
                            Integer obdOdometer = vehicle.getCurrentOBDOdometer(activity, (TripsActivity)activity, data.distance);
                            if(obdOdometer != null) {
                                if(!activity.isFinishing() && isShown()) {
                                    doNotUpdateVehicle = !vehicle.equals(getTripVehicle().getSelectedItem());
                                    ViewUtils.setSelection(getTripVehicle(), vehicle);
                                    getTripStartOdometer().setCurrent(obdOdometer);
                                    getTripEndOdometer().setCurrent(obdOdometer);
                                    refreshDistance();
                                    LogUtils.log(activity, obdOdometer,
                                            "Got OBD odometer. new trip, form open");
                                    continue;
                                }
                                // With the form closed, getModel() is the trip that save created.
                                // If it is still unfinished, its start is rewritten to the OBD
                                // odometer with zero mileage and stored.
                                Trip trip = getModel();
                                if(trip != null && !trip.isFinished()) {
                                    LogUtils.log(activity, "Got OBD odometer. new trip, form closed. trip.startOdometer=" + trip.startOdometer);
                                    trip.vehicle = vehicle;
                                    trip.startOdometer = obdOdometer;
                                    trip.setMileage(0);
                                    trip.save();
                                    LogUtils.log(activity, obdOdometer, "Got OBD odometer. new trip, form closed. trip.startOdometer=" +
                                            trip.startOdometer);
                                }
                            }
                        }
                    }
                });
            } else if(trip != null && !trip.isFinished()) {
                // Existing unfinished trip: only the end odometer is taken from OBD. With the form
                // closed, it is written only when the trip's real end time is less than 60 seconds
                // ago, so a late reading cannot change an older trip.
                OBDUtils.readVinAndDistance(activity, false, new OBDUtils.VinDistanceHandler() {
                    @Override public void handle(OBDUtils.OBDData data) {
                        for(Vehicle vehicle : Vehicle.getAllActiveVehicles(activity)) {
                            if(!data.vin.equals(vehicle.vin)) {
                                continue;
                            }
                            Integer obdOdometer = vehicle.getCurrentOBDOdometer(activity, (TripsActivity)activity, data.distance);
                            if(obdOdometer != null) {
                                if(!activity.isFinishing() && isShown()) {
                                    doNotUpdateVehicle = !vehicle.equals(getTripVehicle().getSelectedItem());
                                    ViewUtils.setSelection(getTripVehicle(), vehicle);
                                    getTripEndOdometer().setCurrent(obdOdometer);
                                    refreshDistance();
                                    LogUtils.log(activity, obdOdometer,
                                            "Got OBD odometer. existing trip, form open");
                                    continue;
                                }
                                Trip trip = getModel();
                                if(trip != null && trip.endTime != null &&
                                        System.currentTimeMillis() - trip.getRealEndTime().getTime() < 60000) {
                                    LogUtils.log(activity, "Got OBD odometer. existing trip, form closed. trip.endOdometer=" + trip.endOdometer);
                                    trip.vehicle = vehicle;
                                    trip.endOdometer = obdOdometer;
                                    // Recorded meters that no longer match the odometer mileage
                                    // are dropped, so the mileage comes from the odometers. For
                                    // example, meters rounding to 12 with odometers 1000→1015 sets
                                    // meters to 0.
                                    if(trip.meters != 0 && trip.getMileageRounded() != trip.endOdometer - trip.startOdometer) {
                                        trip.meters = 0;
                                    }
                                    trip.save();
                                    LogUtils.log(activity, obdOdometer, "Got OBD odometer. existing trip, form closed. trip.endOdometer=" +
                                            trip.endOdometer);
                                }
                            }
                        }
                    }
                });
            }
        }

        // The date field takes focus so no amount field grabs it. The keyboard is then hidden 400
        // ms later on the main thread, after any keyboard brought up by that focus has appeared.
        getTripDate().requestFocus();
        // Hide keyboard if it pops up.
        new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewUtils.hideKeyboard(activity);
            }
        }, 400);
    }

    /**
     * Amount rows appear once the checkbox is checked or any amount is nonzero, and then the
     * checkbox row itself hides. For example, a car with a toll of 2.50 shows the parking and toll
     * rows. Scale, lumpers and per diem appear only for trucks, and the two preferences below can
     * hide each group regardless.
     */
    public void showHideParkingTollsScaleLumpers(Vehicle vehicle) {
        float parking = NumberUtils.toFloat(getTripParking().getText(), 0);
        float toll = NumberUtils.toFloat(getTripToll().getText(), 0);
        float scale = NumberUtils.toFloat(getTripScale().getText(), 0);
        float lumpers = NumberUtils.toFloat(getTripLumpers().getText(), 0);

        boolean populated = getTripShowParkingTolls().isChecked() ||
                parking != 0 || toll != 0 || scale != 0 || lumpers != 0;
        boolean showTruck = vehicle != null && vehicle.truck;
        getTripPerDiemRow().setVisibility(showTruck ? View.VISIBLE : View.GONE);
        getTripShowParkingTollsText().setText(showTruck ? "Parking, Tolls, Scale,\nand Lumpers" : "Parking and Tolls");
        getTripShowParkingTollsRow().setVisibility(populated ? View.GONE : View.VISIBLE);
        getTripParkingRow().setVisibility(populated ? View.VISIBLE : View.GONE);
        getTripTollsRow().setVisibility(populated ? View.VISIBLE : View.GONE);
        getTripScaleRow().setVisibility(populated && showTruck ? View.VISIBLE : View.GONE);
        getTripLumpersRow().setVisibility(populated && showTruck ? View.VISIBLE : View.GONE);

        if(!Preferences.showParkingTolls(activity)) {
            getTripShowParkingTollsRow().setVisibility(View.GONE);
            getTripParkingRow().setVisibility(View.GONE);
            getTripTollsRow().setVisibility(View.GONE);
        }
        if(!Preferences.showTrucks(activity)) {
            getTripScaleRow().setVisibility(View.GONE);
            getTripLumpersRow().setVisibility(View.GONE);
            getTripPerDiemRow().setVisibility(View.GONE);
        }
    }

    /**
     * Checks run in order, and the first failure shows a dialog and returns false. Confirm dialogs
     * offer continueListener, which saves directly. An unreadable date also takes the future-date
     * branch.
     */
    @Override public boolean validate() {
        Date date = ViewUtils.getDate(getTripDate().getText());
        if(date == null || date.after(new Date())) {
            ViewUtils.confirm(activity, "Future Date", //
                    "This date is in the future. Do you want to proceed?", continueListener, null);
            return false;
        }
        Vehicle vehicle = (Vehicle) getTripVehicle().getSelectedItem();
        if(vehicle == null) {
            ViewUtils.alert(activity, "No Vehicle", "Please continue to add a vehicle and start trip again.",
                    new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    hide();
                    activity.startActivity(new Intent(activity, VehiclesActivity.class));
                }
            });
            return false;
        }

        // Mileage comes from the odometer pickers, so a start above the end gives a negative
        // value, which is refused without any option to proceed.
        int mileage = getMileage();
        String txtLength = " " + CommonPreferences.getUnitSystem().getLength();
        if(mileage < 0) {
            ViewUtils.alert(activity, "Negative Mileage", "The mileage you've entered is " + mileage + txtLength + ". Please correct it.", null);
            return false;
        }
        float tripDistance = NumberUtils.toFloat(getTripDistance().getText(), 0f);
        // Applies only to an existing trip with no recorded meters. A new trip (null model) starts
        // with zero mileage and passes this check.
        if(mileage == 0 && tripDistance == 0 && getModel() != null && getModel().meters == 0) {
            ViewUtils.confirm(activity, "Zero Mileage", //
                    "To finish the trip, please make sure the mileage is greater than 0. This is important in order for the next trip to " +
                    "start properly.\n\nDo you want to save the unfinished trip anyway?", continueListener, null);
            return false;
        }
        if(mileage > Preferences.getWarningMileage(activity)) {
            ViewUtils.confirm(activity, "Mileage Too Big", //
                    "The mileage you've entered is " + mileage + txtLength + ". It's over " +
                    Preferences.getWarningMileage(activity) + txtLength + ". Do you want to proceed?", continueListener, null);
            return false;
        }

        // The previous trip is this vehicle's trip with the highest Id among those dated before
        // this trip's date, or before now for a new trip. For example, a previous end of 20000 and
        // a start of 21500 gives a gap of 1500 and a warning.
        Trip model = getModel();
        String where = "vehicle = " + vehicle.getId() + " AND date < " + (model != null ? model.date.getTime() : System.currentTimeMillis());
        Trip prevTrip = Trip.querySingle(activity, Trip.class, null, where, "Id DESC");
        if(prevTrip != null && getTripStartOdometer().getCurrent() - prevTrip.endOdometer > 1000) {
            ViewUtils.confirm(activity, "Mileage Gap Too Big",
                    "The mileage gap between this trip and the last trip is over 1000. Do you want to proceed?", continueListener, null);
            return false;
        }
        return super.validate();
    }

    /**
     * A new Trip becomes the model before it is filled, so later callbacks such as the OBD
     * handlers and the receipt helpers see the saved trip.
     */
    @Override public Trip save() {
        Trip trip = getModel();
        boolean newTrip = false;
        if(trip == null) {
            trip = new Trip(activity);
            setModel(trip);
            newTrip = true;
        }
        trip.reload();
        populateTrip(trip);

        // The from location is stored on every save. A destination is stored only once the trip is
        // finished.
        trip.fromLocation = getFromLocation();
        if(trip.fromLocation != null) {
            if(trip.fromLocation.serverId == null) {
                trip.fromLocation.reload();
            }
            trip.fromLocation.save();
        }
        if(trip.isFinished()) {
            trip.toLocation = getToLocation();
            if(trip.toLocation != null) {
                // An unsaved destination whose fields all equal the origin reuses the origin
                // object, so the same place is not stored twice.
                if(trip.toLocation.isNew() && trip.toLocation.allFieldsEquals(trip.fromLocation)) {
                    trip.toLocation = trip.fromLocation;
                } else {
                    if(trip.toLocation.serverId == null) {
                        trip.toLocation.reload();
                    }
                    trip.toLocation.save();
                }
            }
        }
        trip.save();

        // The lock state is remembered for the next populateView.
        Preferences.setMileageLocked(activity, getTripMileageLock().isChecked());

        ReceiptUtils.saveAndUploadReceipts(activity, getTripTable(), trip, newTrip);

        // Recorded GPS meters are reset only after the trip and its receipts are stored.
        gpsTracking.setMetersDriven(0f);
        return trip;
    }

    /**
     * Copies the widgets into the trip without saving it. A date field that cannot be read falls
     * back to now, and a set start time later replaces the date.
     */
    public void populateTrip(Trip trip) {
        trip.date = ViewUtils.getDate(getTripDate().getText(), getTripTime().getText());
        trip.date = trip.date != null ? trip.date : new Date();
        trip.vehicle = (Vehicle) getTripVehicle().getSelectedItem();
        trip.startOdometer = getTripStartOdometer().getCurrent();
        trip.endOdometer = getTripEndOdometer().getCurrent();
        // Meters are recalculated only when the odometers no longer match the stored mileage. For
        // example, stored meters rounding to 12 with odometers 100→115: a whole-number distance
        // field of "15" converts 15 units to meters, while "15.3" or a trip without meters sets
        // meters to 0.
        if(trip.getMileageRounded() != getMileage()) {
            float tripDistance = NumberUtils.toFloat(getTripDistance().getText(), 0f);
            if(trip.meters != 0 && Math.round(tripDistance) == tripDistance) {
                trip.meters = Preferences.getUnitSystem().getMeters(tripDistance);
            } else {
                trip.meters = 0;
            }
        }

        trip.startTime = ViewUtils.getDate(getTripDate().getText(), getTripStartTime().getText());
        trip.date = trip.startTime != null ? trip.startTime : trip.date;
        trip.endTime = ViewUtils.getDate(getTripDate().getText(), getTripEndTime().getText());
        trip.durationMins = NumberUtils.toLong(getTripDuration().getText(), 0);

        trip.perDiem = getTripPerDiem().isChecked();
        trip.parking = NumberUtils.toFloat(getTripParking().getText(), 0f);
        trip.toll = NumberUtils.toFloat(getTripToll().getText(), 0f);
        trip.scale = NumberUtils.toFloat(getTripScale().getText(), 0f);
        trip.lumpers = NumberUtils.toFloat(getTripLumpers().getText(), 0f);

        trip.category = (Category) getTripCategory().getSelectedItem();
        trip.tags = getTripTags().getText().toString();
        trip.notes = getTripNotes().getText().toString();
        LogUtils.log(activity, "populateTrip trip=" + trip);
    }

    /**
     * Ignored once the user has touched a location. For a started trip with mileage, the origin
     * spinner gets the fix without changing its selection. The destination selects the fix when
     * none is stored or when it matches the stored one by equality or exact coordinates; the null
     * test comes first, so a missing destination is never dereferenced.
     */
    @Override public void onBetterLocationFound(Location location) {
        if(userChangingLocation) {
            return;
        }
        Trip trip = getModel();
        LogUtils.log(activity, "TripForm.onBetterLocationFound location=" + location + ", trip=" + trip //
                + ", delayedStartGPS=" + delayedStartGPS + ", delayedSaveTrip=" + delayedSaveTrip);
        if(trip != null && getMileage() != 0) {
            updateLocation(getTripFromLocation(), location, false);

            // Select the new location if no end location is set or it is the same as the end location.
            LogUtils.log(activity, "getTripToLocation()=" + getTripToLocation().getSelectedItem() +
                    ", location.id=" + location.getId() + ", toLocation.id=" + Location.getId(trip.toLocation));
            updateLocation(getTripToLocation(), location,
                    trip.toLocation == null || location.equals(trip.toLocation) ||
                            (location.latitude == trip.toLocation.latitude && location.longitude == trip.toLocation.longitude));
            LogUtils.log(activity, "getTripToLocation()=" + getTripToLocation().getSelectedItem());
        }
        // A new, zero-mileage trip with the end odometer row hidden takes the fix as its origin,
        // unless the search preference is NoFromLocation.
        if(trip == null && getMileage() == 0 && getTripEndOdometerRow().getVisibility() != View.VISIBLE &&
                Preferences.getSearchLocation(activity) != SearchLocation.NoFromLocation) {
            updateLocation(getTripFromLocation(), location, true);
        }
        // The destination spinner selects the fix when there is no model or no stored destination.
        if(trip == null || (trip != null && trip.toLocation == null)) {
            updateLocation(getTripToLocation(), location, true);
        }

        // Delayed actions run after the spinners are updated, so a delayed save stores the fix
        // just selected.
        if(delayedStartGPS) {
            delayedStartGPS = false;
            ((TripsActivity)activity).onTripGPSTrackingButtonClick(activity.findViewById(R.id.btn_trips_start_gps_tracking));
        }
        if(delayedSaveTrip) {
            delayedSaveTrip = false;
            ((TripsActivity)activity).closeWaitForLocationDialog();
            save();
            simpleHide();
            if(!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * A stored location is only selected, and only when asked to. If it is missing from the
     * current adapter, it is added to the front of the alphabetical list (checked by reference),
     * and the spinner switches to that list. An unsaved fix is placed at position 0 instead.
     */
    private void updateLocation(Spinner spnLocation, Location location, boolean selectNewLocation) {
        LogUtils.log(activity, "spnLocation=" + spnLocation + ", location=" + location +
                ", selectNewLocation=" + selectNewLocation);
        if(location.isNotNew()) {
            if(selectNewLocation && ViewUtils.setSelection(spnLocation, location) == -1) {
                // Add at front if not on the list yet.
                boolean found = false;
                for(Location location2 : locationsOrderByAlphabet) {
                    if(location2 == location) {
                        found = true;
                        break;
                    }
                }
                if(!found) {
                    locationsOrderByAlphabet.add(0, location);
                }
                replaceLocationPrompt(spnLocation);
                spnLocation.setAdapter(new LocationAdapter(activity, locationsOrderByAlphabet, 5));
                ViewUtils.setSelection(spnLocation, location);
            }
        } else {
            // The first item is reused when it is itself an unsaved fix, and the sentinel is
            // excluded. Otherwise the fix is inserted and the old index shifts by one. For
            // example, with [Home, Work, Add New] and Work selected at 1, inserting gives [fix,
            // Home, Work, Add New], and index 2 keeps Work selected unless the fix must be
            // selected.
            int index = spnLocation.getSelectedItemPosition();
            ArrayAdapter<Location> adapter = (ArrayAdapter<Location>) spnLocation.getAdapter();
            if(adapter == null) {
                return;
            }
            Location firstItem = adapter.getCount() == 0 ? null : adapter.getItem(0);
            if(firstItem != null && firstItem.getId() == null && firstItem != ADD_NEW_LOCATION) {
                firstItem.copyFrom(location);
            } else {
                adapter.insert(location, 0);
                index = index + 1;
            }
            // Otherwise keep the previously selected item.
            ViewUtils.setSelection(spnLocation, selectNewLocation ? 0 : index);

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opening the add form also stops automatic location updates. The shared LocationForm gets a
     * new listener on each call, which inserts the saved location at the top of this spinner and
     * selects it. The tip is shown only the first time.
     */
    public void onAddLocation(final Spinner spnLocation) {
        userChangingLocation = true;
        ((TripsActivity)activity).locationService.stopListening();
        LocationForm locationForm = ((TripsActivity)activity).locationForm;
        locationForm.setFormListener(new BaseForm.FormListener<Location>() {
            @Override public void onAfterSave(Location model) {
                ArrayAdapter<Location> adapter = (ArrayAdapter<Location>) spnLocation.getAdapter();
                adapter.insert(model, 0);
                ViewUtils.setSelection(spnLocation, 0);
                adapter.notifyDataSetChanged();
            }
        });
        locationForm.show(null);

        if(!Preferences.isAddLocationTipsShown(activity)) {
            ViewUtils.alert(activity, "Tips", //
                    "This will add a brand new location. If the location has already been added, " +
                    "you should select it from the dropdown list.", null);
            Preferences.setAddLocationTipsShown(activity);
        }
    }

    /**
     * A sentinel selection opens the form empty, as for a new location. After saving, a model
     * without an id is inserted and selected; otherwise the spinner is refreshed to show the
     * edited entry.
     */
    public void onEditLocation(final Spinner spnLocation) {
        userChangingLocation = true;
        ((TripsActivity)activity).locationService.stopListening();
        Location location = (Location) spnLocation.getSelectedItem();
        if(location == null) {
            return;
        }
        LocationForm locationForm = ((TripsActivity)activity).locationForm;
        locationForm.setFormListener(new BaseForm.FormListener<Location>() {
            @Override public void onAfterSave(Location model) {
                if(model.getId() == null) {
                    ArrayAdapter<Location> adapter = (ArrayAdapter<Location>) spnLocation.getAdapter();
                    adapter.insert(model, 0);
                    ViewUtils.setSelection(spnLocation, 0);
                    adapter.notifyDataSetChanged();
                } else {
                    ViewUtils.refresh(spnLocation, null);
                }
            }
        });
        locationForm.show(location == SHOW_ALL_LOCATIONS || location == ADD_NEW_LOCATION ? null : location);

        if(!Preferences.isEditLocationTipsShown(activity)) {
            ViewUtils.alert(activity, "Tips", //
                    "This will change and overwrite the existing location. It is intended to name the location or make minor " +
                    "adjustments to the address and/or latitude/longitude coordinates. If this is not what you would like to do, " +
                    "you should select another location from the dropdown list or add a brand new location.", null);
            Preferences.setEditLocationTipsShown(activity);
        }
    }

    /**
     * The receipt helpers share the form's detail table and the current model, which is null for a
     * trip not saved yet.
     */
    public void loadNewReceipt() {
        ReceiptUtils.showReceipt(activity, getTripTable(), getNextImageFile());
    }

    public File getNextImageFile() {
        return ReceiptUtils.getNextImageFile(activity, getTripTable(), getModel());
    }

    public void deleteReceipt(long id) {
        ReceiptUtils.deleteReceipt(activity, getTripTable(), getModel(), id);
    }

    /**
     * Each getter looks its view up in the activity layout on every call, so the form caches no
     * widgets and relies on TripsActivity having that layout set.
     */
    private ViewFlipper getViewFlipper() {
        return (ViewFlipper) activity.findViewById(R.id.flp_trip);
    }

    private ScrollView getScrollView() {
        return (ScrollView) activity.findViewById(R.id.view_trip_scroll_view);
    }

    private EditText getTripDate() {
        return (EditText) activity.findViewById(R.id.txt_trip_date);
    }

    private TextView getTripTime() {
        return (TextView) activity.findViewById(R.id.txt_trip_time);
    }

    public Spinner getTripVehicle() {
        return (Spinner) activity.findViewById(R.id.spn_trip_vehicle);
    }

    public NumberPicker getTripStartOdometer() {
        return (NumberPicker) activity.findViewById(R.id.num_trip_start_odometer);
    }

    private EditText getTripStartTime() {
        return (EditText) activity.findViewById(R.id.txt_trip_start_time);
    }

    private EditText getTripEndTime() {
        return (EditText) activity.findViewById(R.id.txt_trip_end_time);
    }

    public TextView getTripDuration() {
        return (TextView) activity.findViewById(R.id.txt_trip_duration);
    }

    public TableRow getTripControlsRow() {
        return (TableRow) activity.findViewById(R.id.row_trip_controls);
    }

    public NumberPicker getTripEndOdometer() {
        return (NumberPicker) activity.findViewById(R.id.num_trip_end_odometer);
    }

    public TableRow getTripStartOdometerRow() {
        return (TableRow) activity.findViewById(R.id.row_trip_start_odometer);
    }

    public TableRow getTripEndOdometerRow() {
        return (TableRow) activity.findViewById(R.id.row_trip_end_odometer);
    }

    private CheckBox getTripMileageLock() {
        return (CheckBox) activity.findViewById(R.id.chk_trip_mileage_lock);
    }

    private EditText getTripDistance() {
        return (EditText) activity.findViewById(R.id.txt_trip_distance);
    }

    private TextView getTripDistanceUnit() {
        return (TextView) activity.findViewById(R.id.txt_trip_distance_unit);
    }

    private ImageButton getTripQueryDistance() {
        return (ImageButton) activity.findViewById(R.id.btn_trip_query_distance);
    }

    private TableRow getTripDistanceTimeRow() {
        return (TableRow) activity.findViewById(R.id.row_trip_distance_time);
    }

    private TextView getTripDistanceTime() {
        return (TextView) activity.findViewById(R.id.txt_trip_distance_time);
    }

    public TableRow getTripDistanceRow() {
        return (TableRow) activity.findViewById(R.id.row_trip_distance);
    }

    private TextView getTripCurrency1() {
        return (TextView) activity.findViewById(R.id.txt_trip_currency1);
    }

    private TextView getTripCurrency2() {
        return (TextView) activity.findViewById(R.id.txt_trip_currency2);
    }

    private TextView getTripCurrency3() {
        return (TextView) activity.findViewById(R.id.txt_trip_currency3);
    }

    private TextView getTripCurrency4() {
        return (TextView) activity.findViewById(R.id.txt_trip_currency4);
    }

    public EditText getTripParking() {
        return (EditText) activity.findViewById(R.id.txt_trip_parking);
    }

    public EditText getTripToll() {
        return (EditText) activity.findViewById(R.id.txt_trip_toll);
    }

    public EditText getTripScale() {
        return (EditText) activity.findViewById(R.id.txt_trip_scale);
    }

    public EditText getTripLumpers() {
        return (EditText) activity.findViewById(R.id.txt_trip_lumpers);
    }

    private TableRow getTripPerDiemRow() {
        return (TableRow) activity.findViewById(R.id.row_trip_per_diem);
    }

    private CheckBox getTripPerDiem() {
        return (CheckBox) activity.findViewById(R.id.chk_trip_per_diem);
    }

    private TableRow getTripShowParkingTollsRow() {
        return (TableRow) activity.findViewById(R.id.row_trip_show_parking_tolls);
    }

    private CheckBox getTripShowParkingTolls() {
        return (CheckBox) activity.findViewById(R.id.chk_trip_show_parking_tolls);
    }

    private TextView getTripShowParkingTollsText() {
        return (TextView) activity.findViewById(R.id.txt_trip_show_parking_tolls);
    }

    private TableRow getTripParkingRow() {
        return (TableRow) activity.findViewById(R.id.row_trip_parking);
    }

    private TableRow getTripTollsRow() {
        return (TableRow) activity.findViewById(R.id.row_trip_tolls);
    }

    private TableRow getTripScaleRow() {
        return (TableRow) activity.findViewById(R.id.row_trip_scale);
    }

    private TableRow getTripLumpersRow() {
        return (TableRow) activity.findViewById(R.id.row_trip_lumpers);
    }


    private Spinner getTripFromLocation() {
        return (Spinner) activity.findViewById(R.id.spn_trip_from_location);
    }

    private Spinner getTripToLocation() {
        return (Spinner) activity.findViewById(R.id.spn_trip_to_location);
    }

    private ImageButton getTripAddFromLocation() {
        return (ImageButton) activity.findViewById(R.id.btn_trip_add_from_location);
    }
    private ImageButton getTripAddToLocation() {
        return (ImageButton) activity.findViewById(R.id.btn_trip_add_to_location);
    }

    private ImageButton getTripEditFromLocation() {
        return (ImageButton) activity.findViewById(R.id.btn_trip_edit_from_location);
    }
    private ImageButton getTripEditToLocation() {
        return (ImageButton) activity.findViewById(R.id.btn_trip_edit_to_location);
    }

    /**
     * Both getters return null for the sentinel entries, so "Show All" and "Add New" are never
     * stored as trip locations.
     */
    public Location getFromLocation() {
        Location location = (Location) getTripFromLocation().getSelectedItem();
        return location == ADD_NEW_LOCATION || location == SHOW_ALL_LOCATIONS ? null : location;
    }

    public Location getToLocation() {
        Location location = (Location) getTripToLocation().getSelectedItem();
        return location == ADD_NEW_LOCATION || location == SHOW_ALL_LOCATIONS ? null : location;
    }

    public TableRow getTripToLocationRow() {
        return (TableRow) activity.findViewById(R.id.row_trip_to_location);
    }

    public TableRow getTripRouteRow() {
        return (TableRow) activity.findViewById(R.id.row_trip_view_route);
    }

    private Spinner getTripCategory() {
        return (Spinner) activity.findViewById(R.id.spn_trip_category);
    }

    private EditText getTripTags() {
        return (EditText) activity.findViewById(R.id.txt_trip_tags);
    }

    private EditText getTripNotes() {
        return (EditText) activity.findViewById(R.id.txt_trip_notes);
    }

    public TableRow getTripReceiptRow() {
        return (TableRow) activity.findViewById(R.id.row_trip_receipt);
    }

    private ImageButton getTripDeleteRoutes() {
        return (ImageButton) activity.findViewById(R.id.btn_trip_delete_routes);
    }

    private Button getTripDeleteButton() {
        return (Button) activity.findViewById(R.id.btn_trip_delete);
    }

    private TableLayout getTripTable() {
        return (TableLayout) activity.findViewById(R.id.tbl_trip_details);
    }

    /**
     * Read live from the pickers. It can be negative, which validate rejects.
     */
    public int getMileage() {
        return getTripEndOdometer().getCurrent() - getTripStartOdometer().getCurrent();
    }

    /**
     * Replaces the text between the parentheses; for example, "Trip Starting Location (5 most
     * frequently used)" becomes "Trip Starting Location (all locations in order)". A spinner with
     * no prompt just gets "all locations".
     */
    private static void replaceLocationPrompt(Spinner spnLocation) {
        if(spnLocation.getPrompt() == null) {
            spnLocation.setPrompt("all locations");
        } else {
            String prompt = spnLocation.getPrompt().toString();
            int startIndex = prompt.indexOf('(');
            int endIndex = prompt.indexOf(')');
            spnLocation.setPrompt(prompt.substring(0, startIndex + 1) + "all locations in order" + prompt.substring(endIndex));
        }
    }

    /**
     * One instance per spinner. The flag tells the origin spinner from the destination spinner
     * when the selection also has to pick a category.
     */
    private class LocationSelectedListener implements AdapterView.OnItemSelectedListener {

        private final boolean fromLocation;

        public LocationSelectedListener(boolean fromLocation) {
            this.fromLocation = fromLocation;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Spinner spnLocation = (Spinner) parent;
            // A count of 1 or less means the adapter holds only the Add New entry.
            if(spnLocation.getCount() <= 1) {
                return; // No real location obtained yet.
            }
            Location location = (Location) spnLocation.getItemAtPosition(position);
            // "Show All" swaps in the full alphabetical list, reselects the model's stored
            // location for this side, and reopens the dropdown so the user can pick from the
            // longer list.
            if(location == SHOW_ALL_LOCATIONS) {
                replaceLocationPrompt(spnLocation);
                spnLocation.setAdapter(new LocationAdapter(activity, locationsOrderByAlphabet, 5));
                Location selectedLocation = getModel() == null ? null : (fromLocation ? getModel().fromLocation : getModel().toLocation);
                ViewUtils.setSelection(spnLocation, selectedLocation);
                spnLocation.performClick();
            } else if(location == ADD_NEW_LOCATION) {
                onAddLocation(spnLocation);
            } else if(!fromLocation && (getModel() == null || getModel().category == null)) {
                Category selectedCategory = Trip.findExclusiveCategoryOfToLocation(activity, location);
                if(selectedCategory == null) {
                    Trip lastTrip = Trip.lastTrip(activity);
                    selectedCategory = lastTrip == null ? null : lastTrip.category;
                }
                selectedCategory = selectedCategory == null ? Category.first(activity, Category.class) : selectedCategory;
                ViewUtils.setSelection(getTripCategory(), selectedCategory);
            } else {
                Category selectedCategory = Category.findByName(activity, location.categoryName);
                if(selectedCategory != null) {
                    ViewUtils.setSelection(getTripCategory(), selectedCategory);
                }
            }
        }

        @Override public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Builds the spinner list from a copy, so adding the sentinels never changes the caller's
     * list.
     */
    private class LocationAdapter extends SimpleArrayAdapter<Location> {

        public static final int MAX_LOCATION_COUNT = 5;

        /**
         * With a count of 12, only the first 5 locations are copied; with a count of 5 or less,
         * the whole list is copied.
         */
        public LocationAdapter(Context context, List<Location> objects, int countOfAllLocations) {
            this(context, countOfAllLocations, new ArrayList<Location>(countOfAllLocations > MAX_LOCATION_COUNT ?
                    objects.subList(0, MAX_LOCATION_COUNT) : objects));
        }

        private LocationAdapter(Context context, int countOfAllLocations, List<Location> displayedLocations) {
            super(context, displayedLocations);
            // Show All is added only when fewer items are shown than the given count. For example,
            // 5 shown of 12 is labelled "Show All 12 Locations (ordered)...". The sentinel is
            // shared, so its label comes from the most recently built adapter. Add New always goes
            // last.
            if(displayedLocations.size() < countOfAllLocations) {
                SHOW_ALL_LOCATIONS.name = "Show All " + countOfAllLocations + " Locations (ordered)...";
                displayedLocations.add(SHOW_ALL_LOCATIONS);
            }
            displayedLocations.add(ADD_NEW_LOCATION);
        }
    }
}
