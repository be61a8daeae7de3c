/*
 * Turns billing callbacks into app state and user dialogs for an activity that implements
 * BillingActivity. A support check updates the activity's flag and, when billing is supported,
 * restores past transactions if Preferences says that has not been done yet. Each purchase state
 * change is stored in Preferences and shown in an alert whose button hands the result to the
 * activity's onPurchaseDone.
 */
package com.ralveto.vel.billing;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.domain.BillingProduct;
import com.ralveto.vel.domain.PurchaseStatus;

import java.util.Date;

/** Helps with the Google Play purchase process.
 */
public class BillingPurchaseObserver extends PurchaseObserver {
    private BillingActivity billingActivity;
    /**
     * Constructor
     * 
     * @param activity a Activity that implements {@link BillingActivity}
     * @param handler a Handler
     */
    public BillingPurchaseObserver(Activity activity, Handler handler) {
        super(activity, handler);
        // The cast throws ClassCastException if the activity does not implement BillingActivity.
        billingActivity = (BillingActivity)activity;
    }

    @Override
    public void onBillingSupported(boolean supported) {
        billingActivity.setBillingSupported(supported);
        // Restores only while Preferences reports transactions as not yet restored; the toast only
        // tells the user that the request was sent.
        if (supported && !Preferences.isTransactionRestored(mActivity)) {
            billingActivity.getBillingService().restoreTransactions();
            ViewUtils.toast(mActivity, "Restoring Purchase Transactions...", Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onPurchaseStateChange(final PurchaseStatus status, String prodId, int itemIndex, Date date, final String developerPayload) {
        final BillingProduct product = BillingProduct.fromInAppProductId(prodId);
        // An unknown product id or a null status stops here, so nothing is stored and
        // onPurchaseDone is not called.
        if (product == null || status == null) {
            ViewUtils.alert(mActivity, "Unknown product or status", 
            		prodId + " is unknown", null);
            return;
        }
        // The status is stored before the alert, so it is kept even if the user never taps the
        // alert's button.
        Preferences.setPurchaseStatus(mActivity, product, status, date);
        ViewUtils.alert(mActivity, (product.title + " " + status), 
        		(PurchaseStatus.isValidPurchase(status) ? ("Thank you for" + (product.isSubscription() ? " subscribing " : " purchasing ") + product.title + ". " +
        				"You can start using it now.") : ("Your purchase of " + product + " is " + status)), 
                new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						billingActivity.onPurchaseDone(product, status, developerPayload);
					}
        		});
    }

    @Override
    public void onRequestPurchaseResponse(BillingRequest.RequestPurchase request, BillingConsts.ResponseCode responseCode) {
        if (responseCode != BillingConsts.ResponseCode.RESULT_OK) {
            if (responseCode == BillingConsts.ResponseCode.RESULT_USER_CANCELED) {
            }
        }
    }

    @Override
    public void onRestoreTransactionsResponse(BillingRequest.RestoreTransactions request, BillingConsts.ResponseCode responseCode) {
    }
}
