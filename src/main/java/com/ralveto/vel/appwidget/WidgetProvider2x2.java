/*
 * Builds and pushes the RemoteViews for the 2x2 home-screen widget. Preferences are refreshed
 * first. The GPS tracking status and the last trip then pick one display: live distance and speed,
 * a paused readout, an unfinished-trip warning, the recorded odometer, or today's mileage with the
 * trip's activity. An expired trial then overwrites the mileage texts. Click targets are attached
 * for the main screen, trip editing, odometer adjustment and the start/stop and pause controls,
 * and the finished views are handed to AppWidgetManager for the given widget id.
 */
package com.ralveto.vel.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.type.UnitSystem;
import com.ralveto.util.NumberUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.BillingProduct;
import com.ralveto.vel.domain.GPSTracking;
import com.ralveto.vel.domain.GPSTrackingStatus;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.module.autostart.MagicTripService;
import com.ralveto.vel.module.gpstracking.GPSTrackingService;
import com.ralveto.vel.module.main.MainActivity;
import com.ralveto.vel.module.trip.TripsActivity;

public class WidgetProvider2x2 extends WidgetProvider {
    /**
     * onUpdate only forwards to the static update method, which can also be called directly with a
     * widget id.
     */
    @Override
    protected void onUpdate(Context context, int appWidgetId) {
        update(context, appWidgetId);
    }

    public static void update(Context context, int appWidgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.appwidget_layout_2x2);

        Preferences.refresh(context, false);
        UnitSystem unitSystem = CommonPreferences.getUnitSystem();
        int color;

        String mileageText;
        String mileageUnitText;
        String speedUnitText;
        String speedText;
        // The same size goes to both the mileage and the speed text: 26 while tracking or paused,
        // 23 in every other case.
        int fontSize;

        String mileageLabel;
        GPSTracking gpsTracking = new GPSTracking(context);
        // The status is read once and reused for the display switch, the start/stop branch and the
        // button image below.
        GPSTrackingStatus status = gpsTracking.getStatus();
        // The last trip may be null; each use below checks for that before reading its fields.
        Trip trip = Trip.lastTrip(context);

