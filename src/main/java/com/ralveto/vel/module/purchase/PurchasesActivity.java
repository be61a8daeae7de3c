/*
 * Screen that lists billing products through PurchaseListAdapter and opens purchase dialogs for
 * them. On creation it fills the list and then always shows the notice that app purchases are
 * retired. Tapping an item repeats that notice under new pricing; otherwise it opens a dialog to
 * buy or subscribe, or to learn more. Billing results feed back into the list: a finished purchase
 * rebuilds the adapter. The refresh button clears every stored purchase status and then asks the
 * billing service to restore transactions.
 */
package com.ralveto.vel.module.purchase;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.billing.BillingActivityUtils;
import com.ralveto.vel.billing.ListBillingActivity;
import com.ralveto.vel.domain.BillingProduct;
import com.ralveto.vel.domain.PurchaseStatus;

import java.util.Locale;

public class PurchasesActivity extends ListBillingActivity {
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setContentView(R.layout.purchase_list);

		loadList();

    ViewUtils.alert(this,
        "App Purchase Retired",
        "The legacy app purchases have been replaced by the new web payment system. " +
            "Please go back to the Account page to register and pay from there.",
        null);
	}

	private void loadList() {
		// A fresh adapter is built each time, and the shared product list is cleared and refilled
		// with it.
		ViewUtils.updateAdapter(this, new PurchaseListAdapter(this));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
    // Taps that arrive while the activity is closing are ignored, so no dialog is built on a
    // finishing window.
    if (isFinishing()) return;

    // Under new pricing no product dialog opens at all; the user only sees the retirement notice
    // again.
    if (PurchaseStatus.isNewPricing()) {
      ViewUtils.alert(this, "App Purchase Retired",
          "The legacy app purchases have been replaced by the new web payment system. " +
              "Please go back to the Account page to register and pay from there.",
          null);
      return;
    }

		// The items are the BillingProduct values that PurchaseListAdapter put into the list.
		final BillingProduct product = (BillingProduct)list.getItemAtPosition(position);

		AlertDialog.Builder builder = new AlertDialog.Builder(PurchasesActivity.this)
			.setTitle(product.title)
			.setMessage(product.descr + 
					"\n\nAll purchases made through Google Play Store are " + 
					"safe and secure, and can be transfered to other Android " +
					"devices you own."
                    + "\n\nPlay Store prefers credit card payment. Not all mobile phone carrier billing are supported. " +
                    "Please be assured, even we cannot see your credit card number."
					)
			.setIcon(PurchaseStatus.getResourceId(this, product));		
					
		// An owned product gets only a dismiss button, so this dialog offers no way to buy it
		// again.
		if (Preferences.isPurchased(this, product, true)) {
	        builder.setPositiveButton("Thank You!", null);
	        
		} else {
	        // The button label depends on whether the product is a subscription. The click hands
	        // off to BillingActivityUtils.purchase, with this activity passed as both the context
	        // and the billing host.
	        builder.setPositiveButton(product.isSubscription() ? "Subscribe" : "Buy Now", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                BillingActivityUtils.purchase(PurchasesActivity.this, PurchasesActivity.this, product, null);
	            }
	        });
			
	        builder.setNegativeButton(android.R.string.cancel, null);
	        builder.setNeutralButton("Learn More", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	// Opens the public pricing page in place of a purchase.
	            	ViewUtils.openUrl(PurchasesActivity.this, "https://app.example/pricing/");
	            }
	        });
		}
        builder.show();
	}
	
	@Override
	public void onPurchaseDone(BillingProduct product, PurchaseStatus status, String orderId) {
		super.onPurchaseDone(product, status, orderId);
		// Rebuilding the adapter redraws each row's status icon once the parent has handled the
		// result.
		loadList();
	}
	
	/**
	 * Fills %lang% and %region% with the default locale's language and country, lower-cased. For
	 * example, with an en_US locale "/%lang%/%region%/" becomes "/en/us/". A URL with neither
	 * placeholder is returned unchanged.
	 */
	public String replaceLanguageAndRegion(String url) {
		if (!url.contains("%lang%") && !url.contains("%region%")) return url;
		Locale loc = Locale.getDefault();
		return  url.replace("%lang%", loc.getLanguage().toLowerCase()).
				   replace("%region%", loc.getCountry().toLowerCase());
	}

	public void onRefreshPurchaseButtonClick(View view) {
		// Each product's stored status is reset first, so that no old status survives which the
		// restore does not report again.
		for (BillingProduct product : BillingProduct.values()) {
			Preferences.setPurchaseStatus(this, product, null, null);
		}
		// The restore runs without waiting; the toast tells the user that results will arrive
		// later.
		getBillingService().restoreTransactions();        		
		ViewUtils.toast(this, "Refreshing Purchase Status...", Toast.LENGTH_LONG);
	}
	
	public void onHelpButtonClick(View view) {
    // Opens the purchase section of the online user guide.
    ViewUtils.openUrl(this, "https://app.example/userguide.html#android-purchase");
	}
}
