/*
 * Builds and pushes the RemoteViews for the 4x1 widget, which shows mileage but no speed row. The
 * GPS status and the last trip choose between tracking distance, a paused readout, an
 * unfinished-trip warning, the recorded odometer and today's mileage, and an expired trial blanks
 * the mileage text. Shortcuts open the main screen, a new gas entry and an expense photo. The
 * start/stop button opens the trips screen or sends a stop command, after which the views are sent
 * to AppWidgetManager.
 */
package com.ralveto.vel.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.type.UnitSystem;
import com.ralveto.util.NumberUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.BillingProduct;
import com.ralveto.vel.domain.GPSTracking;
import com.ralveto.vel.domain.GPSTrackingStatus;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.module.autostart.MagicTripService;
import com.ralveto.vel.module.expense.ExpensesActivity;
import com.ralveto.vel.module.gas.GasActivity;
import com.ralveto.vel.module.gpstracking.GPSTrackingService;
import com.ralveto.vel.module.main.MainActivity;
import com.ralveto.vel.module.trip.TripsActivity;

public class WidgetProvider4x1 extends WidgetProvider {
	/**
	 * onUpdate only forwards to the static update method, which can also be called directly with a
	 * widget id.
	 */
	@Override
	protected void onUpdate(Context context, int appWidgetId) {
		update(context, appWidgetId);
	}

	public static void update(Context context, int appWidgetId) {
		int color;
		String title;
		String mileage;
		String unit;

		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.appwidget_layout_4x1);
		Preferences.refresh(context, false);
		UnitSystem unitSystem = CommonPreferences.getUnitSystem();

		Trip trip = Trip.lastTrip(context);
		GPSTracking gpsTracking = new GPSTracking(context);

