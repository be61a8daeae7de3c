/*
 * Base expandable-list screen that owns one BillingService and one purchase observer for its
 * lifetime. Creation sets up the service, registers the observer with ResponseHandler and reads
 * the initial billing support. Each start registers the observer again, and destruction
 * unregisters it and unbinds the service. After a valid purchase, it turns on backup preferences
 * for the products that include them.
 */
package com.ralveto.vel.billing;

import android.app.ExpandableListActivity;
import android.os.Bundle;
import android.os.Handler;

import com.ralveto.vel.Preferences;
import com.ralveto.vel.domain.BillingCategory;
import com.ralveto.vel.domain.BillingProduct;
import com.ralveto.vel.domain.PurchaseStatus;

/** An ExpandableListActivity that supports in-app billing
 */
public abstract class ExpandableListBillingActivity extends ExpandableListActivity implements BillingActivity {
    
    private BillingService billingService;
    private BillingPurchaseObserver billingObserver;
    /**
     * Starts from checkBillingSupported in onCreate and can be overwritten later through
     * setBillingSupported, which the observer calls.
     */
    private boolean billingSupported;
    
    /* (non-Javadoc)
     * @see com.ralveto.vel.billing.BillingActivity#getBillingService()
     */
	public BillingService getBillingService() {
		return billingService;
	}

    /* (non-Javadoc)
     * @see com.ralveto.vel.billing.BillingActivity#isBillingSupported()
     */
	public boolean isBillingSupported() {
		return billingSupported;
	}
	/* (non-Javadoc)
	 * @see com.ralveto.vel.billing.BillingActivity#setBillingSupported(boolean)
	 */
	public void setBillingSupported(boolean billingSupported) {
		this.billingSupported = billingSupported;
	}
	/* (non-Javadoc)
     * @see android.app.ExpandableListActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingService = new BillingService();
        // The context is set before any other call on the service below.
        billingService.setContext(this);
        // The Handler is bound to the thread running onCreate, which is the main thread.
        billingObserver = new BillingPurchaseObserver(this, new Handler());
        ResponseHandler.register(billingObserver);
        billingSupported = billingService.checkBillingSupported();
    }
    /* (non-Javadoc)
     * @see android.app.ExpandableListActivity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        ResponseHandler.register(billingObserver);
    }
    /* (non-Javadoc)
     * @see android.app.ExpandableListActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ResponseHandler.unregister(billingObserver);
        billingService.unbind();
    }
    /* (non-Javadoc)
     * @see com.ralveto.vel.billing.BillingActivity#onPurchaseDone(com.ralveto.vel.domain.BillingProduct, com.ralveto.vel.domain.PurchaseStatus, java.lang.String)
     */
    @Override
	public void onPurchaseDone(BillingProduct product, PurchaseStatus status, String developerPayload) {
		// Invalid statuses change nothing. The power user package turns on daily backup, and any
		// BUNDLED product turns on both daily and cloud backup. A product matching both rules just
		// sets daily backup twice.
		if (PurchaseStatus.isValidPurchase(status)) {
			if (product == BillingProduct.power_user_package) {
				Preferences.setDailyBackupEnabled(this, true);
			}
			if (product.category == BillingCategory.BUNDLED) {
				Preferences.setDailyBackupEnabled(this, true);
				Preferences.setDailyBackupToCloud(this, true);
			}
		}
	}
}
