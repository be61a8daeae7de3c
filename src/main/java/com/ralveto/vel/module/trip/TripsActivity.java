/*
 * Shows the user's trips for one month as an expandable list grouped by day, and hosts the trip
 * edit form along with its GPS tracking, receipt, tag and location controls. An incoming intent
 * from a widget, auto start or notification is moved into the `intent` field in onResume and
 * marked processed. Depending on its extras, onResume may pause, resume, start or stop tracking,
 * or queue a delayed GPS start or save on the TripForm. Tracking commands go through
 * sendTrackingCommand to both tracking services. After a stop, a background poll waits for
 * GPSTracking to report STOPPED and then runs updateTracking on the main thread, which copies
 * mileage, times, duration and tolls into the form. Saves go through saveTrip, which stops
 * location listening, persists the form, refreshes the list and the start/end button, and finishes
 * the activity when it has no parent.
 */
package com.ralveto.vel.module.trip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ralveto.Constants;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.activeandroid.ActiveRecordBase;
import com.ralveto.appshared.activeandroid.ActiveRecordUtils;
import com.ralveto.appshared.form.BaseForm;
import com.ralveto.appshared.form.DateForm;
import com.ralveto.appshared.form.MakeCopy;
import com.ralveto.appshared.form.MakeCopyForm;
import com.ralveto.appshared.form.NumberForm;
import com.ralveto.appshared.form.NumberFormContainer;
import com.ralveto.appshared.form.TimeForm;
import com.ralveto.appshared.util.AndroidUtils;
import com.ralveto.appshared.util.FileUtils;
import com.ralveto.appshared.util.LogUtils;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.type.UnitSystem;
import com.ralveto.util.ArrayUtils;
import com.ralveto.util.NumberUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.VelApplication;
import com.ralveto.vel.appwidget.WidgetProvider;
import com.ralveto.vel.billing.BillingActivityUtils;
import com.ralveto.vel.billing.ExpandableListBillingActivity;
import com.ralveto.vel.domain.BillingProduct;
import com.ralveto.vel.domain.Category;
import com.ralveto.vel.domain.ExpenseReceipt;
import com.ralveto.vel.domain.GPSTracking;
import com.ralveto.vel.domain.GPSTrackingStatus;
import com.ralveto.vel.domain.Location;
import com.ralveto.vel.domain.Route;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;
import com.ralveto.vel.module.account.AccountActivity;
import com.ralveto.vel.module.autostart.AutoStartService;
import com.ralveto.vel.module.autostart.MagicTripService;
import com.ralveto.vel.module.gpstracking.GPSTrackingService;
import com.ralveto.vel.module.location.ContactActivity;
import com.ralveto.vel.module.location.LocationForm;
import com.ralveto.vel.module.location.LocationService;
import com.ralveto.vel.module.receipt.ReceiptUtils;
import com.ralveto.vel.module.setting.SettingsActivity;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Implementing NumberFormContainer lets number dialogs register themselves through setNumberForm,
 * so onCreateDialog can later build the registered dialog by its id.
 */
public class TripsActivity extends ExpandableListBillingActivity implements NumberFormContainer {

    /**
     * Boolean extra. When true, onResume runs the widget and auto start handling, and
     * onTripSaveButtonClick finishes the activity right after saving instead of showing any
     * dialog.
     */
    public static final String EXTRA_FROM_APP_WIDGET = "EXTRA_FROM_APP_WIDGET";
    /**
     * Long extra holding a trip id, or -1 when absent. onResume opens the category chooser for
     * that trip, and changeActivity reads the same extra to decide whether to finish once a
     * category is chosen.
     */
    public static final String EXTRA_CHANGE_ACTIVITY = "EXTRA_CHANGE_ACTIVITY";
    /**
     * Boolean extra read by the billing decline callback in onResume and by isFromAutoStart; it
     * decides whether the activity simply finishes or offers the upgrade and disable-auto-start
     * prompt.
     */
    public static final String EXTRA_FROM_AUTO_START = "EXTRA_FROM_AUTO_START";
    /**
     * Boolean extra: make the widget action toggle GPS tracking, that is, start when stopped
     * (after a GPS fix), resume when paused, stop when tracking.
     */
    public static final String EXTRA_AUTO_START_GPS = "EXTRA_AUTO_START_GPS";
    /**
     * Boolean extra: set tripForm.delayedSaveTrip, but only when the last trip is already
     * finished.
     */
    public static final String EXTRA_AUTO_SAVE_TRIP = "EXTRA_AUTO_SAVE_TRIP";
    /**
     * Boolean extra that makes the widget action flip between pause and resume and then save the
     * form. It takes precedence over EXTRA_AUTO_START_GPS.
     */
    public static final String EXTRA_PAUSE_RESUME = "EXTRA_PAUSE_RESUME";
    /**
     * Put on the incoming intent after its first handling. If the same intent object reaches
     * onResume again, the activity restarts with a plain intent instead of repeating the action.
     */
    public static final String EXTRA_PROCESSED = "EXTRA_PROCESSED";
    /**
     * Long trip id carried by the notifications this class posts. A value above 0 makes onCreate
     * open that trip and clear both trip notifications.
     */
    public static final String EXTRA_MANUALLY_STARTED_TRIP_ID = "EXTRA_MANUALLY_STARTED_TRIP_ID";
    /**
     * Set together with EXTRA_MANUALLY_STARTED_TRIP_ID by the notifications' delete action, so
     * onCreate goes straight to the delete confirmation for that trip.
     */
    public static final String EXTRA_DELETE_TRIP = "EXTRA_DELETE_TRIP";

    /**
     * Key under which the framework keeps the window's view hierarchy in the saved state bundle;
     * onRestoreInstanceState clears it to stop stale widget values from being restored.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static final String WINDOW_HIERARCHY_TAG = "android:viewHierarchyState";
    /**
     * Group ids that let onContextItemSelected tell trip row items from receipt image items.
     * Receipt items all share one item id, so their group id is the only way to recognise them.
     */
    private static final int MENU_GROUP_TRIP_ITEM = 1;
    private static final int MENU_GROUP_RECEIPT = 2;

    /**
     * Location edit dialog. onResume writes a picked contact's name and address into it while it
     * is shown, and onActivityResult hands contact picker results to it.
     */
    public final LocationForm locationForm = new LocationForm(this, null);
    /**
     * Sleeps ten seconds on the thread that runs it, then saves the form, finishes the activity
     * and posts an edit/delete notification; an interrupt during the wait cancels the save.
     */
    public final Runnable autoSaveJob = new AutoSaveJob();
    /**
     * Fills the form's location spinners from location updates. The lifecycle methods resume,
     * pause and stop its listening, and saving or tracking stops it.
     */
    public LocationService locationService;
    private TripListAdapter tripListAdapter;
    private TripForm tripForm;
    private DateForm dateForm;
    private TripTimeForm startTimeForm;
    private TripTimeForm endTimeForm;
    private NumberForm numberForm;
    /**
     * Shared by the copy-trip and copy-day menu items; each item installs its own listener right
     * before showing it, so the listener always matches the last item chosen.
     */
    private final MakeCopyForm makeCopyForm = new MakeCopyForm(this, null);
    /**
     * Progress dialog shown while an auto-start waits for a GPS fix; it stays null whenever no
     * dialog is pending, which is how onResume avoids stacking a second one.
     */
    private ProgressDialog waitForLocationDialog;
    /**
     * Set by onChildClick so that the long-click listener, if it fires for the same touch, clears
     * it and declines instead of opening the category chooser.
     */
    private boolean singleClick;
    /**
     * The intent taken over in onResume (getIntent is then set to null). Later handlers read its
     * extras, so it stays null until the first onResume with an intent.
     */
    private Intent intent;

