// Stand-in for the app's store billing service (the Play Store in-app billing binding is not
// rebuilt). Billing is "not supported": every request is refused, no response ever comes back
// and nothing throws. Stored purchases, trials and the licence key are checked elsewhere and are
// untouched.
package com.ralveto.vel.billing;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class BillingService extends Service {

    /** Nothing to bind to a store, so the hosting activity is not needed. */
    public void setContext(Context context) {
    }

    public boolean checkBillingSupported() {
        return false;
    }

    public boolean requestPurchase(String productId, String developerPayload) {
        return false;
    }

    public boolean restoreTransactions() {
        return false;
    }

    public void unbind() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
