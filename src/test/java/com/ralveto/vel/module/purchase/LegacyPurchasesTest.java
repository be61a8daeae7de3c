/*
 * Checks that the power user package now counts as retired: the purchases screen says so and a
 * refresh wipes the stored status. The test first stores a Purchased status through Preferences,
 * then opens PurchasesActivity. The retirement dialog shows once on open and again on a row click.
 * The refresh handler shows a toast and leaves every BillingProduct with a null status, so
 * isPurchased turns false even for a product recorded as bought.
 */
package com.ralveto.vel.module.purchase;

import static com.ralveto.vel.module.DialogDriver.ok;
import static com.ralveto.vel.module.DialogDriver.shown;
import static com.ralveto.vel.module.DialogDriver.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.domain.BillingProduct;
import com.ralveto.vel.domain.PurchaseStatus;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** J-PURCH-LEGACY. */
public class LegacyPurchasesTest extends AppTestCase {

	@Test
	public void purchasesAreRetiredAndRefreshClearsTheirStatus() {
		// A real Purchased entry is stored first, so the null checks after the refresh prove the
		// status was cleared and not simply never set.
		Preferences.setPurchaseStatus(app, BillingProduct.power_user_package, PurchaseStatus.Purchased, new Date());
		assertTrue(Preferences.isPurchased(app, BillingProduct.power_user_package));
		PurchasesActivity a = Robolectric.buildActivity(PurchasesActivity.class).setup().get();
		assertEquals("App Purchase Retired", title());
		// The retirement dialog opens with the screen and must be dismissed before the list can be
		// clicked; the same title shows again after the click.
		ok();
		ListView list = a.getListView();
		assertTrue(list.getCount() > 0);
		list.performItemClick(null, 0, 0);
		assertTrue(shown().isShowing());
		assertEquals("App Purchase Retired", title());

		a.onRefreshPurchaseButtonClick(null);
		assertEquals("Refreshing Purchase Status...", ShadowToast.getTextOfLatestToast());
		// Every product is checked, not only the one set above, so the refresh must clear all of
		// them.
		for (BillingProduct product : BillingProduct.values()) {
			assertNull(Preferences.getPurchaseStatus(app, product));
		}
		assertFalse(Preferences.isPurchased(app, BillingProduct.power_user_package));
	}
}
