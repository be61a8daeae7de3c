/*
 * Static helpers that gate paid features behind billing state held in Preferences. They either ask
 * the activity's BillingService to start a Play Store purchase or show dialogs whose Upgrade
 * button opens AccountActivity. Each gate returns a boolean that tells the caller whether to go
 * on, and each skips its dialog when the root activity is already finishing.
 */
package com.ralveto.vel.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.domain.BillingProduct;
import com.ralveto.vel.module.account.AccountActivity;

public class BillingActivityUtils {

	public static void purchase(final Activity activity, BillingActivity billingActivity, BillingProduct product, String developerPayload) {
		if (!billingActivity.isBillingSupported()) {
			ViewUtils.alert(activity, "Cannot connect to Android Play Store", "Your version of the Play Store on your smartphone may be out of date.", null);
			return;
		}
		// A null product and a false result from requestPurchase both lead to the same "cannot
		// make purchase" alert; when the request is accepted, nothing is shown here.
		if (product == null || !billingActivity.getBillingService().requestPurchase(product.getInAppProductId(), developerPayload)) {
			ViewUtils.alert(activity, "Cannot make purchase", "Sorry, the Android Play Store billing service is not available at this time.", null);
		}
	}
	
	/**
	 * Returns true only when the product is already purchased; otherwise it may offer an upgrade
	 * dialog and returns false, so the caller should not unlock the feature on this call.
	 */
	public static boolean checkAndPurchase(final Activity activity, BillingActivity billingActivity, BillingProduct product, String title, String msg) {
		boolean purchased = Preferences.isPurchased(activity, product);
		if (purchased) return true;
		if (ViewUtils.getRootActivity(activity).isFinishing()) return false;
		new AlertDialog.Builder(ViewUtils.getRootActivity(activity)).setTitle(title).setMessage(msg)
				.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(activity, AccountActivity.class));
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
		return false;
	}

	public static boolean checkTrialAndPurchase(Activity activity, BillingActivity billingActivity, BillingProduct product, String name) {
		return checkTrialAndPurchase(activity, billingActivity, product, name, null, null);
	}
	
	/**
	 * Returns false when the caller may go on, that is, when the product is purchased or has been
	 * tried and its trial has not expired. Otherwise it shows a non-cancelable dialog and returns
	 * true. For example, a product never tried gets a "Try" button that toasts and runs afterTry.
	 * An expired trial gets "Cancel", which finishes the activity unless afterCancel is given.
	 */
	public static boolean checkTrialAndPurchase(final Activity activity, BillingActivity billingActivity, final BillingProduct product, final String productName, 
			final Runnable afterTry, final Runnable afterCancel) {
		final boolean purchased = Preferences.isPurchased(activity, product);
		final boolean never = Preferences.isNeverTried(activity, product);
		final boolean expired = Preferences.isTrialExpired(activity, product);
		if (purchased || (!never && !expired)) return false;
		// This also returns false, which the caller cannot tell apart from the allowed case above.
		if (ViewUtils.getRootActivity(activity).isFinishing()) return false;
		new AlertDialog.Builder(ViewUtils.getRootActivity(activity)).setTitle(never ? "Try " + productName : "Trial Period Expired")
			.setMessage(
					(never ? "You have " + product.trialDays + " days to try the " + productName + ".\n\n" : 
						"Your " + product.trialDays + " days trial period of " + productName + " has expired.\n\n")
					+ product.getPurchaseMessage(""))
				.setCancelable(false)
		    	.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(activity, AccountActivity.class));
	    			}
				})
				.setNegativeButton(never ? "Try" : "Cancel", never ? new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				ViewUtils.toast(activity, (product.trialDays + " days of trial period started"), Toast.LENGTH_SHORT);
	    				if (afterTry != null) {
	    					afterTry.run();
	    				}
	    			}
	    		} : 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (afterCancel == null) {
								activity.finish();
							} else {
								afterCancel.run();
							}
						}
				}).show();
		return true;
	}

}
