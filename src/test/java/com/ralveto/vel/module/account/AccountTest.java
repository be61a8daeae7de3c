/*
 * Drives the account and registration screens under Robolectric and checks what each user step
 * leaves in CommonPreferences and Preferences, and which dialog title appears. Helpers build a
 * fresh activity on each call, fill its fields and call the click handler directly. Each test sets
 * up its own order: call server(), create an account with register(app, ...), then let the screen
 * act. Server replies arrive asynchronously, so results are polled with await on a dialog title or
 * a view's text rather than asserted right after the click. Preferences written by an earlier step
 * within a test are what later steps read back.
 */
package com.ralveto.vel.module.account;

import static com.ralveto.appshared.web.WebApiTest.EMAIL;
import static com.ralveto.appshared.web.WebApiTest.register;
import static com.ralveto.vel.module.DialogDriver.await;
import static com.ralveto.vel.module.DialogDriver.ok;
import static com.ralveto.vel.module.DialogDriver.press;
import static com.ralveto.vel.module.DialogDriver.shown;
import static com.ralveto.vel.module.DialogDriver.title;
import static com.ralveto.vel.module.DialogDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.web.AbstractSyncResponse.SyncStatus;
import com.ralveto.appshared.web.Sync;
import com.ralveto.util.DigestUtils;
import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.module.purchase.PurchasesActivity;
import com.ralveto.web.PaymentPlan;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J-ACCT-LOGIN, J-ACCT-REGISTER, J-ACCT-LICENSE. */
public class AccountTest extends AppTestCase {

	/**
	 * Builds and sets up a new AccountActivity, fills email and password, and calls the login
	 * handler with a null view because no real click happens. The activity is returned so the
	 * caller can poll its views for the asynchronous outcome.
	 */
	private AccountActivity typeLogin(String email, String password) {
		AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
		((EditText) a.findViewById(R.id.txt_account_email)).setText(email);
		((EditText) a.findViewById(R.id.txt_account_password)).setText(password);
		a.onLoginButtonClick(null);
		return a;
	}

	@Test
	public void logInWithServerAccountThenLogOut() throws Exception {
		server();
		String hash = register(app, false);
		// The email is typed with padding and mixed case, yet the assertions below expect EMAIL to
		// be the stored address.
		AccountActivity a = typeLogin(" Driver@Example.com ", "secret1");
		TextView plan = a.findViewById(R.id.txt_account_plan);
		// The plan label changes only once the server has replied, so it is polled. BUSINESS is
		// the plan expected for the account register created.
		await(() -> plan.getText().toString().contains("Current Plan: " + PaymentPlan.BUSINESS));
		// The stored web password is the hash register returned, not the typed text.
		assertEquals(hash, CommonPreferences.getWebPassword());
		assertEquals(EMAIL, CommonPreferences.getUserEmail());
		assertEquals("Log out", ((Button) a.findViewById(R.id.btn_account_login)).getText().toString());
		assertTrue(title().endsWith(" Web Account Validated"));

		// A second click on the same button, now labelled Log out, logs out. It clears the stored
		// hash and turns the label back to Log in.
		a.onLoginButtonClick(null);
		assertNull(CommonPreferences.getWebPassword());
		assertEquals("Log in", ((Button) a.findViewById(R.id.btn_account_login)).getText().toString());
	}

	/** The forgot-password and pay-online pages get the email as it is, a plus sign included. */
	@Test
	public void webPagesGetTheEmailAsItIs() {
		// Drains the intents started during setup, so each started(a) below returns the page
		// opened by the click just made.
		AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
		while (started(a) != null) ;
		((EditText) a.findViewById(R.id.txt_account_email)).setText("driver+car@example.com");
		a.findViewById(R.id.lbl_account_forgot_password).performClick();
		assertEquals("driver+car@example.com", started(a).getData().getQueryParameter("email"));
		// The payment path is given the email through preferences, so it is stored before the
		// payment button is pressed.
		CommonPreferences.setUserEmail(app, "driver+car@example.com");
		a.onPaymentButtonClick(null);
		press(DialogInterface.BUTTON_NEUTRAL); // Pay online
		assertEquals("driver+car@example.com", started(a).getData().getQueryParameter("email"));
	}

	@Test
	public void loginErrorsKeepTheAppLoggedOut() throws Exception {
		// A blank password is refused locally and the title is set at once, before any server
		// exists, so no await is needed.
		typeLogin(EMAIL, "");
		assertEquals("Blank email or password", title());
		server();
		// With the server up but no account yet, the reply is Email Not Found. After register, a
		// wrong password gives Wrong Password, and neither case stores a web password.
		typeLogin(EMAIL, "secret1");
		await(() -> title().equals("Email Not Found"));
		register(app, false);
		typeLogin(EMAIL, "wrong1");
		await(() -> title().equals("Wrong Password"));
		assertNull(CommonPreferences.getWebPassword());
		// a 40-character password is taken as the hash itself
		String hash = DigestUtils.hash(EMAIL + "secret1", "SHA1");
		// SHA1 of EMAIL followed by secret1 matches the registered account, so the typed hash
		// validates and is stored unchanged.
		typeLogin(EMAIL, hash);
		await(() -> title().endsWith(" Web Account Validated"));
		assertEquals(hash, CommonPreferences.getWebPassword());
	}

