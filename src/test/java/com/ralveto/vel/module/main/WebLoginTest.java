/*
 * Covers the login screen, automatic login from a link or an install referrer, and the login check
 * that MainActivity runs on each start, all against the local test server that server() starts.
 * register creates the account for EMAIL and returns its password hash. Tests compare that hash
 * with the stored password to tell which login stored it. runSetup marks the weekly report as
 * already sent today so the start-up task skips it. dialog and title find the dialogs the start-up
 * task and the screens show, and next reads the next started intent. The while loops drain intents
 * started during creation.
 */
package com.ralveto.vel.module.main;

import static com.ralveto.appshared.web.WebApiTest.EMAIL;
import static com.ralveto.appshared.web.WebApiTest.register;
import static com.ralveto.vel.module.DialogDriver.await;
import static com.ralveto.vel.module.DialogDriver.ok;
import static com.ralveto.vel.module.DialogDriver.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.domain.AutoStartOption;
import com.ralveto.util.DigestUtils;
import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;
import com.ralveto.vel.module.account.AccountActivity;
import com.ralveto.web.PaymentPlan;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** J-ACCT-ORGLOGIN, J-ACCT-AUTO, J-START-CHECKS (the start-up login check). */
public class WebLoginTest extends AppTestCase {
	@Override
	protected boolean runSetup() {
		// the weekly report of the start-up task goes to the vendor's host: sent today
		CommonPreferences.setDate(app, "LAST_SEND_MOBILE_USER_INFO", new Date());
		// True, so the app is set up before each test.
		return true;
	}

	/** The dialog with this title among those shown (the start-up task shows others too). */
	private static AlertDialog dialog(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Returns the first AlertDialog shown in this test whose title matches exactly, or
			// null if none does.
			if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return (AlertDialog) d;
		}
		return null;
	}

	private String next(android.app.Activity a) {
		Intent i = started(a);
		// An intent with no component, such as one that opens a web page, is identified by its
		// data string instead of a class name.
		return i == null ? null : i.getComponent() == null ? i.getDataString() : i.getComponent().getClassName();
	}

	@Test
	public void orgLoginScreen() throws Exception {
		server();
		register(app, false);
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		while (started(a) != null) ;
		a.onSignupButtonClick(null);
		ok();
		// Sign-up and join each confirm a dialog and then open a page given by its data string.
		assertEquals("https://mileage-vendor.example/web/organization/create", next(a));
		a.onJoinButtonClick(null);
		ok();
		assertEquals("https://mileage-vendor.example/web/organization/search", next(a));

		((EditText) a.findViewById(R.id.txt_login_email)).setText("Driver@Example.com");
		((EditText) a.findViewById(R.id.txt_login_password)).setText("secret1");
		a.onLoginButtonClick(null);
		Button login = a.findViewById(R.id.btn_login_login);
		await(() -> login.getText().toString().startsWith("Done"));
		assertEquals(EMAIL, CommonPreferences.getUserEmail());
		// Once the button shows "Done", a second click opens Main and the login screen finishes.
		a.onLoginButtonClick(null);
		assertEquals(MainActivity.class.getName(), next(a));
		assertTrue(a.isFinishing());
	}

	@Test
	public void personalPlanGoesToMain() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		while (started(a) != null) ;
		a.onTryButtonClick(null);
		assertTrue(title().endsWith(" Personal Plan"));
		ok();
		assertEquals(MainActivity.class.getName(), next(a));
	}

	private Trip trip() {
		Trip trip = new Trip(app);
		trip.vehicle = new Vehicle(app);
		// Saving without sync leaves serverId null, so a non-null serverId later shows that a sync
		// ran.
		trip.vehicle.saveWithoutSync();
		trip.date = new Date();
		trip.endOdometer = 12;
		trip.saveWithoutSync();
		return trip;
	}

	private boolean synced(Trip trip) {
		// Reloads the trip from storage, because the sync writes serverId to the stored row and
		// not to this object.
		trip.reload();
		return trip.serverId != null;
	}

	@Test
	public void automaticLoginFromLinkLogsInAndSyncs() throws Exception {
		server();
		AutomaticLoginActivity auto = Robolectric.buildActivity(AutomaticLoginActivity.class,
				new Intent().putExtra("email", EMAIL)).setup().get();
		Intent main = started(auto);
		assertTrue(auto.isFinishing());
		// The automatic-login screen only passes the email on to Main in EXTRA_AUTO_LOGIN_EMAIL
		// and then finishes.
		assertEquals(EMAIL, main.getStringExtra(MainActivity.EXTRA_AUTO_LOGIN_EMAIL));

		Robolectric.buildActivity(MainActivity.class, main).setup();
		await(() -> dialog("Log in failed " + EMAIL) != null);
		// Before the account exists, the login fails and no password is stored.
		assertNull(CommonPreferences.getWebPassword());

		String hash = register(app, false);
		Trip trip = trip();
		Robolectric.buildActivity(MainActivity.class, main).setup();
		// With the account registered, the same intent logs in, stores the account's hash and the
		// BUSINESS plan, and syncs the trip.
		await(() -> dialog("Setup Complete") != null);
		assertEquals(hash, CommonPreferences.getWebPassword());
		assertEquals(PaymentPlan.BUSINESS, CommonPreferences.getPaymentPlan());
		assertTrue(synced(trip));
		dialog("Setup Complete").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Confirming "Setup Complete" sets the auto-start option to Magic.
		assertEquals(AutoStartOption.Magic, Preferences.getAutoStartOption(app));
	}

	@Test
	public void installReferrerLogsInAndSyncs() throws Exception {
		server();
		String hash = register(app, false);
		Trip trip = trip();
		// The referrer carries the email as a query parameter, and the broadcast alone leads to a
		// login and a sync.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "email=" + EMAIL + "&utm_source=web"));
		await(() -> synced(trip));
		assertEquals(hash, CommonPreferences.getWebPassword());
		assertEquals(EMAIL, CommonPreferences.getUserEmail());
	}

	@Test
	public void startUpLoginCheck() throws Exception {
		server();
		// an account the server doesn't know: the password is cleared, and the account screen offered
		CommonPreferences.setUserEmail(app, EMAIL);
		// The stored password is a SHA1 hash of the email followed by the password.
		CommonPreferences.setWebPassword(app, DigestUtils.hash(EMAIL + "secret1", "SHA1"));
		CommonPreferences.setPaymentPlan(app, PaymentPlan.BUSINESS);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> title().equals("Email Not Found"));
		assertNull(CommonPreferences.getWebPassword());
		while (started(main) != null) ;
		ok();
		// Confirming the "Email Not Found" dialog opens AccountActivity.
		assertEquals(AccountActivity.class.getName(), next(main));

		// a wrong password: the password-less login stores the account's own
		String hash = register(app, false);
		CommonPreferences.setWebPassword(app, DigestUtils.hash(EMAIL + "old", "SHA1"));
		// Clearing the date of the last check lets the next start run the login check again.
		CommonPreferences.setDate(app, "LAST_CHECK_WEB_LOGIN", null);
		Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> hash.equals(CommonPreferences.getWebPassword()));
	}
}
