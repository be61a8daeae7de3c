/*
 * Lets billing helpers and the purchase observer reach an activity's billing service, support flag
 * and purchase callback.
 */
package com.ralveto.vel.billing;

import com.ralveto.vel.domain.BillingProduct;
import com.ralveto.vel.domain.PurchaseStatus;

public interface BillingActivity {
	BillingService getBillingService();
	boolean isBillingSupported();
	void setBillingSupported(boolean billingSupported);
	public void onPurchaseDone(BillingProduct product, PurchaseStatus status, String developerPayload);
}
