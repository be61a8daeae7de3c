// Stand-in for the app's store billing constants (the Play Store in-app billing binding is not
// rebuilt). Only the response codes the app compares.
package com.ralveto.vel.billing;

public class BillingConsts {
    public enum ResponseCode {
        RESULT_OK, RESULT_USER_CANCELED
    }
}
