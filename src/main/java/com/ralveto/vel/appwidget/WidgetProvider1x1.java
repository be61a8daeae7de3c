/*
 * Draws the 1x1 widget from the current tracking state and the per-widget preferences. The widget
 * has a title, a start/stop button whose image and tap action follow the tracking status, and a
 * pause button shown only while auto-started tracking runs. The static update is called from
 * WidgetProvider.updateAllWidgets and, through onUpdate, from the configuration screen.
 */
package com.ralveto.vel.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.BillingProduct;
import com.ralveto.vel.domain.GPSTracking;
import com.ralveto.vel.domain.GPSTrackingStatus;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.module.autostart.MagicTripService;
import com.ralveto.vel.module.gpstracking.GPSTrackingService;
import com.ralveto.vel.module.trip.TripsActivity;

public class WidgetProvider1x1 extends WidgetProvider {

	@Override
	protected void onUpdate(Context context, int appWidgetId) {
		update(context, appWidgetId);
	}

	public static void update(Context context, int appWidgetId) {
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.appwidget_layout_1x1);
		
		Preferences.refresh(context, false);
		GPSTracking gpsTracking = new GPSTracking(context);
		GPSTrackingStatus status = gpsTracking.getStatus();
		boolean isAutoStart = Preferences.isAutoStartGPS(context, appWidgetId);
		boolean isAutoSave = Preferences.isAutoSaveTrip(context, appWidgetId);
		Trip trip = Trip.lastTrip(context);
		
		String label;
		// When the status is neither tracking nor paused, an unfinished last trip shows "Trip Not
		// Ended" and anything else shows "Start Trip".
		switch (status){
		case TRACKING:
			label = "GPS Tracking";
			break;
		case PAUSED:
			label = "GPS Paused";
			break;
		default:
			if(trip != null && !trip.isFinished()) label = "Trip Not Ended";
			else label = "Start Trip";
			break;
		}
		
		// The label shows if the executive package is bought, never tried, or still in its trial;
		// only an expired, unbought trial shows "Trial Expired", and the tap actions below are set
		// either way.
		if(Preferences.isPurchased(context, BillingProduct.executive_package) || Preferences.isNeverTried(context, BillingProduct.executive_package) || !Preferences.isTrialExpired(context, BillingProduct.executive_package)){
			updateViews.setTextViewText(R.id.txt_appwidget_mileage_title, label);    	
		}else{
			updateViews.setTextViewText(R.id.txt_appwidget_mileage_title, "Trial Expired");
		}		
		
		// When paused, a tap sends RESUME to the service that started tracking. When
		// MagicTripService is tracking, it sends STOP to that service. In any other case, a tap
		// opens TripsActivity with this widget's flags.
		if(status == GPSTrackingStatus.PAUSED){ 
			updateViews.setOnClickPendingIntent(R.id.img_appwidget_start_stop, ViewUtils.pendingIntentForService(context, new Intent(context, gpsTracking.getStartedByService())
				.putExtra(GPSTrackingService.Command.class.getName(), GPSTrackingService.Command.RESUME)));
		} else if(gpsTracking.getStartedByService() == MagicTripService.class && status == GPSTrackingStatus.TRACKING){
			updateViews.setOnClickPendingIntent(R.id.img_appwidget_start_stop, ViewUtils.pendingIntentForService(context, new Intent(context, MagicTripService.class)
				.putExtra(GPSTrackingService.Command.class.getName(), GPSTrackingService.Command.STOP)));
		} else{
			// Using the widget id as the request code keeps one pending intent per widget.
			updateViews.setOnClickPendingIntent(R.id.img_appwidget_start_stop, PendingIntent.getActivity(context, appWidgetId
				, new Intent(context, TripsActivity.class).putExtra("EXTRA_FROM_APP_WIDGET", true).putExtra("EXTRA_AUTO_START_GPS", isAutoStart).putExtra("EXTRA_AUTO_SAVE_TRIP", isAutoSave)
				.setData(Uri.parse("android.resource://" + context.getPackageName() + "/2131099723")), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		
		int startStopImage;
		// With auto start on, TRACKING shows the stop icon and any other status shows the green
		// start. With it off, an unfinished last trip shows the red light and anything else the
		// green light.
		if(isAutoStart){
			if (status == GPSTrackingStatus.TRACKING) {
				startStopImage = R.drawable.ic_red_stop;
			} else {
				startStopImage = R.drawable.widget_green_start;
			}
		} else{
			if (trip != null && !trip.isFinished()) {
				startStopImage = R.drawable.widget_red_light;
			} else {
				startStopImage = R.drawable.widget_green_light;
			}
		}
		updateViews.setImageViewResource(R.id.img_appwidget_start_stop, startStopImage);
		
		// The pause button shows only with the stop icon, that is, with auto start on and status
		// TRACKING; a tap sends PAUSE to the service that started tracking.
		boolean isPause = startStopImage == R.drawable.ic_red_stop;
		updateViews.setViewVisibility(R.id.img_appwidget_pause_resume, isPause ? View.VISIBLE : View.GONE);
		if(isPause){
			updateViews.setImageViewResource(R.id.img_appwidget_pause_resume, status == GPSTrackingStatus.PAUSED ? R.drawable.widget_green_start : R.drawable.ic_red_pause);
			updateViews.setOnClickPendingIntent(R.id.img_appwidget_pause_resume, ViewUtils.pendingIntentForService(context, new Intent(context, gpsTracking.getStartedByService())
				.putExtra(GPSTrackingService.Command.class.getName(), GPSTrackingService.Command.PAUSE)));
		}
		
		AppWidgetManager.getInstance(context.getApplicationContext()).updateAppWidget(appWidgetId, updateViews);
	}
}
