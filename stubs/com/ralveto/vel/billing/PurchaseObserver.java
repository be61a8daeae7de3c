// Stand-in for the app's store billing observer base (the Play Store in-app billing binding is not
// rebuilt). BillingService never answers, so none of these callbacks is ever called.
package com.ralveto.vel.billing;

import android.app.Activity;
import android.os.Handler;

import com.ralveto.vel.domain.PurchaseStatus;

import java.util.Date;

public abstract class PurchaseObserver {
    protected final Activity mActivity;

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(PurchaseStatus status, String productId, int quantity, Date purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(BillingRequest.RequestPurchase request, BillingConsts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingRequest.RestoreTransactions request, BillingConsts.ResponseCode responseCode);
}
