/*
 * Configuration screen shown when a widget is placed. It reads the widget id from the launching
 * intent and saves the per-widget choices on OK. It then draws the widget through the subclass's
 * provider and returns the id as the result.
 */
package com.ralveto.vel.appwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;

public abstract class WidgetConfigure extends Activity {
	private int appWidgetId = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set first, so leaving by back or cancel reports RESULT_CANCELED and the host drops the
		// widget.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.appwidget_configure);
		
		if(getIntent().getExtras() != null) 
			appWidgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		// appWidgetId starts at 0, the value of INVALID_APPWIDGET_ID, so an intent with no extras
		// also ends the screen.
		if(appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) finish();
	}
	
	public void onOKButtonClick(View v) {
		boolean isAutoStart = ((RadioButton) findViewById(R.id.rad_appwidget_config_automatic)).isChecked();
		Preferences.setAutoStartGPS(this, appWidgetId, isAutoStart);

		boolean isAutoSave = ((CheckBox) findViewById(R.id.chk_appwidget_config_save_and_close_form)).isChecked();
		Preferences.setAutoSaveTrip(this, appWidgetId, isAutoSave);
		
		boolean isShowRecordedOdometer = ((RadioButton) findViewById(R.id.rad_appwidget_config_recorded_odometer)).isChecked();
		Preferences.setShowRecordedOdometer(this, appWidgetId, isShowRecordedOdometer);
		
		// Draws the widget now with the saved settings, before the result is returned.
		getWidgetProvider().onUpdate(this, appWidgetId);

		setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
		finish();
	}

	public void onCancelButtonClick(View v) {
		finish();
	}
	
	protected abstract WidgetProvider getWidgetProvider();
}
