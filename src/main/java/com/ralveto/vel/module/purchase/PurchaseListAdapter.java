/*
 * Lists billing products as rows showing a title, a subtitle and a purchase-status icon. The
 * backing list is static, so every adapter shares it, and each new adapter clears it and refills
 * it from BillingProduct.values(). Pricing is loaded on a background thread, and the adapter is
 * then refreshed on the main thread so that rows show the loaded prices.
 */
package com.ralveto.vel.module.purchase;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralveto.Constants;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.type.DateRange;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.BillingProduct;
import com.ralveto.vel.domain.PurchaseStatus;

import java.util.ArrayList;
import java.util.List;

public class PurchaseListAdapter extends ArrayAdapter<BillingProduct> {
	/**
	 * Static, so building a second adapter clears and refills the rows that any earlier adapter
	 * still displays.
	 */
	private static final List<BillingProduct> products = new ArrayList<BillingProduct>();
	private final LayoutInflater inflater;
	
	public PurchaseListAdapter(final Context context) {
		super(context, R.layout.purchase_item, products);
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		products.clear();
		// This starts before the list is filled, but the refresh runs only after populatePricing
		// returns. It casts the context to PurchasesActivity, so this adapter must be constructed
		// from that activity.
		ViewUtils.runBackground(context, new Runnable() {
			@Override
			public void run() {

				BillingProduct.populatePricing();

				ViewUtils.runOnMainThread(context, new Runnable() {
					@Override
					public void run() {
						ViewUtils.updateAdapter((PurchasesActivity)context, PurchaseListAdapter.this);
					}
				});
			}
		});
						
		for (BillingProduct product : BillingProduct.values()) {
			// A product with no showable check is always listed; otherwise its check decides.
			if (product.showable != null && !product.showable.isShowable(context)) continue;
			products.add(product);
		}
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row is reused as is; only a missing row is inflated.
		if (view == null) view = inflater.inflate(R.layout.purchase_item, null);
		
		BillingProduct product = products.get(position);
        if (product == null) return view;
        
    	((TextView)view.findViewById(R.id.txt_purchase_title)).setText(product.title);
    	String subtitle = product.subtitle;
    	DateRange subscribedDate = product.getSubscribedPeriod(getContext());
    	// A subscribed product gets two extra subtitle lines: "Cloud Storage <start> - <end>" in
    	// the short date format, then the renewal note.
    	if (subscribedDate != null) {
    		subtitle += "\nCloud Storage " +
    				DateFormat.format(Constants.SHORT_DATE_FORMAT, subscribedDate.getStartInclusive()) + 
    				" - " + DateFormat.format(Constants.SHORT_DATE_FORMAT, subscribedDate.getEndInclusive()) +
    				"\nWhen expired, renew Cloud Storage only.";
    	}
    	((TextView)view.findViewById(R.id.txt_purchase_subtitle)).setText(subtitle);
    	((ImageView)view.findViewById(R.id.img_purchase_status)).setImageResource(PurchaseStatus.getResourceId(getContext(), product));
    	
        return view;
	}
}
