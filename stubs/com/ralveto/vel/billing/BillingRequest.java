// Stand-in for the app's store billing requests (the Play Store in-app billing binding is not
// rebuilt). Only the two request types PurchaseObserver's callbacks name; none is ever made.
package com.ralveto.vel.billing;

public abstract class BillingRequest {
    public static class RequestPurchase extends BillingRequest {
    }

    public static class RestoreTransactions extends BillingRequest {
    }
}