        // getStatus is called again at each later check rather than being kept in a local
        // variable.
        switch (gpsTracking.getStatus()) {
            case TRACKING:
                // The title shows the tracker's state when one is reported, and a plain tracking
                // label otherwise.
                title = gpsTracking.getState() != null ? "State: " + gpsTracking.getState() : "GPS Tracking";
                // Meters driven are converted to the user's length unit and formatted with
                // precision argument 1.
                mileage = NumberUtils.toString(unitSystem.getMileage(gpsTracking.getMetersDriven()), 1);
                unit = unitSystem.getLength();
				color = 0xFFFFFF00;
                break;
            case PAUSED:
                // Paused keeps the tracking distance and color; only the title differs.
                title = "GPS Paused";
                mileage = NumberUtils.toString(unitSystem.getMileage(gpsTracking.getMetersDriven()), 1);
                unit = unitSystem.getLength();
				color = 0xFFFFFF00;
                break;
            default:
				// The default color is set first; only the unfinished-trip case replaces it.
				color = 0xFF9DFF1F;
                // An unfinished last trip takes priority over the odometer and daily-mileage
                // views, and its distance reads "0".
                if (trip != null && !trip.isFinished()) {
					color = 0xFFFF4500;
                    title = "Trip Not Ended";
                    mileage = "0";
                    unit = unitSystem.getLength();
                    break;
                } else if (Preferences.isShowRecordedOdometer(context, appWidgetId)) {
                    title = "Odometer";
                    // With no trip yet the text is six zeros; otherwise the trip's end odometer is
                    // formatted with argument 6.
                    mileage = trip == null ? "000000" : NumberUtils.toString(trip.endOdometer, 6);
                    unit = "";
                    Intent intent = new Intent(context, MainActivity.class)
                            .putExtra("EXTRA_ADJUST_ODOMETER", true)
                            .setData(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.id.mi_adjust_odometer));
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

                    // Here only the number opens odometer adjustment; the unit text gets no click
                    // action.
                    rv.setOnClickPendingIntent(R.id.txt_appwidget_mileage, pendingIntent);
                    break;
                } else {
                    title = "Mileage Today";
                    // Today's mileage comes from Trip.mileageToday and is shown as its plain
                    // string value.
                    mileage = String.valueOf(Trip.mileageToday(context));
                    unit = unitSystem.getLength();
                    break;
                }
        }

		// if the trial has expired
		if (!Preferences.isPurchased(context, BillingProduct.executive_package) &&
				!Preferences.isNeverTried(context, BillingProduct.executive_package) &&
				Preferences.isTrialExpired(context, BillingProduct.executive_package)) {
			// This applies only when the package is not purchased, has been tried, and its trial
			// has expired; the color set above still applies.
			title = "Trial Expired";
			mileage = "";
			unit = "";
		}

		rv.setTextViewText(R.id.txt_appwidget_mileage_title, title);
		rv.setTextViewText(R.id.txt_appwidget_mileage, mileage);
		rv.setTextViewText(R.id.txt_appwidget_mileage_unit, unit);
		rv.setTextColor(R.id.txt_appwidget_mileage, color);
		rv.setTextColor(R.id.txt_appwidget_mileage_unit, color);

		Intent intent = new Intent(context, MainActivity.class);
		PendingIntent pendingIntent = ViewUtils.pendingIntentForActivity(context, intent);
		rv.setOnClickPendingIntent(R.id.img_appwidget_main, pendingIntent);
		
		// The gas and photo intents share the widget id as request code but target different
		// activities, so they resolve to separate pending intents, one pair per widget.
		intent = new Intent(context, GasActivity.class)
				.putExtra("EXTRA_CREATE_GAS", true);
		pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.img_appwidget_gas, pendingIntent);

		intent = new Intent(context, ExpensesActivity.class)
			.putExtra("EXTRA_TAKE_PHOTO", true);
		pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.img_appwidget_photo, pendingIntent);

		// if auto start gps, just stop it.
        boolean isAutoStartGPS = Preferences.isAutoStartGPS(context, appWidgetId);
        // Both flags are read per widget id and travel as extras on the trips intent below.
        boolean isAutoSaveTrip = Preferences.isAutoSaveTrip(context, appWidgetId);

        // There is no paused case here: a paused tracker, or tracking not started by
        // MagicTripService, gets the trips-screen intent.
        if (gpsTracking.getStartedByService() == MagicTripService.class && gpsTracking.getStatus() == GPSTrackingStatus.TRACKING) {
            Intent stopIntent = new Intent(context, MagicTripService.class)
                    .putExtra(GPSTrackingService.Command.class.getName(), GPSTrackingService.Command.STOP);
            pendingIntent = ViewUtils.pendingIntentForService(context, stopIntent);
        } else {
            // The fixed data URI keeps this intent distinct from the main and odometer intents.
            // The widget id as request code keeps one pending intent per widget, and
            // FLAG_CANCEL_CURRENT replaces that widget's earlier one, so the extras follow the
            // current preferences.
            intent = new Intent(context, TripsActivity.class)
                    .putExtra("EXTRA_FROM_APP_WIDGET", true)
                    .putExtra("EXTRA_AUTO_START_GPS", isAutoStartGPS)
                    .putExtra("EXTRA_AUTO_SAVE_TRIP", isAutoSaveTrip)
                    .setData(Uri.parse("android.resource://" + context.getPackageName() + "/2131099849"));
            pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        rv.setOnClickPendingIntent(R.id.img_appwidget_start_stop, pendingIntent);

		int startStopImage;
		
		// With auto-start on, the button shows stop while tracking and start otherwise; with it
		// off, a red or green light shows whether the last trip is still open.
		if (isAutoStartGPS) {
			startStopImage = gpsTracking.getStatus() == GPSTrackingStatus.TRACKING ? R.drawable.ic_red_stop : R.drawable.widget_green_start; 
		} else {
			if (trip != null && !trip.isFinished())
				startStopImage = R.drawable.widget_red_light;
			else
				startStopImage = R.drawable.widget_green_light;
		}
		
		rv.setImageViewResource(R.id.img_appwidget_start_stop, startStopImage);

		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
		// Nothing reaches the home screen until this call; every setter above only records an
		// action on rv.
		widgetManager.updateAppWidget(appWidgetId, rv);
	}

}
