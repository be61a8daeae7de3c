/*
 * Checks the purchase gates in Preferences and BillingActivityUtils. It covers which purchase
 * statuses and dates count as bought, and how a bundle, a validated licence or a stored web
 * password counts as a purchase. It also checks when a trial starts and expires, and which
 * upgrade, try and expired dialogs the gates show and what their buttons do. Every test starts
 * from the fresh app that AppTestCase sets up. logOut() clears the web password that the first
 * test stores.
 */
package com.ralveto.vel;

import static com.ralveto.vel.domain.BillingProduct.bundled_package;
import static com.ralveto.vel.domain.BillingProduct.cloud_storage;
import static com.ralveto.vel.domain.BillingProduct.executive_package;
import static com.ralveto.vel.domain.BillingProduct.power_user_package;
import static com.ralveto.vel.domain.BillingProduct.reports_2013;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.vel.billing.BillingActivityUtils;
import com.ralveto.vel.domain.PurchaseStatus;
import com.ralveto.vel.module.account.AccountActivity;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Section 0: purchase, licence and trial gates. */
public class PreferencesGateTest extends AppTestCase {
	/**
	 * One day in milliseconds. The long type keeps later multiplications out of int range.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	private static Date daysAgo(int days) {
		// days * DAY is computed in long because DAY is long. For example, 500 days is
		// 43,200,000,000 ms, far beyond the int range.
		return new Date(System.currentTimeMillis() - days * DAY);
	}

	@After
	public void logOut() {
		CommonPreferences.setWebPassword(app, null);
	}

	@Test
	public void purchasedByStatusBundlePeriodLicenceOrLogin() {
		assertFalse(Preferences.isPurchased(app, power_user_package));
		Preferences.setPurchaseStatus(app, power_user_package, PurchaseStatus.Cancelled, new Date());
		// A Cancelled status does not count as a purchase, but a Refunded one does, as the next
		// assertion shows.
		assertFalse(Preferences.isPurchased(app, power_user_package));
		Preferences.setPurchaseStatus(app, power_user_package, PurchaseStatus.Refunded, new Date());
		assertTrue(Preferences.isPurchased(app, power_user_package));
		// A power_user_package status also passes the report check for 2012.
		assertTrue(Preferences.isReportPurchased(app, 2012));
		// A null status and null date clear the record for the product.
		Preferences.setPurchaseStatus(app, power_user_package, null, null);
		Preferences.setPurchaseStatus(app, reports_2013, PurchaseStatus.Purchased, new Date());
		assertTrue(Preferences.isReportPurchased(app, 2013));
		// A reports_2013 purchase passes only for the 2013 report.
		assertFalse(Preferences.isReportPurchased(app, 2014));

		// The cloud subscription runs a year from its latest purchase date.
		Preferences.setPurchaseStatus(app, cloud_storage, PurchaseStatus.Purchased, daysAgo(400));
		// 400 days ago is more than a year back, so the subscription has run out.
		assertFalse(Preferences.isPurchased(app, cloud_storage));
		Preferences.setPurchaseStatus(app, cloud_storage, PurchaseStatus.Purchased, daysAgo(300));
		Preferences.setPurchaseStatus(app, cloud_storage, PurchaseStatus.Purchased, daysAgo(500));
		// The call with the 500-day date does not push the latest date back, so 300 days ago is
		// kept and the subscription is still within its year.
		assertTrue(Preferences.isPurchased(app, cloud_storage));
		Preferences.setPurchaseStatus(app, cloud_storage, null, null);

		// A bundle covers the others, unless bundles are ignored.
		Preferences.setPurchaseStatus(app, bundled_package, PurchaseStatus.Purchased, daysAgo(10));
		assertTrue(Preferences.isPurchased(app, executive_package));
		assertTrue(Preferences.isPurchased(app, cloud_storage));
		// Passing true as the third argument ignores the bundle, so neither product counts without
		// a purchase of its own.
		assertFalse(Preferences.isPurchased(app, cloud_storage, true));
		assertFalse(Preferences.isPurchased(app, executive_package, true));

		Preferences.setLicenseValidated(app, true);
		// A validated licence counts even when bundles are ignored.
		assertTrue(Preferences.isPurchased(app, executive_package, true));
		Preferences.setLicenseValidated(app, false);
		CommonPreferences.setWebPassword(app, "0123456789012345678901234567890123456789");
		// With the licence off again, a stored 40-character web password alone passes
		// cloud_storage with bundles ignored.
		assertTrue(Preferences.isPurchased(app, cloud_storage, true));
	}

	@Test
	public void trialStartsOnFirstCheckAndExpiresAfterItsDays() {
		assertTrue(Preferences.isNeverTried(app, executive_package));
		// The first isTrialExpired call starts the trial, so the following isNeverTried returns
		// false. Swapping these two lines would change the results.
		assertFalse(Preferences.isTrialExpired(app, executive_package));
		assertFalse(Preferences.isNeverTried(app, executive_package));
		// executive_package_start_use holds the trial start. 29 days ago is still within the trial
		// and 31 days ago is past it, so the limit lies between the two.
		Preferences.setDate(app, "executive_package_start_use", daysAgo(29));
		assertFalse(Preferences.isTrialExpired(app, executive_package));
		Preferences.setDate(app, "executive_package_start_use", daysAgo(31));
		assertTrue(Preferences.isTrialExpired(app, executive_package));
	}

	@Test
	public void gatesShowUpgradeTryAndExpiredDialogs() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		while (started(activity) != null) ; // the Main that setup opened
		// For a product that has not been bought, the gate returns false and shows its upgrade
		// dialog.
		assertFalse(BillingActivityUtils.checkAndPurchase(activity, null, power_user_package, "Reports", "Upgrade?"));
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The dialog's positive button leads to AccountActivity.
		assertEquals(AccountActivity.class.getName(), started(activity).getComponent().getClassName());

		final boolean[] tried = {false};
		// Returns true while the try dialog is up; the runnable runs only when the negative button
		// is pressed.
		assertTrue(BillingActivityUtils.checkTrialAndPurchase(activity, null, executive_package, "widgets", () -> tried[0] = true, null));
		AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Try widgets", shadowOf(gate).getTitle());
		gate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(tried[0]);
		// Once the trial has begun, the gate passes (returns false) and shows no new dialog; the
		// latest dialog is still the same object.
		assertFalse(BillingActivityUtils.checkTrialAndPurchase(activity, null, executive_package, "widgets"));
		assertSame(gate, ShadowAlertDialog.getLatestAlertDialog());

		// Moving the start date back past the trial length makes the next check show the expired
		// dialog.
		Preferences.setDate(app, "executive_package_start_use", daysAgo(31));
		assertTrue(BillingActivityUtils.checkTrialAndPurchase(activity, null, executive_package, "widgets"));
		gate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Trial Period Expired", shadowOf(gate).getTitle());
		gate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Pressing the negative button on the expired dialog finishes the host activity.
		assertTrue(activity.isFinishing());
	}
}