	@Test
	public void aStoredPasswordTheServerNoLongerTakesIsCleared() throws Exception {
		server();
		register(app, true);
		// Stores the hash of a different password. Opening the account screen checks it with the
		// server, which refuses it, and the stored hash is then cleared.
		CommonPreferences.setWebPassword(app, DigestUtils.hash(EMAIL + "changed", "SHA1"));
		Robolectric.buildActivity(AccountActivity.class).setup();
		await(() -> title().equals("Check login failed"));
		assertNull(CommonPreferences.getWebPassword());
	}

	/**
	 * Opens a fresh account screen on each call, so the label reflects the current install time
	 * and licence flag.
	 */
	private String plan() {
		AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
		return ((TextView) a.findViewById(R.id.txt_account_plan)).getText().toString();
	}

	@Test
	public void loggedOutPlanComesFromTheTrialOrTheLicence() {
		// A fresh install is within the trial: the label reads BASIC with a trial end date, while
		// the stored plan is PERSONAL.
		assertTrue(plan().startsWith("Current Plan: BASIC\n(App Only, No Web)\nTrial ends on "));
		assertEquals(PaymentPlan.PERSONAL, CommonPreferences.getPaymentPlan());
		// Moves the first install time 31 days back. By the assertions that follow, this is past
		// the trial: both the label and the stored plan become FREE.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
				System.currentTimeMillis() - 31 * 24 * 3600 * 1000L;
		assertEquals("Current Plan: FREE\n(App Only, Limited Features)", plan());
		assertEquals(PaymentPlan.FREE, CommonPreferences.getPaymentPlan());
		// A validated licence brings back BASIC, now with a billing date instead of a trial end.
		Preferences.setLicenseValidated(app, true);
		assertTrue(plan().startsWith("Current Plan: BASIC\n(App Only, No Web)\nNext bill due on "));
	}

	/**
	 * Fills the registration form and passes a new Button as the clicked view. The button is
	 * returned so a caller can await it being enabled again before reading the outcome.
	 */
	private Button typeRegistration(String email, String password) {
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) a.findViewById(R.id.txt_register_first_name)).setText("Ann");
		((EditText) a.findViewById(R.id.txt_register_last_name)).setText("Lee");
		((EditText) a.findViewById(R.id.txt_register_email)).setText(email);
		((EditText) a.findViewById(R.id.txt_register_password)).setText(password);
		Button button = new Button(a);
		a.onRegisterButtonClick(button);
		return button;
	}

	@Test
	public void registerReachesServerAndStoresCredentials() throws Exception {
		server();
		// Five characters is one short of the six the message asks for, so registration is refused
		// locally, and checkLogin confirms the server has no such account.
		typeRegistration(EMAIL, "12345");
		assertEquals("No Password (at least 6 characters long)", title());
		assertEquals(SyncStatus.EMAIL_NOT_FOUND, Sync.checkLogin(app, EMAIL, DigestUtils.hash(EMAIL + "12345", "SHA1")));

		// The mixed-case email registers and is stored as EMAIL. The stored password is SHA1 of
		// EMAIL plus the password, and the account gets the BUSINESS plan.
		typeRegistration("Driver@Example.com", "secret1");
		await(() -> title().equals("Successfully Registered"));
		assertEquals(EMAIL, CommonPreferences.getUserEmail());
		assertEquals(DigestUtils.hash(EMAIL + "secret1", "SHA1"), CommonPreferences.getWebPassword());
		assertEquals(PaymentPlan.BUSINESS, CommonPreferences.getPaymentPlan());
		assertEquals(SyncStatus.DONE, Sync.checkLogin(app));
		// Dismissing the success dialog leads straight to a Data Push dialog.
		ok();
		assertEquals("Data Push", title());

		// Registering the same email again fails on the server. The test waits for the button to
		// be enabled before checking the failure title and message.
		Button button = typeRegistration(EMAIL, "secret1");
		await(button::isEnabled);
		assertEquals("Registration failed", title());
		assertTrue(shadowOf(shown()).getMessage().toString().contains("Email already registered"));
	}

	/**
	 * Opens the legacy dialog and takes its negative button, the licence-key path. It types the
	 * email, then the four dash-separated groups into the four fields. A key with fewer than four
	 * groups makes parts[i] throw.
	 */
	private void enterLicense(AccountActivity a, String email, String key) {
		a.findViewById(R.id.lbl_account_legacy).performClick();
		press(DialogInterface.BUTTON_NEGATIVE);
		type(R.id.txt_email_account, email);
		String[] parts = key.split("-");
		int[] ids = {R.id.txt_license_1, R.id.txt_license_2, R.id.txt_license_3, R.id.txt_license_4};
		for (int i = 0; i < 4; i++) type(ids[i], parts[i]);
		ok();
	}

	@Test
	public void legacyLinkOffersPurchasesOrALicenseKeyAndRefusesAWrongKey() {
		// Drains the intents started during setup, so started(a) below sees only what the legacy
		// dialog opens.
		AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
		while (started(a) != null) ;
		a.findViewById(R.id.lbl_account_legacy).performClick();
		// The positive button of the legacy dialog opens PurchasesActivity.
		ok();
		assertEquals(PurchasesActivity.class.getName(), started(a).getComponent().getClassName());

		// A well-formed but unknown key is refused, and the licence stays unvalidated.
		enterLicense(a, "owner@example.com", "ABCD-EFGH-IJKL-MNOP");
		assertEquals("Licence Key Invalid", title());
		assertFalse(Preferences.isLicenseValidated(app));
	}
}
