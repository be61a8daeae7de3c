/*
 * A ListActivity base that owns one BillingService and one purchase observer per instance. The
 * observer is registered with ResponseHandler in onCreate and again in every onStart. onDestroy
 * unregisters it and unbinds the service. A valid purchase of certain products turns on backup
 * preferences.
 */
package com.ralveto.vel.billing;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;

import com.ralveto.vel.Preferences;
import com.ralveto.vel.domain.BillingCategory;
import com.ralveto.vel.domain.BillingProduct;
import com.ralveto.vel.domain.PurchaseStatus;

/** A ListActivity that supports in-app billing
 */
public abstract class ListBillingActivity extends ListActivity implements BillingActivity {
    
    /**
     * Private to this activity; code outside it reaches the service only through
     * getBillingService.
     */
    private BillingService billingService;
    private BillingPurchaseObserver billingObserver;
    private boolean billingSupported;

    public BillingService getBillingService() {
		return billingService;
	}

	public boolean isBillingSupported() {
		return billingSupported;
	}

	public void setBillingSupported(boolean billingSupported) {
		this.billingSupported = billingSupported;
	}

	/* (non-Javadoc)
     * @see android.app.ListActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingService = new BillingService();
        billingService.setContext(this);
        billingObserver = new BillingPurchaseObserver(this, new Handler());
        ResponseHandler.register(billingObserver);
        // This is only the initial support value; the observer's onBillingSupported may replace it
        // later through setBillingSupported.
        billingSupported = billingService.checkBillingSupported();
    }

    /* (non-Javadoc)
     * @see android.app.ListActivity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Registers again each time the activity starts; the only unregister call is in onDestroy.
        ResponseHandler.register(billingObserver);
    }
    /* (non-Javadoc)
     * @see android.app.ListActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ResponseHandler.unregister(billingObserver);
        billingService.unbind();
    }
    
    public void onPurchaseDone(BillingProduct product, PurchaseStatus status, String developerPayload) {
		// After a valid purchase, the power user package turns on daily backup and a BUNDLED
		// product turns on daily and cloud backup; other products and statuses change nothing.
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