    @SuppressLint("HandlerLeak")
    public final Runnable updateTracking = new Runnable() {
        public void run() {
            findViewById(R.id.row_trip_end_odometer).setVisibility(View.VISIBLE);
            findViewById(R.id.row_trip_distance).setVisibility(View.VISIBLE);
            findViewById(R.id.row_trip_to_location).setVisibility(View.VISIBLE);

            // A new GPSTracking reads the tracking state as it is now, so the values below are
            // taken after the stop has completed.
            GPSTracking gpsTracking = new GPSTracking(TripsActivity.this);
            // The form may hold no model for a brand-new trip; the mileage and polyline are then
            // only reflected in the form fields below.
            Trip trip = tripForm.getModel();
            if (trip != null) {
                trip.setMileage(gpsTracking.getMetersDriven());
                trip.pointsToPolyline(gpsTracking.getPoints());
            }

            // Meters are converted by the current unit system and rounded to whole units. For
            // example, a start odometer of 1200 and a rounded mileage of 15 set the end odometer
            // to 1215.
            int mileage = Math.round(Preferences.getUnitSystem().getMileage(gpsTracking.getMetersDriven()));
            LogUtils.log(TripsActivity.this, "updateTracking mileage=" + mileage);
            tripForm.getTripEndOdometer().setCurrent(tripForm.getTripStartOdometer().getCurrent() + mileage);

            // Long.MAX_VALUE means no start time yet; the earlier of the form's start time and the
            // tracked start wins. For example, form 08:10 and tracked 08:05 gives 08:05, and if
            // neither exists the field shows "Not Set".
            long startTime = Long.MAX_VALUE;
            Date tripStartTime = ViewUtils.getDate(getTripDate().getText(), getTripStartTime().getText());
            if (tripStartTime != null) {
                startTime = tripStartTime.getTime();
            }

            if (gpsTracking.getStartTime() != null) {
                startTime = Math.min(startTime, gpsTracking.getStartTime().getTime());
            }
            getTripStartTime().setText(startTime == Long.MAX_VALUE ? "Not Set" : Constants.SHORT_TIME_FORMAT.format(new Date(startTime)));

            // 0 means no end time. A non-zero tracked end time replaces whatever the form holds,
            // unlike the start time, which keeps the earlier value.
            long endTime = 0L;
            Date tripEndTime = ViewUtils.getDate(getTripDate().getText(), getTripEndTime().getText());
            if (tripEndTime != null) {
                endTime = tripEndTime.getTime();
            }

            if (gpsTracking.getEndTime() != null && gpsTracking.getEndTime().getTime() != 0L) {
                endTime = gpsTracking.getEndTime().getTime();
            }
            getTripEndTime().setText(endTime == 0L ? "Not Set" : Constants.SHORT_TIME_FORMAT.format(new Date(endTime)));

            // Adds tracked time to any duration already typed, rounded to whole minutes. For
            // example, 10 minutes typed plus 90,000 ms tracked gives 1.5, which rounds to 2, for a
            // total of 12; non-numeric text counts as 0.
            long duration = NumberUtils.toLong(getTripDuration().getText(), 0L);
            duration += Math.round(gpsTracking.getDurationMillis() / 60000.0d);
            getTripDuration().setText(String.valueOf(duration));

            // Only a positive tracked toll overwrites the toll field, written with two decimals.
            // The expense rows are then re-shown for the selected vehicle so the toll becomes
            // visible.
            if(gpsTracking.getToll() > 0) {
                LogUtils.log(TripsActivity.this, "getToll=" + gpsTracking.getToll());
                getTripToll().setText(NumberUtils.toString(gpsTracking.getToll(), 2));
                tripForm.showHideParkingTollsScaleLumpers((Vehicle) tripForm.getTripVehicle().getSelectedItem());
            }

            // Clearing userChangingLocation and restarting listening lets the location service
            // fill the destination from the current position after the trip has ended.
            tripForm.refreshDistance();
            tripForm.userChangingLocation = false;
            locationService.startListening();
        }
    };

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences are reloaded here only on devices below Android O.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Preferences.refresh(this, true);
        }

        setContentView(R.layout.trip_main);

        ExpandableListView expandableListView = getExpandableListView();
        // The context menu for trip rows is built in onCreateContextMenu, which recognises the
        // list as a ListView.
        registerForContextMenu(expandableListView);

        // A long press on a trip changes its activity, unless it follows a single click.
        expandableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the long press unconsumed, so a touch that already
                // produced a child click does not also open the category chooser.
                if(singleClick) {
                    singleClick = false;
                    return false;
                }
                Object item = parent.getItemAtPosition(position);
                if(item instanceof Trip) {
                    changeActivity((Trip) item, false);
                }
                return true;
            }
        });

        tripListAdapter = new TripListAdapter(this);

        // After each form save, the list is reloaded and scrolled to the saved trip, and the
        // start/end button is updated for the new last trip.
        tripForm = new TripForm(this, new BaseForm.FormListener<Trip>() {
            @Override
            public void onAfterSave(Trip model) {
                refreshTripList(model);
                refreshStartEndTripButton();
            }
        });
        // Date and time dialogs bound to the form's text fields. The two time forms take their
        // dialog ids from the Constants.Dialog ordinals, which onCreateDialog matches.
        dateForm = new DateForm(this, getTripDate());
        startTimeForm = new TripTimeForm(this, getTripStartTime(), Constants.Dialog.START_TIME);
        endTimeForm = new TripTimeForm(this, getTripEndTime(), Constants.Dialog.END_TIME);
        // Built after tripForm because it takes the form's location spinners.
        locationService = new LocationService(this, tripForm, tripForm.getLocations());

        Intent intent = getIntent();
        // 0 means the activity was not opened from a trip notification. Otherwise the trip is
        // shown before the delete handler runs, because onTripDeleteButtonClick reads the trip
        // from the form's model.
        long id = intent.getLongExtra(EXTRA_MANUALLY_STARTED_TRIP_ID, 0L);
        if (id > 0L) {
            showTripNoSlide(Trip.load(this, Trip.class, id));
            NotificationManagerCompat compat = NotificationManagerCompat.from(this);
            compat.cancel(VelApplication.NOTIFICATION_ID_MANUALLY_STARTED_TRIP);
            compat.cancel(VelApplication.NOTIFICATION_ID_AUTO_SAVE);
            if(intent.getBooleanExtra(EXTRA_DELETE_TRIP, false)) {
                onTripDeleteButtonClick(null);
            }
        }
    }

    protected void onResume() {
        super.onResume();
        locationService.resumeListening();

        // A visible location form means the user is back from the contact picker. Any contact name
        // or address left in Preferences is copied into the edited location and then cleared, so
        // it applies only once.
        if (locationForm.isShown()) {
            String contactName = Preferences.getContactName(this);
            String contactAddress = Preferences.getContactAddress(this);

            if (contactName != null || contactAddress != null) {
                Location location = locationForm.save();
                if (contactName != null) location.name = contactName;
                if (contactAddress != null) location.address = contactAddress;
                locationForm.populateView();
                Preferences.setContactName(this, null);
                Preferences.setContactAddress(this, null);
            }
        } else {
            // Otherwise the list, the start/end button, the tracking buttons and the receipt strip
            // are brought in line with stored data, which may have changed while the activity was
            // in the background.
            refreshTripList(null);
            refreshStartEndTripButton();
            refreshTrackingViews(new GPSTracking(this).getStatus());
            tripForm.loadNewReceipt();
        }

        // After the first handling getIntent returns null, so later resumes stop here and do not
        // repeat widget or notification actions.
        if(getIntent() == null) {
            return;
        }
        // The intent moves into the field so that later handlers, such as save and change
        // activity, can still read its extras.
        intent = getIntent();
        setIntent(null);

        // An intent that was already processed is not handled again; the activity is restarted instead.
        if(intent.getBooleanExtra(EXTRA_PROCESSED, false)) {
            // Listening stops before the restart so that the finishing instance leaves no listener
            // running.
            locationService.stopListening();

            finish();
            startActivity(new Intent(this, TripsActivity.class));
            return;
        } else {
            // Marks the same intent object, so a redelivery of it takes the restart branch above.
            intent.putExtra(EXTRA_PROCESSED, true);
        }

        if(intent.getBooleanExtra(EXTRA_FROM_APP_WIDGET, false)) {
            final boolean isFromAutoStart = intent.getBooleanExtra(EXTRA_FROM_AUTO_START, false);
            final boolean autoStartGps = intent.getBooleanExtra(EXTRA_AUTO_START_GPS, false);
            final boolean autoSaveTrip = intent.getBooleanExtra(EXTRA_AUTO_SAVE_TRIP, false);
            boolean pauseResume = intent.getBooleanExtra(EXTRA_PAUSE_RESUME, false);

            Trip lastTrip = Trip.lastTrip(this);
            // True only when a last trip exists and is still open. It selects which trip the form
            // shows and blocks the delayed auto save.
            final boolean lastTripNotFinished = lastTrip != null && !lastTrip.isFinished();

            // Keep the trip form as it is if it is already shown.
            LogUtils.log(this, "tripForm.isShown()=" + tripForm.isShown());
            if (!tripForm.isShown()) {
                // An open last trip is resumed; otherwise a new trip is started without the slide
                // animation.
                showTripNoSlide(!lastTripNotFinished ? null : lastTrip);
            }

            // The gated actions below run only when the billing check returns true. Of the two
            // runnables passed in, the first cancels the trip and asks the user to repeat the
            // action. The second finishes the activity or, for an auto start with the feature
            // still enabled, offers to upgrade or open settings.
            if (!BillingActivityUtils.checkTrialAndPurchase(this, this, BillingProduct.executive_package, "home screen widget, auto start, and expense reminders", new Runnable() {
                public void run() {
                    cancelTrip();
                    ViewUtils.toast(TripsActivity.this, "Please do it again", Toast.LENGTH_SHORT);
                }
            }, new Runnable() {
                @SuppressWarnings("ConstantConditions")
                public void run() {
                    if (!isFromAutoStart) {
                        finish();
                    } else {
                        if (!Preferences.isAutoStartEnabled(TripsActivity.this)) {
                            return;
                        }
                        if (isFinishing()) return;
                        final Activity context = TripsActivity.this;
                        new AlertDialog.Builder(TripsActivity.this)
                                .setTitle("Don't show this again")
                                .setMessage("To disable this popup message, you can choose to either upgrade the app or disable the Auto Start feature.")
                                .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        TripsActivity.this.startActivity(new Intent(context, AccountActivity.class));
                                    }
                                }).setNegativeButton("Disable Auto Start", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        TripsActivity.this.startActivity(new Intent(TripsActivity.this, SettingsActivity.class));
                                    }
                                }).show();
                    }
                }
            })) {
                GPSTracking gpsTracking = new GPSTracking(TripsActivity.this);
                // Pause/resume toggles by current status and then always saves; when STOPPED it
                // just saves the form.
                if (pauseResume) {
                    switch (gpsTracking.getStatus()) {
                        case STOPPED:
                            break;
                        case PAUSED:
                            onTripGPSTrackingButtonClick(getGPSTrackingResume());
                            break;
                        case TRACKING:
                            onTripGPSTrackingButtonClick(getGPSTrackingPause());
                            break;
                    }
                    onTripSaveButtonClick(getSaveTripButton());
                } else if(autoStartGps) {
                    switch (gpsTracking.getStatus()) {
                        case STOPPED:
                            if (waitForLocationDialog == null) {
                                waitForLocationDialog = ViewUtils.showProgressDialog(TripsActivity.this,
                                        "Searching GPS fix to start tracking...",
                                        "Please wait. Once GPS fix is found, the app will close the window and start tracking.",
                                        null, true);
                            }
                            tripForm.delayedStartGPS = true;
                            break;
                        case PAUSED:
                            onTripGPSTrackingButtonClick(getGPSTrackingResume());
                            onTripSaveButtonClick(getSaveTripButton());
                            break;
                        case TRACKING:
                            onTripGPSTrackingButtonClick(getGPSTrackingStop());
                            break;
                    }
                }
                // A delayed save is queued only when no trip is open, so an unfinished last trip
                // is not auto-saved from here.
                if (autoSaveTrip && !lastTripNotFinished) {
                    tripForm.delayedSaveTrip = true;
                }
            }
        }

        // -1 means absent. The trip is loaded by id, and changeActivity returns at once if nothing
        // was loaded.
        long changeActivityTripId = intent.getLongExtra(EXTRA_CHANGE_ACTIVITY, -1L);
        if(changeActivityTripId != -1L) {
            changeActivity(Trip.load(this, Trip.class, changeActivityTripId), false);
        }
    }

    /**
     * Offers every category in stored order and saves the chosen one on the trip. When opened from
     * the widget intent the activity then finishes; otherwise the list refreshes and may show a
     * one-time tip. It reads the `intent` field, which onResume sets.
     */
    private void changeActivity(final Trip trip, boolean showTip) {
        if(trip == null) {
            return;
        }
        long changeActivityTripId = intent.getLongExtra(EXTRA_CHANGE_ACTIVITY, -1L);
        final boolean fromWidget = changeActivityTripId != -1;
        final List<Category> categories = Category.getAllWithOrder(this);
        final String[] names = new String[categories.size()];
        for (int i = 0; i < categories.size(); i++) {
            names[i] = categories.get(i).name;
        }
        // Dialogs use the root activity, because this activity may be hosted inside a parent
        // activity, as the getParent checks elsewhere allow.
        final Activity activity = ViewUtils.getRootActivity(TripsActivity.this);
        if(activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setTitle("Change " + (fromWidget ? "Last Trip " : "") + trip.category + " Activity to")
                .setNegativeButton(android.R.string.cancel, null)
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        trip.category = categories.get(which);
                        trip.save();
                        if(fromWidget) {
                            finish();
                        } else {
                            refreshTripList(trip);
                            refreshStartEndTripButton();
                            int groupPos = tripListAdapter.findGroupPos(trip);
                            // Group 0 is already expanded by refreshTripList, so only a later
                            // group needs expanding.
                            if(groupPos > 0) {
                                getExpandableListView().expandGroup(groupPos);
                            }
                            // The tip appears only when showTip is set and checkAndMark returns
                            // false for its key, the same pattern used for the start-trip tip.
                            if(showTip && !activity.isFinishing() && !Preferences.checkAndMark(activity, "CHANGE_ACTIVITY_TIP")) {
                                new AlertDialog.Builder(activity)
                                        .setTitle("Tip")
                                        .setMessage("To quickly change trip activity, you can long press (press & hold) the trip.\n\nOr even better, add TripLog 2x2 size widget on home screen.")
                                        .setPositiveButton("Show me how", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                ViewUtils.openUrl(activity, "https://help.example/knowledgebase/widgets-android/");
                                            }
                                        })
                                        .setNegativeButton("Got it", null)
                                        .show();
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * Public so that code outside this activity can close the GPS-fix wait dialog. The field is
     * cleared only after a successful dismiss, and any dismiss error is ignored.
     */
    public void closeWaitForLocationDialog() {
        if ((!isFinishing()) && waitForLocationDialog != null && waitForLocationDialog.isShowing()) {
            try {
                waitForLocationDialog.dismiss();
                waitForLocationDialog = null;
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * Skips restoring the view hierarchy once the intent has been processed; onResume refreshes the form.
     *
     * @param savedInstanceState the saved state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (intent != null && intent.getBooleanExtra(EXTRA_PROCESSED, false)) {
            // With the hierarchy bundle set to null, the superclass restores no widget state, so
            // the fields onResume has just refreshed are not overwritten.
            savedInstanceState.putBundle(WINDOW_HIERARCHY_TAG, null);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Does not call the superclass, so neither the view hierarchy nor managed dialogs are written
     * into outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    protected void onPause() {
        // While a delayed GPS start is pending, listening continues in the background so the
        // awaited fix can still arrive.
        if (!tripForm.delayedStartGPS) {
            locationService.pauseListening();
        }
        if (locationForm != null) {
            locationForm.stopFindCurrentLocation();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        locationService.stopListening();
        super.onDestroy();
    }

    public void onBackPressed() {
        // With the list showing, Back behaves normally. With the form showing, Back saves while
        // tracking, drops an unchanged new or finished trip silently, and otherwise asks whether
        // to save or discard.
        if (!tripForm.isShown()) {
            super.onBackPressed();
            return;
        }

        // The form's current values are copied into a fresh Trip so they can be compared with the
        // loaded model without changing it.
        Trip newOrCurrent = new Trip();
        Trip originalTrip = tripForm.getModel();
        tripForm.populateTrip(newOrCurrent);
        GPSTracking gpsTracking = new GPSTracking(this);

        if (gpsTracking.getStatus() == GPSTrackingStatus.TRACKING) {
            onTripSaveButtonClick(getSaveTripButton());
        } else if (newOrCurrent.isDuplicateOf(originalTrip) && (originalTrip == null || originalTrip.isFinished())) {
            cancelTrip();
        } else {
            ViewUtils.confirmExit(
                    this,
                    tripForm,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onTripSaveButtonClick(getSaveTripButton());
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            cancelTrip();
                        }
                    }
            );
        }
    }

    public void onMenuButtonClick(View v) {
        // Routed through the root activity, so the options menu opens even when this activity is
        // embedded in a parent.
        Activity activity = ViewUtils.getRootActivity(this);
        activity.openOptionsMenu();
    }

    /**
     * Reloads the adapter's current month, always expands the first day, and also expands the day
     * of the given trip (or of the form's trip when null). It then updates the month label and the
     * enabled state and icon of each arrow.
     */
    private void refreshTripList(Trip currentTrip) {
        tripListAdapter.refresh();
        ViewUtils.updateAdapter(this, tripListAdapter);

        if (tripListAdapter.getGroupCount() > 0) {
            getExpandableListView().expandGroup(0);

            Trip trip = currentTrip == null ? tripForm.getModel() : currentTrip;
            int groupPos = tripListAdapter.findGroupPos(trip);
            if(groupPos > 0) {
                getExpandableListView().expandGroup(groupPos);
            }
        }

        getTripsMonthLabel().setText(tripListAdapter.getMonthLabel());
        getTripsNextMonth().setEnabled(tripListAdapter.hasNextMonth());
        getTripsNextMonth().setImageResource(getTripsNextMonth().isEnabled() ? R.drawable.ic_right_arrow : R.drawable.ic_right_arrow_d);
        getTripsPrevMonth().setEnabled(tripListAdapter.hasPrevMonth());
        getTripsPrevMonth().setImageResource(getTripsPrevMonth().isEnabled() ? R.drawable.ic_left_arrow : R.drawable.ic_left_arrow_d);
    }

    private void refreshStartEndTripButton() {
        Trip lastTrip = Trip.lastTrip(this);
        // The button shows Start when there is no trip or the last trip is finished, and End while
        // a trip is open.
        boolean showStart = lastTrip == null || lastTrip.isFinished();
        getTripStatsEnds().setText("  " + (showStart ? "Start Trip" : "End Trip"));
        getTripStatsEnds().setCompoundDrawablesWithIntrinsicBounds(showStart ? R.drawable.ic_green_light : R.drawable.ic_red_light, 0, 0, 0);

        // When Start is shown and an auto start service is required, the service is told that no
        // trip is running (EVENT_TRIP_STARTED is false).
        if (showStart && Preferences.isAutoStartServiceRequired(this)) {
            VelApplication.startService(this, new Intent(this,
                    AutoStartService.class).putExtra("EVENT_TRIP_STARTED",
                    Boolean.FALSE));
        }
    }

    public void onNextMonthButtonClick(View v) {
        // The adapter moves months first; refreshTripList then reloads and redraws the arrows for
        // the new month.
        tripListAdapter.nextMonth();
        refreshTripList(null);
    }

    public void onPrevMonthButtonClick(View v) {
        tripListAdapter.prevMonth();
        refreshTripList(null);
    }

    public void onTripStartsEndsButtonClick(View v) {
        // The first press only shows a tip about the configured auto start option and returns; the
        // button acts from the second press on.
        if(!Preferences.checkAndMark(this, "START_TRIP_TIP_SHOWN")) {
            int threshold = Preferences.getAutoStartSpeedThreshold(this);
            UnitSystem unitSystem = Preferences.getUnitSystem();
            String thresholdStr = threshold + unitSystem.getSpeed();
            // For any speed unit other than mph, the stored threshold is multiplied by 1.6 and
            // truncated; for example, 12 gives 19.
            if(!"mph".equals(unitSystem.getSpeed())) {
                thresholdStr = (int)(threshold * 1.6) + unitSystem.getSpeed();
            }
            String autoStartText = null;
            // Options without a case here leave autoStartText null, which selects the generic tip.
            switch (Preferences.getAutoStartOption(this)) {
                case Power:
                    autoStartText = "Plug and Go option.  The app will automatically start tracking when you plug in to power, e.g. car 12V charger, and drive over " + thresholdStr;
                    break;
                case Bluetooth:
                    autoStartText = "Bluetooth auto start option.  The app will automatically start tracking when it's connected to the Bluetooth device, e.g. car Bluetooth audio, and drive over " + thresholdStr + ". You can go to Settings and select which device to trigger auto start";
                    break;
                case Magic:
                    autoStartText = "MagicTrip option.  The app will automatically start tracking when you drive for a minute or two";
                    break;
                case Time:
                    autoStartText = "auto start on timeframe option.  The app will automatically start tracking at " + Preferences.getAutoStartStartTime(this) + " and auto stop at " + Preferences.getAutoStartEndTime(this);
                    break;
            }
            String tipMsg = autoStartText == null ? "In case you didn't know, you can set up TripLog to automatically start trips on Power, Bluetooth, time frame, or MagicTrip." : ("Currently, you have set up the " + autoStartText +". \n\nYou don't have to manually start trips from here.");
            new AlertDialog.Builder(this)
                    .setTitle("One time tip")
                    .setMessage(tipMsg)
                    .setPositiveButton("Setup Auto Start", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(TripsActivity.this, SettingsActivity.class));
                        }
                    })
                    .setNegativeButton(android.R.string.ok, null)
                    .show();
            return;
        }
        Trip lastTrip = Trip.lastTrip(this);
        GPSTracking gpsTracking = new GPSTracking(this);
        GPSTrackingStatus status = gpsTracking.getStatus();
        LogUtils.log(this, "TripsActivity.onTripStartsEndsButtonClick trackingStatus=" + status + ", lastTrip=" + lastTrip);
        // No open trip means a new trip form. Otherwise the open trip is shown and, if tracking is
        // active, its mileage and route are saved first and tracking is stopped afterwards, so
        // updateTracking then fills the end fields.
        if (lastTrip == null || lastTrip.isFinished()) {
            showTrip(null);
        } else {
            if (status != GPSTrackingStatus.STOPPED) {
                // A fresh GPSTracking reads the latest distance and points just before they are
                // stored on the trip.
                gpsTracking = new GPSTracking(this);
                lastTrip.setMileage(gpsTracking.getMetersDriven());
                lastTrip.pointsToPolyline(gpsTracking.getPoints());
                lastTrip.save();
            }
            showTrip(lastTrip);
            if (status != GPSTrackingStatus.STOPPED) {
                onTripGPSTrackingButtonClick(getGPSTrackingStop());
            }
        }
    }

    /**
     * Marks the click as a single click, so the following long click listener ignores it, and opens the context menu.
     *
     * @param parent   the ExpandableListView for the list of trips.
     * @param v        The view that was clicked within the ExpandableListView
     * @param groupPos Group position that was clicked
     * @param childPos Child position that was clicked
     * @param id       row id of the list item that was clicked
     * @return the result of the super implementation.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPos, int childPos, long id) {
        // Set before the context menu opens so the long-click listener ignores the same touch.
        singleClick = true;
        openContextMenu(v);
        return super.onChildClick(parent, v, groupPos, childPos, id);
    }

    private void showTrip(Trip trip) {
        tripForm.show(trip);

        // Listen for location only for a new or unfinished trip.
        if (trip == null || !trip.isFinished()) {
            tripForm.userChangingLocation = false;
            locationService.setLocation(tripForm.getLocations());
            locationService.startListening();
        }
    }

    /**
     * Behaves like showTrip but passes false to tripForm.show; used when the form is opened from
     * an intent rather than by a tap.
     */
    private void showTripNoSlide(Trip trip) {
        tripForm.show(trip, false);

        // Listen for location only for a new or unfinished trip.
        if (trip == null || !trip.isFinished()) {
            tripForm.userChangingLocation = false;
            locationService.setLocation(tripForm.getLocations());
            locationService.startListening();
        }
    }

    public void onTripDateButtonClick(View v) {
        // A locked user cannot change the trip date or times; the same check guards the two time
        // buttons below.
        if(!Preferences.isUserLocked()) {
            dateForm.show();
        }
    }

    public void onTripStartTimeButtonClick(View v) {
        if(!Preferences.isUserLocked()) {
            startTimeForm.show();
        }
    }

    public void onTripEndTimeButtonClick(View v) {
        if(!Preferences.isUserLocked()) {
            endTimeForm.show();
        }
    }

    public void onQueryDistanceButtonClick(View v) {
        // Fills the form from the driving-distance query: the end odometer becomes the start
        // odometer plus the distance, and the duration is set. The start time falls back to the
        // trip time and then to now, and the end time is start plus duration; for example, 09:00
        // and 25 minutes gives 09:25.
        LocationService.queryDrivingDistance(this, tripForm.getFromLocation(), tripForm.getToLocation(), new LocationService.OnQueryDistanceListener() {
            public void onComplete(int distance, int durationMins) {
                tripForm.getTripEndOdometer().setCurrent(tripForm.getTripStartOdometer().getCurrent() + distance);
                tripForm.getTripDuration().setText(String.valueOf(durationMins));
                Date startTime = ViewUtils.getDate(getTripDate().getText(), getTripStartTime().getText());
                if(startTime == null) {
                    startTime = ViewUtils.getDate(getTripDate().getText(), getTripTime().getText());
                }
                if(startTime == null) {
                    startTime = new Date();
                }
                getTripStartTime().setText(Constants.SHORT_TIME_FORMAT.format(startTime));
                Date endTime = new Date(startTime.getTime() + durationMins * 60000L);
                getTripEndTime().setText(Constants.SHORT_TIME_FORMAT.format(endTime));
                tripForm.refreshDistance();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are handed to LocationForm, which applies a picked contact to the location being
        // edited.
        LocationForm.onContactPicked(this, locationForm, requestCode, resultCode, data);
    }

    public void onLocationExportButtonClick(View v) {
        // save() returns the location built from the dialog's fields, which is then exported to
        // the device contacts.
        locationForm.save().exportToContacts(this);
    }

    public void onLocationImportButtonClick(View v) {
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

    public void onAddFromLocationButtonClick(View v) {
        // The add and edit handlers pass the spinner they belong to, so TripForm knows which end
        // of the trip to update.
        tripForm.onAddLocation(getTripFromLocation());
    }

    public void onAddToLocationButtonClick(View v) {
        tripForm.onAddLocation(getTripToLocation());
    }

    public void onEditFromLocationButtonClick(View v) {
        tripForm.onEditLocation(getTripFromLocation());
    }

    public void onEditToLocationButtonClick(View v) {
        tripForm.onEditLocation(getTripToLocation());
    }

    /**
     * NumberFormContainer accessors; onCreateDialog checks the stored form for null because it is
     * only set when a number dialog is in use.
     */
    public NumberForm getNumberForm() {
        return numberForm;
    }

    public void setNumberForm(NumberForm value) {
        numberForm = value;
    }

    public void onAddTagButtonClick(View v) {
        // Lists tags for the form's destination. Picking one appends it after stripping commas and
        // spaces from both ends of the current text; for example, "client, " plus "bank" becomes
        // "client, bank". Sort reopens the list with all tags in alphabetical order.
        final Activity activity = ViewUtils.getRootActivity(this);
        if(activity.isFinishing()) return;
        // The dialog is anchored on the root activity and skipped while it is finishing; tags are
        // converted to an array so the item index maps straight to a tag.
        final String[] tags = Trip.listTags(this, tripForm.getToLocation()).toArray(ArrayUtils.EMPTY_STRING_ARRAY);
        // @formatter:off
        new AlertDialog.Builder(activity)
            .setTitle("Select previously entered tags or just type into the text box")
            .setNegativeButton(android.R.string.cancel, null)
            .setItems(tags, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String tagsText = StringUtils.strip(getTripTags().getText().toString(), ", ");
                    getTripTags().setText(StringUtils.isEmpty(tagsText) ? tags[which] : tagsText + ", " + tags[which]);
                }
            })
            .setPositiveButton("Sort", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    final String[] tags = Trip.listTagsAlphabetic(TripsActivity.this).toArray(ArrayUtils.EMPTY_STRING_ARRAY);
                    new AlertDialog.Builder(activity)
                        .setTitle("Tags in alphabetic order")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setItems(tags, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String tagsText = StringUtils.strip(getTripTags().getText().toString(), ", ");
                                getTripTags().setText(StringUtils.isEmpty(tagsText) ? tags[which] : tagsText + ", " + tags[which]);
                            }
                        })
                        .show();
                }
            })
        .show();
        // @formatter:on

        if (!Preferences.isTagsTipsShown(this)) {
            ViewUtils.alert(this,
                    "Tips",
                    "Tags are for frequently used labels such as client name, project number, bank, etc." +
                            " If it's a long description, please use the Notes field.",
                    null
            );
            Preferences.setTagsTipsShown(this);
        }
    }

    protected Dialog onCreateDialog(int id) {
        // Dialog ids come from each form's getDialogId and are matched in this order; the number
        // form is checked only when one has been registered.
        if (id == dateForm.getDialogId()) {
            return dateForm.onCreate();
        } else if (id == startTimeForm.getDialogId()) {
            return startTimeForm.onCreate();
        } else if (id == endTimeForm.getDialogId()) {
            return endTimeForm.onCreate();
        } else if (id == locationForm.getDialogId()) {
            return locationForm.onCreate();
        } else if (id == makeCopyForm.getDialogId()) {
            return makeCopyForm.onCreate();
        } else if (numberForm != null && id == numberForm.getDialogId()) {
            return numberForm.onCreate();
        } else {
            return super.onCreateDialog(id);
        }
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        // Only the date and time dialogs are refreshed before each showing, so they open on the
        // field's current value.
        if (id == dateForm.getDialogId()) {
            dateForm.onPrepare(dialog);
        } else if (id == startTimeForm.getDialogId()) {
            startTimeForm.onPrepare(dialog);
        } else if (id == endTimeForm.getDialogId()) {
            endTimeForm.onPrepare(dialog);
        }

        super.onPrepareDialog(id, dialog);
    }

    public boolean isFromAutoStart() {
        // False until onResume has stored an intent.
        return intent != null && intent.getBooleanExtra(EXTRA_FROM_AUTO_START, false);
    }

    public void onTripSaveButtonClick(final View v) {
        GPSTrackingStatus gpsStatus = new GPSTracking(this).getStatus();
        // A null view (a programmatic save) or active tracking skips validation; otherwise the
        // form must validate before anything is saved.
        if (v == null || gpsStatus == GPSTrackingStatus.TRACKING || tripForm.validate()) {
            // From a widget intent the trip is saved without dialogs and the activity closes.
            if (intent != null && intent.getBooleanExtra(EXTRA_FROM_APP_WIDGET, false)) {
                tripForm.simpleHide();
                saveTrip();
                finish();
            } else {
                // While tracking is on, the user is asked whether the trip goes on or is over.
                // Keep Tracking saves now; Stop Tracking stops tracking first, so updateTracking
                // can fill in the end values.
                if (gpsStatus == GPSTrackingStatus.TRACKING && !Preferences.isGpsStillTrackingWarningSkipped(this)) {
                    final View view = getLayoutInflater().inflate(R.layout.gps_still_tracking_warning, null);

                    // A finishing activity cannot show the dialog, so the trip is saved as if
                    // tracking continues.
                    if(isFinishing()) {
                        CheckBox chkGpsStillTrackingWarningSkip = view.findViewById(R.id.chk_gps_still_tracking_warning_skip);
                        if (chkGpsStillTrackingWarningSkip.isChecked()) {
                            Preferences.setGpsStillTrackingWarningSkipped(TripsActivity.this);
                        }
                        tripForm.hide();
                        saveTrip();
                    } else {
                        // @formatter:off
                        new AlertDialog.Builder(this)
                        .setView(view)
                        .setTitle("GPS Tracking is on")
                        .setPositiveButton("Trip Started\nKeep Tracking", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                CheckBox chkGpsStillTrackingWarningSkip = view.findViewById(R.id.chk_gps_still_tracking_warning_skip);
                                if(chkGpsStillTrackingWarningSkip.isChecked()) {
                                    Preferences.setGpsStillTrackingWarningSkipped(TripsActivity.this);
                                }
                                tripForm.hide();
                                saveTrip();
                            }
                        })
                        .setNegativeButton("Trip Finished\nStop Tracking", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                CheckBox chkGpsStillTrackingWarningSkip = view.findViewById(R.id.chk_gps_still_tracking_warning_skip);
                                if(chkGpsStillTrackingWarningSkip.isChecked()) {
                                    Preferences.setGpsStillTrackingWarningSkipped(TripsActivity.this);
                                }
                                onTripGPSTrackingButtonClick(getGPSTrackingStop());
                            }
                        })
                        .show();
                        // @formatter:on
                    }
                } else {
                    tripForm.hide();
                    Trip saveTrip = saveTrip();
                    NotificationManagerCompat compat = NotificationManagerCompat.from(this);
                    compat.cancel(VelApplication.NOTIFICATION_ID_MANUALLY_STARTED_TRIP);
                    // A trip saved without tracking and not yet finished gets an ongoing
                    // notification. Its End and Delete actions reopen this activity with the trip
                    // id, which onCreate handles.
                    if (gpsStatus == GPSTrackingStatus.STOPPED && saveTrip != null && !saveTrip.isFinished()) {
                        // Each PendingIntent gets its own data URI because Intent equality ignores
                        // extras. Without it, the delete intent would match the edit intent, and
                        // the system would treat them as one PendingIntent.
                        PendingIntent editTrip = ViewUtils.pendingIntentForActivity(this, new Intent(this, TripsActivity.class).putExtra(EXTRA_MANUALLY_STARTED_TRIP_ID, saveTrip.getId().longValue()).setData(Uri.parse("android.resource://" + getPackageName() + "/2131099726")));
                        PendingIntent deleteTrip = ViewUtils.pendingIntentForActivity(this, new Intent(this, TripsActivity.class).putExtra(EXTRA_MANUALLY_STARTED_TRIP_ID, saveTrip.getId().longValue()).putExtra(EXTRA_DELETE_TRIP, true).setData(Uri.parse("android.resource://" + getPackageName() + "/2131099681")));
                        Notification notification = new NotificationCompat.Builder(this, "NOTIFICATION_CHANNEL_ID")
                                .setSmallIcon(R.drawable.ic_notification_start)
                                .setTicker("Trip has been manually started")
                                .setContentTitle("Trip has been manually started")
                                .setContentText("Tap here to end it (set mileage > 0 and save)")
                                .setAutoCancel(true)
                                .setOngoing(true)
                                .setPriority(NotificationCompat.PRIORITY_LOW)
                                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                .setContentIntent(editTrip)
                                .addAction(R.drawable.ic_red_stop_small, "END TRIP", editTrip)
                                .addAction(R.drawable.ic_delete_small, "DELETE", deleteTrip)
                                .extend(new NotificationCompat.WearableExtender().addAction(new NotificationCompat.Action.Builder(R.drawable.watch_stop, "End Trip", editTrip).build()).addAction(new NotificationCompat.Action.Builder(R.drawable.watch_delete, "Delete Trip", deleteTrip).build()))
                                .build();
                        NotificationManagerCompat.from(this).notify(VelApplication.NOTIFICATION_ID_MANUALLY_STARTED_TRIP, notification);
                    }
                }
            }
        }
    }

    /**
     * Listening stops before the save so that no later location update can change the saved form.
     * A non-zero deduction is reported along with any non-zero tolls, parking, scale and lumpers.
     * The activity finishes when it has no parent.
     */
    public Trip saveTrip() {
        locationService.stopListening();
        Trip model = tripForm.save();

        float deduction = model.getMileageDeduction();
        if (deduction != 0) {
            String msg = "Your deduction is " + CommonPreferences.currencyString(deduction) + ".";
            if (model.toll != 0) {
                msg += " Tolls " + CommonPreferences.currencyString(model.toll) + ".";
            }
            if (model.parking != 0) {
                msg += " Parking " + CommonPreferences.currencyString(model.parking) + ".";
            }
            if (model.scale != 0) {
                msg += " Scale " + CommonPreferences.currencyString(model.scale) + ".";
            }
            if (model.lumpers != 0) {
                msg += " Lumpers " + CommonPreferences.currencyString(model.lumpers) + ".";
            }
            ViewUtils.toast(this, msg, Toast.LENGTH_SHORT);
        }

        refreshTripList(model);
        refreshStartEndTripButton();

        if (getParent() == null) {
            finish();
        }
        return model;
    }

    public void onTripCancelButtonClick(View v) {
        Trip newOrCurrent = new Trip();
        tripForm.populateTrip(newOrCurrent);
        // An unchanged form is cancelled without asking; any edit needs confirmation.
        if (newOrCurrent.isDuplicateOf(tripForm.getModel())) {
            cancelTrip();
        } else {
            ViewUtils.confirm(this, "Cancel Without Saving", "Are you sure to cancel without saving?", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cancelTrip();
                }
            }, null);
        }
    }

    /**
     * Stops tracking (a no-op when already stopped) and location listening, and tells a required
     * auto start service that the auto start ended. A standalone activity then finishes. An
     * embedded one deletes orphaned routes left by an unsaved new trip and hides the form.
     */
    private void cancelTrip() {
        onTripGPSTrackingButtonClick(getGPSTrackingStop());
        locationService.stopListening();

        if (Preferences.isAutoStartServiceRequired(this)) {
            VelApplication.startService(this, new Intent(this,
                    AutoStartService.class).putExtra("EVENT_AUTO_START_ENDED",
                    Boolean.TRUE));
        }

        if (getParent() == null) {
            tripForm.simpleHide();
            finish();
        } else {
            if (tripForm.getModel() == null) {
                Route.deleteOrphans(this);
            }

            tripForm.hide();
        }
    }

    public void onTripDeleteButtonClick(View v) {
        final Trip trip = tripForm.getModel();
        // Nothing happens for a new trip, because there is no stored model to delete.
        if (trip == null) return;
        ViewUtils.confirmDelete(this, trip.toString(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The trip is cancelled before deletion so that tracking stops and the form hides
                // first; the list is refreshed afterwards.
                cancelTrip();
                trip.delete();
                refreshTripList(trip);
                refreshStartEndTripButton();
            }
        });
    }

    /**
     * Builds the context menu for a trip row of the list or for a trip receipt image.
     */
    public void onCreateContextMenu(ContextMenu menu, View view, android.view.ContextMenu.ContextMenuInfo menuInfo) {
        int menuOrder = 0;
        // The list view means a trip row; an image view means a receipt thumbnail, whose tag holds
        // the receipt number.
        if (view instanceof ListView) {
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
            int type = ExpandableListView.getPackedPositionType(info.packedPosition);
            switch (type) {
                case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
                    int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                    int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
                    Trip trip = (Trip) tripListAdapter.getChild(groupPos, childPos);

                    menu.setHeaderTitle("Trip");
                    // Route items require Android 2.2 or later and a trip with a recorded route.
                    if (AndroidUtils.passMinRelease("2.2") && trip.hasRoute()) {
                        menu.add(MENU_GROUP_TRIP_ITEM, R.string.mnu_view_route, menuOrder++, R.string.mnu_view_route);
                        menu.add(MENU_GROUP_TRIP_ITEM, R.string.mnu_share_route, menuOrder++, R.string.mnu_share_route);
                    }
                    menu.add(MENU_GROUP_TRIP_ITEM, R.string.mnu_edit, menuOrder++, R.string.mnu_edit);

                    // Query and directions need two distinct endpoints; locked users still get
                    // directions but not the query.
                    if(trip.fromLocation != null && trip.toLocation != null && !trip.fromLocation.equals(trip.toLocation)) {
                        if (!Preferences.isUserLocked()) menu.add(MENU_GROUP_TRIP_ITEM, R.string.mnu_query_distance, menuOrder++, R.string.mnu_query_distance);
                        menu.add(MENU_GROUP_TRIP_ITEM, R.string.mnu_view_directions, menuOrder++, R.string.mnu_view_directions);
                    }
                    menu.add(MENU_GROUP_TRIP_ITEM, R.string.mnu_change_activity, menuOrder++, "Change " + trip.category + " to...");

                    // Locked users lose merge, return trip and copy. Delete stays available when
                    // unlockDelete is set.
                    if (!Preferences.isUserLocked()) {
                        menu.add(MENU_GROUP_TRIP_ITEM, R.string.mnu_merge_next_trip, menuOrder++, R.string.mnu_merge_next_trip);
                        if(trip.fromLocation != null && trip.toLocation != null && !trip.fromLocation.equals(trip.toLocation)) {
                            menu.add(MENU_GROUP_TRIP_ITEM, R.string.mnu_create_return_trip, menuOrder++, R.string.mnu_create_return_trip);
                        }
                        menu.add(MENU_GROUP_TRIP_ITEM, R.string.mnu_copy_trip, menuOrder++, R.string.mnu_copy_trip);
                    }
                    if (!Preferences.isUserLocked() || Preferences.isUnlockDelete()) {
                        menu.add(MENU_GROUP_TRIP_ITEM, R.string.mnu_delete_trip, menuOrder++, R.string.mnu_delete_trip);
                    }
                    if (!Preferences.isUserLocked()) menu.add(MENU_GROUP_TRIP_ITEM, R.string.mnu_copy_day, menuOrder++, R.string.mnu_copy_day);
                    if (!Preferences.isUserLocked() || Preferences.isUnlockDelete()) {
                        menu.add(MENU_GROUP_TRIP_ITEM, R.string.mnu_delete_day, menuOrder++, R.string.mnu_delete_day);
                    }
                    break;
                default:
                    break;
            }
        } else if (view instanceof ImageView) {
            // Trip Receipt Image View
            menu.setHeaderTitle("Trip Receipt");
            // All three receipt items share the receipt number as their item id, so
            // onContextItemSelected tells them apart by order: 0 adds, 1 views, 2 deletes.
            final int itemId = ((Long) view.getTag()).intValue();
            menu.add(MENU_GROUP_RECEIPT, itemId, menuOrder++, R.string.mnu_add);
            menu.add(MENU_GROUP_RECEIPT, itemId, menuOrder++, R.string.mnu_view_enlarge);
            menu.add(MENU_GROUP_RECEIPT, itemId, menuOrder, R.string.mnu_delete);
        }
    }

    public boolean onContextItemSelected(final MenuItem item) {
        if (item.getGroupId() == MENU_GROUP_TRIP_ITEM) {
            // Group rows return at once; child rows resolve both the day and the trip, since the
            // day items act on the whole day.
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
            int type = ExpandableListView.getPackedPositionType(info.packedPosition);
            switch (type) {
                case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
                    return true;
                case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
                    final int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                    int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);

                    final TripDay tripDay = (TripDay) tripListAdapter.getGroup(groupPos);
                    final Trip trip = (Trip) tripListAdapter.getChild(groupPos, childPos);

                    switch (item.getItemId()) {
                        case R.string.mnu_add:
                            showTrip(null);
                            return true;
                        case R.string.mnu_change_activity:
                            changeActivity(trip, true);
                            return true;
                        case R.string.mnu_merge_next_trip:
                            // The checkbox starts from the stored choice and is saved again on
                            // Yes. mergeToNextTrip returns false when no next trip exists for the
                            // same vehicle, and the alert reports that.
                            if(isFinishing()) return true;
                            final View dialogView = getLayoutInflater().inflate(R.layout.merge_trip_dialog, null);
                            CheckBox chkMergeTripLocation = dialogView.findViewById(R.id.chk_merge_trip_location);
                            chkMergeTripLocation.setChecked(Preferences.getBoolean(this, "merge_trip_location", false));
                            final TripsActivity activity = this;
                            new AlertDialog.Builder(this)
                                .setView(dialogView)
                                .setTitle("Merge with Next Trip")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        CheckBox chkMergeTripLocation = dialogView.findViewById(R.id.chk_merge_trip_location);
                                        boolean mergeTripLocation = chkMergeTripLocation.isChecked();
                                        Preferences.setBoolean(TripsActivity.this, "merge_trip_location", mergeTripLocation);
                                        if (trip.mergeToNextTrip(mergeTripLocation)) {
                                            refreshTripList(trip);
                                            refreshStartEndTripButton();
                                        } else {
                                            ViewUtils.alert(activity, "Merge canceled", "Cannot find the next trip of the same vehicle.", null);
                                        }
                                    }
                                })
                                .setNegativeButton("No", null)
                                .show();
                            return true;
                        case R.string.mnu_create_return_trip:
                            // The clone starts one minute after the original's end, or after its
                            // start when there is no end, and keeps the original duration, or end
                            // minus start when that is 0. For example, 08:00 to 08:30 with
                            // odometer 100 to 112 becomes 08:31 to 09:01 with odometer 112 to 124,
                            // endpoints swapped and parking zeroed.
                            ViewUtils.confirm(this, "Create Return Trip", "Do you want to create a return trip corresponding to this initial trip on the same day?\n" + trip, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Trip returnTrip = ActiveRecordUtils.clone(trip);
                                    Date returnEndTime = trip.getRealEndTime();
                                    if(returnEndTime == null) returnEndTime = trip.getRealStartTime();
                                    long returnDurationMillis = trip.durationMins * 60000L;
                                    if(returnDurationMillis == 0L) returnDurationMillis = returnEndTime.getTime() - trip.getRealStartTime().getTime();
                                    returnTrip.date = returnTrip.startTime = new Date(returnEndTime.getTime() + 60000L);
                                    returnTrip.endTime = new Date(returnTrip.date.getTime() + returnDurationMillis);
                                    returnTrip.startOdometer = returnTrip.endOdometer;
                                    returnTrip.endOdometer += trip.getMileageRounded();
                                    returnTrip.meters = trip.meters;
                                    returnTrip.fromLocation = trip.toLocation;
                                    returnTrip.toLocation = trip.fromLocation;
                                    returnTrip.parking = 0.0F;
                                    returnTrip.save();
                                    refreshTripList(returnTrip);
                                    refreshStartEndTripButton();
                                }
                            }, null);
                            return true;
                        case R.string.mnu_view_directions:
                            // Endpoints are rechecked here, and an endpoint with neither address
                            // nor coordinates gets an alert instead of a map search.
                            if(trip.fromLocation != null && trip.toLocation != null && !trip.fromLocation.equals(trip.toLocation)) {
                                String fromAddress = trip.fromLocation.getAddressOrCoordinates();
                                String toAddress = trip.toLocation.getAddressOrCoordinates();
                                if(StringUtils.isEmpty(fromAddress) || StringUtils.isEmpty(toAddress)) {
                                    ViewUtils.alert(this, "Cannot find directions", "Either the origin or destination does not have a valid address or coordinates.", null);
                                } else {
                                    ViewUtils.openUrl(this, "http://maps.google.com/maps?saddr=" + fromAddress + "&daddr=" + toAddress);
                                }
                            } else {
                                ViewUtils.alert(this, "Cannot find directions", "Either the origin or destination is missing, or they are the same.", null);
                            }
                            return true;
                        case R.string.mnu_copy_trip:
                            // The listener is replaced on each use because makeCopyForm is shared
                            // with the copy-day item.
                            makeCopyForm.setFormListener(new BaseForm.FormListener<MakeCopy>() {
                                public void onAfterSave(MakeCopy model) {
                                    int created = trip.makeCopies(model);
                                    ViewUtils.alert(TripsActivity.this, "Copy Succeeded", created + " new trip(s) have been made.", null);
                                    refreshTripList(trip);
                                    refreshStartEndTripButton();
                                }
                            });
                            makeCopyForm.show(null);
                            return true;
                        case R.string.mnu_copy_day:
                            makeCopyForm.setFormListener(new BaseForm.FormListener<MakeCopy>() {
                                public void onAfterSave(MakeCopy model) {
                                    int created = tripDay.makeCopies(model);
                                    ViewUtils.alert(TripsActivity.this, "Copy Succeeded", created + " new trip day(s) have been made.", null);
                                    refreshTripList(trip);
                                    refreshStartEndTripButton();
                                }
                            });
                            makeCopyForm.show(null);
                            return true;
                        case R.string.mnu_view_route:
                            startActivity(new Intent(this, RouteActivity.class).putExtra(
                                    "EXTRA_TRIP_ID", trip.getId().longValue()));
                            return true;
                        case R.string.mnu_share_route:
                            // A trip needs a server id to be shared. The link is built from the
                            // scrambled server id, so unsynced trips only get an explanation.
                            if(trip.serverId == null)
                                ViewUtils.alert(this, "Please sync to the web first", "To share the trip, please register a web account and sync data to the web. The trip route can then be shared on Facebook and Twitter via Google Maps, which reads data from the TripLog web service.", null);
                            else
                                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                                        .setType("text/plain")
                                        .putExtra(Intent.EXTRA_SUBJECT, "My trip " + DateFormat.format(Constants.SHORT_DATE_FORMAT, trip.date))
                                        .putExtra(Intent.EXTRA_TEXT, "Here is the trip I took on " + DateFormat.format(Constants.SHORT_DATE_FORMAT, trip.date) + " http://share.example/k/" + NumberUtils.scramble(trip.serverId)),
                                        "Share trip via"));
                            return true;
                        case R.string.mnu_edit:
                            showTrip(trip);
                            return true;
                        case R.string.mnu_delete_trip:
                            ViewUtils.confirmDelete(this, trip.toString(), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    trip.delete();
                                    refreshTripList(trip);
                                    refreshStartEndTripButton();
                                }
                            });
                            return true;
                        case R.string.mnu_query_distance:
                            // The trip is reloaded so that the edits start from stored values. The
                            // end odometer becomes start plus distance, stored meters are cleared,
                            // and the start time defaults to the trip date. A positive duration
                            // sets the end time when none exists; otherwise it moves the start
                            // back, for example an end of 17:00 with 40 minutes gives a start of
                            // 16:20.
                            LocationService.queryDrivingDistance(this, trip.fromLocation, trip.toLocation, new LocationService.OnQueryDistanceListener() {
                                public void onComplete(int distance, int durationMins) {
                                    trip.reload();
                                    trip.endOdometer = trip.startOdometer + distance;
                                    trip.meters = 0;
                                    trip.startTime = trip.startTime != null ? trip.startTime : trip.date;
                                    if(durationMins > 0) {
                                        trip.durationMins = durationMins;
                                        if(trip.endTime == null) {
                                            trip.endTime = new Date(trip.getRealStartTime().getTime() + durationMins * 60000L);
                                        } else {
                                            trip.startTime = new Date(trip.getRealEndTime().getTime() - durationMins * 60000L);
                                        }
                                    }
                                    trip.save();
                                    refreshTripList(trip);
                                    refreshStartEndTripButton();
                                }
                            });
                            return true;
                        case R.string.mnu_delete_day:
                            ViewUtils.confirmDelete(this, tripDay.toString(), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    tripDay.delete();
                                    refreshTripList(trip);
                                    refreshStartEndTripButton();
                                }
                            });
                            return true;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else if (item.getGroupId() == MENU_GROUP_RECEIPT) {
            // Order, not item id, selects the action, because every receipt item carries the
            // receipt number as its id.
            switch (item.getOrder()) {
                case 0:
                    // Add Receipt Image
                    onAttachReceiptButtonClick(null);
                    return true;
                case 1:
                    // Enlarge/View Receipt Image
                    File receiptImage = ExpenseReceipt.getReceiptFile(TripsActivity.this, (ActiveRecordBase) tripForm.getModel(), item.getItemId());
                    if (FileUtils.exists(receiptImage)) {
                        startActivity(new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(ViewUtils.uriFromFile(TripsActivity.this, receiptImage), "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    }
                    return true;
                case 2:
                    // Delete Receipt Image
                    ViewUtils.confirmDelete(this, "Receipt Photo", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            tripForm.deleteReceipt(item.getItemId());
                        }
                    });
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    public void onTripViewRoute(View view) {
        final Trip trip = tripForm.getModel();
        // A new or missing trip has no id, so there is no route to show or delete.
        if (trip == null || trip.isNew()) return;
        startActivity(new Intent(this, RouteActivity.class).putExtra("EXTRA_TRIP_ID", trip.getId().longValue()));
    }

    public void onTripDeleteRoute(View view) {
        final Trip trip = tripForm.getModel();
        if (trip == null || trip.isNew()) return;
        ViewUtils.confirm(this,
                "Delete Trip Route",
                "You can disable the trip route recording feature by going to menu > Settings > Record Trip Waypoints > Disable." +
                "\n\nDo you want to delete this trip's route?",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Every route of the trip is deleted, then the route row is hidden so the
                        // form matches.
                        for(Route route: trip.getRoutes()) {
                            route.delete();
                        }
                        tripForm.getTripRouteRow().setVisibility(View.GONE);
                    }
                }, null);
    }

    /**
     * Dispatches on the id of the given button, so callers always pass one of the four tracking
     * buttons. Each case does nothing when tracking is already in its target state.
     */
    public void onTripGPSTrackingButtonClick(View v) {
        GPSTracking gpsTracking = new GPSTracking(this);
        final GPSTrackingStatus originalStatus = gpsTracking.getStatus();
        switch (v.getId()) {
            case R.id.btn_trips_pause_gps_tracking:
                if (originalStatus == GPSTrackingStatus.PAUSED) break;
                sendTrackingCommand(GPSTrackingStatus.PAUSED, GPSTrackingService.Command.PAUSE);

                // The pause tip is shown only on the first pause and is recorded right away.
                if (!Preferences.getBoolean(this, "GPS_PAUSE_TIPS_SHOWN", false)) {
                    Preferences.setBoolean(this, "GPS_PAUSE_TIPS_SHOWN", true);
                    ViewUtils.alert(this, "Tips", "Pausing a trip temporarily stops your device's GPS to save battery. You can pause a trip when you make stops such as stopping at the gas station.\n\nIn TripLog, there are no 'legs' or 'stops', only trips from point A to point B. So if you drive from A -> B -> C, you would create 2 trips, A -> B and B -> C. \n\nThis means that when you make a long stop at a location, you will need to hit Stop, not Pause.", null);
                }
                break;
            case R.id.btn_trips_resume_gps_tracking:
                if (originalStatus == GPSTrackingStatus.TRACKING) break;
                sendTrackingCommand(GPSTrackingStatus.TRACKING, GPSTrackingService.Command.RESUME);
                break;
            case R.id.btn_trips_start_gps_tracking:
                if (originalStatus == GPSTrackingStatus.TRACKING) break;
                if (LocationService.isGPSEnabled(this)) {
                    // The trip is saved before tracking starts, so the service tracks a trip that
                    // is already stored.
                    tripForm.hide();
                    saveTrip();
                    sendTrackingCommand(GPSTrackingStatus.TRACKING, GPSTrackingService.Command.START);

                    // The tracking tip shows once, and only when no home-screen widget exists.
                    if ((!Preferences.getBoolean(this, "GPS_TRACKING_TIPS_SHOWN", false)) && (!WidgetProvider.isWidgetCreated(this))) {
                        Preferences.setBoolean(this, "GPS_TRACKING_TIPS_SHOWN", true);
                        if (isFinishing()) return;

                        new AlertDialog.Builder(this)
                                .setTitle("Tips")
                                .setMessage(
                                        "GPS tracking has been started. Please save the trip and run TripLog in the background.\n\n" +
                                        "Better yet, you can add a TripLog widget (2x2 size preferred) to your Android home screen to start/stop tracking with one-click.")
                                .setPositiveButton("How to", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ViewUtils.openUrl(TripsActivity.this, "https://help.example/knowledgebase/widgets-android/");

                                    }
                                })
                                .setNegativeButton("Close", null)
                                .show();
                    }
                } else {
                    // With GPS off, nothing is started; the user is offered the system location
                    // settings instead.
                    new AlertDialog.Builder(this)
                            .setTitle("Enable GPS")
                            .setMessage("Check \"Mode\", and select \"High Accuracy\" on the next page, then come back and try again.\n\nCaution: GPS operation consumes quite amount of battery power.")
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            })
                            .show();
                    break;
                }
                break;
            case R.id.btn_trips_stop_gps_tracking:
                if (originalStatus == GPSTrackingStatus.STOPPED) break;
                // The controls row is hidden right away, but the form is only updated once the
                // service reports STOPPED.
                tripForm.getTripControlsRow().setVisibility(View.GONE);
                sendTrackingCommand(GPSTrackingStatus.STOPPED, GPSTrackingService.Command.STOP);
                // Wait in background until tracking is stopped, then update the form on the main thread.
                ViewUtils.runBackground(this, new Runnable() {
                    public void run() {
                        GPSTracking gpsTracking = new GPSTracking(TripsActivity.this);
                        // Polls every 200 ms; an interrupt ends the wait without updating the
                        // form.
                        while(gpsTracking.getStatus() != GPSTrackingStatus.STOPPED) {
                            try {
                                Thread.sleep(200L);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        ViewUtils.runOnMainThread(TripsActivity.this, updateTracking);
                    }
                });
                break;
        }
    }

    private void sendTrackingCommand(GPSTrackingStatus trackingStatus, GPSTrackingService.Command command) {
        // The buttons switch to the target status at once, before either service acts on the
        // command.
        refreshTrackingViews(trackingStatus);

        // The same command goes to both the GPS tracking service and the MagicTrip service, keyed
        // by the command enum's class name.
        Intent intent = new Intent(this, GPSTrackingService.class).putExtra(GPSTrackingService.Command.class.getName(), command);
        VelApplication.startService(this, intent);

        // MagicTrip
        intent = new Intent(this, MagicTripService.class).putExtra(GPSTrackingService.Command.class.getName(), command);
        VelApplication.startService(this, intent);
    }

    public void onTripManualInputButtonClick(View v) {
        // The end odometer defaults to start plus one (for example, 5000 gives 5001), the start
        // time copies the trip time, and focus moves to the end odometer for typing.
        tripForm.getTripControlsRow().setVisibility(View.GONE);
        tripForm.getTripEndOdometerRow().setVisibility(Preferences.showOdometers(this) ? View.VISIBLE : View.GONE);
        tripForm.getTripDistanceRow().setVisibility(View.VISIBLE);
        tripForm.getTripToLocationRow().setVisibility(View.VISIBLE);
        tripForm.getTripEndOdometer().setCurrent(tripForm.getTripStartOdometer().getCurrent() + 1);
        getTripStartTime().setText(getTripTime().getText());
        tripForm.refreshDistance();
        tripForm.getTripEndOdometer().requestFocus();
    }

    public void refreshTrackingViews(GPSTrackingStatus trackingStatus) {
        // Start and manual input show only when stopped, resume only when paused, and pause and
        // stop only while tracking.
        getGPSTrackingStart().setVisibility(trackingStatus == GPSTrackingStatus.STOPPED ? View.VISIBLE : View.GONE);
        getGPSTrackingResume().setVisibility(trackingStatus == GPSTrackingStatus.PAUSED ? View.VISIBLE : View.GONE);
        getGPSTrackingPause().setVisibility(trackingStatus == GPSTrackingStatus.TRACKING ? View.VISIBLE : View.GONE);
        getGPSTrackingStop().setVisibility(trackingStatus == GPSTrackingStatus.TRACKING ? View.VISIBLE : View.GONE);
        getManualInput().setVisibility(trackingStatus == GPSTrackingStatus.STOPPED ? View.VISIBLE : View.GONE);

        // Location listening stops while a trip is being tracked or paused.
        if (trackingStatus == GPSTrackingStatus.TRACKING || trackingStatus == GPSTrackingStatus.PAUSED) {
            locationService.stopListening();
        }
    }

    public void onAttachReceiptButtonClick(View v) {
        // The form supplies the next free receipt file, which the shared receipt helper fills.
        if(tripForm != null) {
            LogUtils.log(this, "getNextImageFile=" + tripForm.getNextImageFile());
            ReceiptUtils.onAttachReceiptButtonClick(this, tripForm.getNextImageFile());
        }
    }

    /**
     * Each lookup searches the current view hierarchy by id, so the result reflects the trip_main
     * layout set in onCreate.
     */
    private TextView getTripsMonthLabel() {
        return findViewById(R.id.txt_trips_month_label);
    }

    private ImageButton getTripsNextMonth() {
        return findViewById(R.id.btn_trips_next_month);
    }

    private ImageButton getTripsPrevMonth() {
        return findViewById(R.id.btn_trips_prev_month);
    }

    private Button getTripStatsEnds() {
        return findViewById(R.id.btn_trips_trip_starts_ends);
    }

    private EditText getTripDate() {
        return findViewById(R.id.txt_trip_date);
    }

    private Spinner getTripFromLocation() {
        return findViewById(R.id.spn_trip_from_location);
    }

    private Spinner getTripToLocation() {
        return findViewById(R.id.spn_trip_to_location);
    }

    private TextView getTripTime() {
        return findViewById(R.id.txt_trip_time);
    }

    private EditText getTripStartTime() {
        return findViewById(R.id.txt_trip_start_time);
    }

    private EditText getTripEndTime() {
        return findViewById(R.id.txt_trip_end_time);
    }

    private TextView getTripDuration() {
        return findViewById(R.id.txt_trip_duration);
    }

    private EditText getTripToll() {
        return findViewById(R.id.txt_trip_toll);
    }

    private Button getGPSTrackingStart() {
        return findViewById(R.id.btn_trips_start_gps_tracking);
    }

    private Button getGPSTrackingPause() {
        return findViewById(R.id.btn_trips_pause_gps_tracking);
    }

    private Button getGPSTrackingResume() {
        return findViewById(R.id.btn_trips_resume_gps_tracking);
    }

    private Button getGPSTrackingStop() {
        return findViewById(R.id.btn_trips_stop_gps_tracking);
    }

    private Button getManualInput() {
        return findViewById(R.id.btn_trips_manual_input);
    }

    private EditText getTripTags() {
        return findViewById(R.id.txt_trip_tags);
    }

    private Button getSaveTripButton() {
        return findViewById(R.id.btn_trip_save);
    }

    /**
     * A time dialog whose id is the ordinal of its Constants.Dialog value, so the start and end
     * forms get different ids for onCreateDialog.
     */
    private class TripTimeForm extends TimeForm {
        private final Constants.Dialog dialog;

        public TripTimeForm(Activity activity, TextView timeText, Constants.Dialog dialog) {
            super(activity, timeText);
            this.dialog = dialog;
        }

        public int getDialogId() {
            return dialog.ordinal();
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // After the field is set, the duration is recalculated from the new start and end
            // through Trip.correctDurationMins. The distance display is then refreshed.
            super.onTimeSet(view, hourOfDay, minute);
            Date startTime = ViewUtils.getDate(getTripDate().getText(), getTripStartTime().getText());
            Date endTime = ViewUtils.getDate(getTripDate().getText(), getTripEndTime().getText());
            long duration = NumberUtils.toLong(getTripDuration().getText(), 0L);
            long corrected = Trip.correctDurationMins(duration, startTime, endTime);
            getTripDuration().setText(String.valueOf(corrected));
            tripForm.refreshDistance();
        }
    }

    /**
     * Waits ten seconds, then hides the form, stops listening, saves and finishes. A trip whose
     * locations change after checking them against its routes is saved again. Finally the
     * auto-save notification is replaced with one that edits or deletes the saved trip.
     */
    class AutoSaveJob implements Runnable {
        public void run() {
            final Activity activity = TripsActivity.this;

            try {
                Thread.sleep(10000L);
            } catch (InterruptedException e) {
                LogUtils.log(activity, "auto save canceled");
                return;
            }

            LogUtils.log(activity, "Auto Save in background." +
                    " isFinishing()=" + isFinishing() +
                    ", isShown()=" + tripForm.isShown() +
                    ", getModel().getId()=" + (tripForm.getModel() == null ? null : tripForm.getModel().getId()) +
                    ", isScreenLocked=" + AndroidUtils.isScreenLocked(activity)
            );

            // The form is hidden and listening stopped before the save, so that no location update
            // changes the fields being saved.
            tripForm.simpleHide();
            locationService.stopListening();
            Trip trip = tripForm.save();
            // crossCheckLocationByRoutes returns true only when it changed the trip, so a second
            // save happens only then.
            if (trip.crossCheckLocationByRoutes()) {
                trip.save();
            }
            LogUtils.log(activity, "auto save done save");
            activity.finish();
            LogUtils.log(activity, "auto save finished");

            // Any earlier auto-save notification is cancelled before the new one is posted under
            // the same id.
            NotificationManagerCompat.from(activity).cancel(VelApplication.NOTIFICATION_ID_AUTO_SAVE);

            // As in onTripSaveButtonClick, distinct data URIs keep the edit and delete
            // PendingIntents from being merged, since their extras alone do not make them differ.
            PendingIntent editTrip = ViewUtils.pendingIntentForActivity(TripsActivity.this, new Intent(TripsActivity.this, TripsActivity.class).putExtra(TripsActivity.EXTRA_MANUALLY_STARTED_TRIP_ID, trip.getId().longValue()).setData(Uri.parse("android.resource://" + getPackageName() + "/2131099726")));
            PendingIntent deleteTrip = ViewUtils.pendingIntentForActivity(TripsActivity.this, new Intent(TripsActivity.this, TripsActivity.class).putExtra(TripsActivity.EXTRA_MANUALLY_STARTED_TRIP_ID, trip.getId().longValue()).putExtra(TripsActivity.EXTRA_DELETE_TRIP, true).setData(Uri.parse("android.resource://" + getPackageName() + "/2131099681")));

            Notification notification = new NotificationCompat.Builder(TripsActivity.this, "NOTIFICATION_CHANNEL_ID")
                    .setSmallIcon(R.drawable.ic_notification_stop)
                    .setTicker("Trip auto stopped and saved")
                    .setContentTitle("Trip auto stopped and saved. Tap to edit.")
                    .setContentText(trip.toNotifText())
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(editTrip)
                    .addAction(R.drawable.ic_pen, "EDIT TRIP", editTrip)
                    .addAction(R.drawable.ic_delete_small, "DELETE", deleteTrip)
                    .extend(new NotificationCompat.WearableExtender()
                            .addAction(new NotificationCompat.Action.Builder(R.drawable.watch_edit, "Edit Trip", editTrip).build())
                            .addAction(new NotificationCompat.Action.Builder(R.drawable.watch_delete, "Delete Trip", deleteTrip).build())
                    )
                    .build();
            NotificationManagerCompat.from(activity).notify(VelApplication.NOTIFICATION_ID_AUTO_SAVE, notification);

            LogUtils.log(activity, "auto save showed notification");
        }
    }
}