        switch (status) {
            case TRACKING -> {
                // The label shows the tracker's state when one is reported, and a plain tracking
                // label otherwise.
                mileageLabel = gpsTracking.getState() != null ? "State: " + gpsTracking.getState() : "GPS Tracking";
                // Meters driven are converted to the user's length unit and formatted with
                // precision argument 1.
                mileageText = NumberUtils.toString(unitSystem.getMileage(gpsTracking.getMetersDriven()), 1);
                mileageUnitText = unitSystem.getLength();
                speedUnitText = unitSystem.getSpeed();
                // The speed is converted from meters per second into the unit system's speed
                // value.
                speedText = String.valueOf(unitSystem.getSpeed(gpsTracking.getMetersPerSecond()));
                fontSize = 26;
                color = 0xFFFFFF00;
            }
            // Paused shows the same distance, speed, size and color as tracking; only the label
            // differs.
            case PAUSED -> {
                mileageLabel = "GPS Paused";
                mileageText = NumberUtils.toString(unitSystem.getMileage(gpsTracking.getMetersDriven()), 1);
                mileageUnitText = unitSystem.getLength();

                speedUnitText = unitSystem.getSpeed();

                speedText = String.valueOf(unitSystem.getSpeed(gpsTracking.getMetersPerSecond()));
                fontSize = 26;
                color = 0xFFFFFF00;
            }
            default -> {
                // An unfinished last trip takes priority over the odometer and daily-mileage
                // views, and its distance reads "0".
                if (trip != null && !trip.isFinished()) {
                    color = 0xFFFF4500;
                    mileageLabel = "Trip Not Ended";
                    mileageText = "0";
                    mileageUnitText = unitSystem.getLength();
                } else if (Preferences.isShowRecordedOdometer(context, appWidgetId)) {
                    color = 0xFF9DFF1F;
                    mileageLabel = "Odometer";
                    // With no trip yet the text is six zeros; otherwise the trip's end odometer is
                    // formatted with argument 6.
                    mileageText = trip == null ? "000000" : NumberUtils.toString(trip.endOdometer, 6);
                    mileageUnitText = "";
                    Intent adjustOdometerIntent = new Intent(context, MainActivity.class)
                            .putExtra("EXTRA_ADJUST_ODOMETER", true)
                            .setData(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.id.mi_adjust_odometer));
                    PendingIntent adjustOdometerPendingIntent = PendingIntent.getActivity(context, 0, adjustOdometerIntent, 0);
                    // Tapping either the number or its unit opens odometer adjustment.
                    rv.setOnClickPendingIntent(R.id.txt_appwidget_mileage_unit, adjustOdometerPendingIntent);
                    rv.setOnClickPendingIntent(R.id.txt_appwidget_mileage, adjustOdometerPendingIntent);
                } else {
                    color = 0xFF9DFF1F;
                    mileageLabel = "Mileage Today";
                    mileageText = String.valueOf(Trip.mileageToday(context));
                    mileageUnitText = unitSystem.getLength();
                }

                fontSize = 23;

                // Outside tracking, the speed row shows the last trip's activity in place of a
                // speed.
                speedUnitText = "Activity";

                if (trip != null && trip.category != null) {
                    // "Business" is shortened to "Biz"; any other category takes the substring
                    // from 0 to 3 plus a period, so "Personal" becomes "Per.".
                    speedText = trip.category.toString().equals("Business") ? "Biz" : (StringUtils.substring(trip.category.toString(), 0, 3) + ".");
                } else {
                    speedText = "N/A";
                }

                if (trip != null) {
                    Intent editTripIntent = new Intent(context, TripsActivity.class)
                            .putExtra("EXTRA_CHANGE_ACTIVITY", trip.getId().longValue())
                            .setData(Uri.parse("android.resource://" + context.getPackageName() + "/" + trip.getId()));
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, editTripIntent, 0);
                    rv.setOnClickPendingIntent(R.id.txt_appwidget_speed_unit, pendingIntent);
                    rv.setOnClickPendingIntent(R.id.txt_appwidget_speed, pendingIntent);
                }
            }
        }

        // if the trial has expired
        if (!Preferences.isPurchased(context, BillingProduct.executive_package) &&
                !Preferences.isNeverTried(context, BillingProduct.executive_package) &&
                Preferences.isTrialExpired(context, BillingProduct.executive_package)) {
            // This applies only when the package is not purchased, has been tried, and its trial
            // has expired; the speed row, color and font size keep the values set above.
            mileageLabel = "Trial Expired";
            mileageText = "";
            mileageUnitText = "";
        }

        rv.setTextViewText(R.id.txt_appwidget_mileage_title, mileageLabel);
        rv.setTextViewText(R.id.txt_appwidget_mileage, mileageText);
        rv.setTextViewText(R.id.txt_appwidget_mileage_unit, mileageUnitText);
        rv.setTextColor(R.id.txt_appwidget_mileage, color);
        // RemoteViews calls TextView.setTextSize by name with this float, which TextView reads as
        // sp.
        rv.setFloat(R.id.txt_appwidget_mileage, "setTextSize", fontSize);
        rv.setTextColor(R.id.txt_appwidget_mileage_unit, color);
        rv.setTextViewText(R.id.txt_appwidget_speed_unit, speedUnitText);
        rv.setTextViewText(R.id.txt_appwidget_speed, speedText);
        rv.setFloat(R.id.txt_appwidget_speed, "setTextSize", fontSize);

        Intent mainIntent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = ViewUtils.pendingIntentForActivity(context, mainIntent);
        rv.setOnClickPendingIntent(R.id.img_appwidget_main, pendingIntent);

        // if auto start gps, just stop it
        boolean isAutoStartGPS = Preferences.isAutoStartGPS(context, appWidgetId);
        // Both flags are read per widget id and travel as extras on the trips intent below.
        boolean isAutoSaveTrip = Preferences.isAutoSaveTrip(context, appWidgetId);
        boolean showPauseButton = false;

        PendingIntent startStopIntent;
        // When paused, the click sends RESUME to the same service class that started tracking, as
        // reported by gpsTracking.
        if (status == GPSTrackingStatus.PAUSED) {
            Intent playIntent = new Intent(context, gpsTracking.getStartedByService())
                    .putExtra(GPSTrackingService.Command.class.getName(), GPSTrackingService.Command.RESUME);
            startStopIntent = ViewUtils.pendingIntentForService(context, playIntent);
            showPauseButton = true;
        } else if (gpsTracking.getStartedByService() == MagicTripService.class && status == GPSTrackingStatus.TRACKING) {
            Intent stopIntent = new Intent(context, MagicTripService.class)
                    .putExtra(GPSTrackingService.Command.class.getName(), GPSTrackingService.Command.STOP);
            startStopIntent = ViewUtils.pendingIntentForService(context, stopIntent);
            showPauseButton = true;
        } else {
            // The fixed data URI keeps this intent apart from the other activity intents.
            // FLAG_CANCEL_CURRENT drops this widget's earlier pending intent, so the auto-start and
            // auto-save extras match the current preferences.
            Intent tripIntent = new Intent(context, TripsActivity.class)
                    .putExtra("EXTRA_FROM_APP_WIDGET", true)
                    .putExtra("EXTRA_AUTO_START_GPS", isAutoStartGPS)
                    .putExtra("EXTRA_AUTO_SAVE_TRIP", isAutoSaveTrip)
                    .setData(Uri.parse("android.resource://" + context.getPackageName() + "/2131099725"));
            startStopIntent = PendingIntent.getActivity(context, appWidgetId, tripIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        rv.setOnClickPendingIntent(R.id.img_appwidget_start_stop, startStopIntent);

        int startStopImage;

        // With auto-start on, the button shows stop while tracking and start otherwise; with it
        // off, a red or green light shows whether the last trip is still open.
        if (isAutoStartGPS) {
            startStopImage = status == GPSTrackingStatus.TRACKING ? R.drawable.ic_red_stop : R.drawable.widget_green_start;
        } else {
            if (trip != null && !trip.isFinished())
                startStopImage = R.drawable.widget_red_light;
            else
                startStopImage = R.drawable.widget_green_light;
        }

        rv.setImageViewResource(R.id.img_appwidget_start_stop, startStopImage);

        // the pause button is only shown alongside the stop image
        showPauseButton = startStopImage == R.drawable.ic_red_stop;
        // The flag is recomputed from the image here, so it is true only when auto-start is on and
        // the status is TRACKING.
        rv.setViewVisibility(R.id.img_appwidget_pause_resume, showPauseButton ? View.VISIBLE : View.GONE);
        if (showPauseButton) {
            rv.setImageViewResource(R.id.img_appwidget_pause_resume,
                    (status != GPSTrackingStatus.PAUSED) ? R.drawable.ic_red_pause : R.drawable.widget_green_start
            );
            // The PAUSE command is sent to whichever service class started tracking.
            Intent intent = new Intent(context, gpsTracking.getStartedByService())
                    .putExtra(GPSTrackingService.Command.class.getName(), GPSTrackingService.Command.PAUSE);

            pendingIntent = ViewUtils.pendingIntentForService(context, intent);
            rv.setOnClickPendingIntent(R.id.img_appwidget_pause_resume, pendingIntent);
        }

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        // Nothing reaches the home screen until this call; every setter above only records an
        // action on rv.
        widgetManager.updateAppWidget(appWidgetId, rv);
    }
}
