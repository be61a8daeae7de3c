/*
 * Lists the purchase states and uses them to decide whether a purchase counts and which status
 * icon a product shows. Two fixed cutoff instants are checked against the device clock on every
 * call.
 */
package com.ralveto.vel.domain;

import android.content.Context;

import com.ralveto.util.DateUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;

public enum PurchaseStatus {
	Purchased,
	Cancelled,
	Refunded;

    private static final long NEW_PRICING_DATE = DateUtils.getDate(2014, 7, 1).getTime();
    private static final long APP_PURCHASE_DISABLE_DATE = DateUtils.getDate(2015, 7, 1).getTime();
    public static boolean isNewPricing() { return System.currentTimeMillis() > NEW_PRICING_DATE; }
    public static boolean isAppPurcaseDisabled() { return System.currentTimeMillis() > APP_PURCHASE_DISABLE_DATE; }

    public static boolean isValidPurchase(PurchaseStatus status) {
		// A refunded purchase still counts as valid. Cancelled and null do not.
		return status == Purchased
				|| status == Refunded;
	}

	/**
	 * Returns 0 for no icon. With no stored status the web-coverage icon appears only when logged
	 * in. A purchased subscription shows as subscribed or expired depending on
	 * Preferences.isPurchased.
	 */
	public static int getResourceId(Context context, BillingProduct product) {
		PurchaseStatus status = Preferences.getPurchaseStatus(context, product);
		if (status == null) {
			return Preferences.isLoggedIn() ? R.drawable.ic_purchase_web_covered : 0; // Indicate web app coverage if logged in. 
		} else {
			switch (status) {
			case Refunded:
				return R.drawable.ic_purchase_refunded;
			case Cancelled:
				return R.drawable.ic_purchase_canceled;
			case Purchased:
				if (product.isSubscription()) {
					return Preferences.isPurchased(context, product, true) ? R.drawable.ic_purchase_subscribed : R.drawable.ic_purchase_expired;
				} else {
					return R.drawable.ic_purchase_purchased;
				}
			default:
				break;
			}
		}
		return 0;
	}
}
