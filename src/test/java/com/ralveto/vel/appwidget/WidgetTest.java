/*
 * Drives the home screen widgets through Robolectric's AppWidgetManager shadow. Each widget is
 * created for a provider class and layout, and its rendered view is read back. Clicks on the
 * start/stop image are then checked for the activity or service they start. The tests cover the
 * start button on all three widget sizes, and how a magic-trip tracking session and an expired
 * executive trial change the title. They also check that WidgetConfigure2x2 stores its options
 * under the widget's id.
 */
package com.ralveto.vel.appwidget;

import static com.ralveto.vel.module.gpstracking.Fixes.startedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.GPSTracking;
import com.ralveto.vel.domain.GPSTrackingStatus;
import com.ralveto.vel.module.autostart.MagicTripService;
import com.ralveto.vel.module.gpstracking.GPSTrackingService.Command;
import com.ralveto.vel.module.trip.TripsActivity;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J-WID, J-WID-CONF: the home screen widgets and their configuration. */
public class WidgetTest extends AppTestCase {
	private View widget(Class<? extends WidgetProvider> provider, int layout) {
		AppWidgetManager m = AppWidgetManager.getInstance(app);
		// createWidget returns a new widget id and getViewFor returns that widget's view, so every
		// call adds another widget.
		return shadowOf(m).getViewFor(shadowOf(m).createWidget(provider, layout));
	}

	private static String title(View widget) {
		// All three layouts use the same title view id, so one helper reads any widget's title.
		return ((TextView) widget.findViewById(R.id.txt_appwidget_mileage_title)).getText().toString();
	}

	private Intent clickStartStop(View widget) {
		widget.findViewById(R.id.img_appwidget_start_stop).performClick();
		// The start is read from the application's shadow, which returns and removes the intent.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void startButtonOpensTripsFromEachWidget() {
		View w1 = widget(WidgetProvider1x1.class, R.layout.appwidget_layout_1x1);
		View w2 = widget(WidgetProvider2x2.class, R.layout.appwidget_layout_2x2);
		View w4 = widget(WidgetProvider4x1.class, R.layout.appwidget_layout_4x1);
		assertEquals("Start Trip", title(w1));
		// The 1x1 and 2x2 widgets show different idle titles; the 4x1 title is not checked.
		assertEquals("Mileage Today", title(w2));
		for (View w : new View[] { w1, w2, w4 }) {
			Intent i = clickStartStop(w);
			assertEquals(TripsActivity.class.getName(), i.getComponent().getClassName());
			// Both extras must be present and true; a widget that sends only one of them fails the
			// test.
			assertTrue(i.getBooleanExtra("EXTRA_FROM_APP_WIDGET", false) && i.getBooleanExtra("EXTRA_AUTO_START_GPS", false));
		}
	}

	@Test
	public void magicTrackingAndExpiredTrialChangeTheWidgets() {
		GPSTracking tracking = new GPSTracking(app);
		// Status and starting service are set before the widget is created, so its first rendering
		// already shows the tracking state.
		tracking.setStatus(GPSTrackingStatus.TRACKING);
		tracking.setStartedByService(MagicTripService.class);
		View w2 = widget(WidgetProvider2x2.class, R.layout.appwidget_layout_2x2);
		assertEquals("GPS Tracking", title(w2));
		w2.findViewById(R.id.img_appwidget_start_stop).performClick();
		// While a magic trip is tracking, the button sends STOP to MagicTripService rather than
		// opening trips. The command travels under the Command class name as its extra key.
		assertEquals(Command.STOP, startedService(MagicTripService.class).getSerializableExtra(Command.class.getName()));

		// 31 days in milliseconds, computed in long; it puts the trial start past its expiry as in
		// PreferencesGateTest.
		Preferences.setDate(app, "executive_package_start_use", new Date(System.currentTimeMillis() - 31 * 86400000L));
		// The existing widget is redrawn only through updateAllWidgets. The 1x1 created below gets
		// the expired title on its first rendering.
		WidgetProvider.updateAllWidgets(app);
		assertEquals("Trial Expired", title(w2));
		assertEquals("Trial Expired", title(widget(WidgetProvider1x1.class, R.layout.appwidget_layout_1x1)));
	}

	@Test
	public void configureStoresWidgetOptions() {
		AppWidgetManager m = AppWidgetManager.getInstance(app);
		// This id is passed as EXTRA_APPWIDGET_ID, so the configuration writes options under it
		// and they are read back by the same id.
		int id = shadowOf(m).createWidget(WidgetProvider2x2.class, R.layout.appwidget_layout_2x2);
		Activity a = Robolectric.buildActivity(WidgetConfigure2x2.class,
				new Intent(app, WidgetConfigure2x2.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		((RadioButton) a.findViewById(R.id.rad_appwidget_config_recorded_odometer)).setChecked(true);
		// The click toggles the check box; afterwards the widget's auto-save option reads false.
		a.findViewById(R.id.chk_appwidget_config_save_and_close_form).performClick();
		((WidgetConfigure) a).onOKButtonClick(null);

		assertTrue(Preferences.isAutoStartGPS(app, id));
		assertFalse(Preferences.isAutoSaveTrip(app, id));
		assertTrue(Preferences.isShowRecordedOdometer(app, id));
		// A RESULT_OK that carries the widget id is what the launcher expects from a widget
		// configuration activity before it adds the widget.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(a.isFinishing());
		// The title follows the recorded-odometer choice as soon as the activity closes.
		assertEquals("Odometer", title(shadowOf(m).getViewFor(id)));
	}
}
