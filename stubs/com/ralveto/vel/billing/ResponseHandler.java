// Stand-in for the app's store billing response dispatcher (the Play Store in-app billing binding
// is not rebuilt). No store response ever arrives, so there is nothing to hand to an observer and
// (un)registering, repeated or not, does nothing.
package com.ralveto.vel.billing;

public class ResponseHandler {
    public static void register(PurchaseObserver observer) {
    }

    public static void unregister(PurchaseObserver observer) {
    }
}
