/*
 * Plain data holder for one purchase record, with public mutable fields that the constructor
 * fills.
 */
package com.ralveto.vel.billing;

import com.ralveto.vel.domain.PurchaseStatus;

import java.util.Date;

/** Holder class for purchase data.
 */
public class VerifiedPurchase {
	public PurchaseStatus purchaseStatus;
    public String notificationId;
    public String productId;
    public String orderId;
    public String packageName;
    public Date purchaseTime;
    public String developerPayload;

    /**
     * Arguments map in order to the fields: stat becomes purchaseStatus, date becomes purchaseTime
     * and devPayload becomes developerPayload, with no checks for null values.
     */
    public VerifiedPurchase(PurchaseStatus stat, String notificationId, String productId,
            String orderId, String packageName, Date date, String devPayload) {
        this.purchaseStatus = stat;
        this.notificationId = notificationId;
        this.productId = productId;
        this.orderId = orderId;
        this.packageName = packageName;
        this.purchaseTime = date;
        this.developerPayload = devPayload;
    }
}
