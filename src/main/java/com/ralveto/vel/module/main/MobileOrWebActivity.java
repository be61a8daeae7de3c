/*
 * Asks the user once whether to use the app alone or with the web service. When any choice is
 * already stored, it forwards straight to MainActivity without showing a layout. Choosing mobile
 * stores false and goes to the main screen, choosing web opens AccountActivity, and Later goes to
 * the main screen with EXTRA_SKIP_MOBILE_WEB set and stores nothing.
 */
package com.ralveto.vel.module.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.util.DateUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.module.account.AccountActivity;

/**
 * Lets the user choose between using the mobile app alone and TripLog Web.
 */
public class MobileOrWebActivity extends Activity {
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Don't show this screen if the user has previously made a selection.
		if (Preferences.userSelectedTripLogWeb(this) != null) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		}

		setContentView(R.layout.mobile_or_web);

		// The price text is chosen by comparing the current time with a fixed cutoff: at or before
		// it gives index 0, after it gives index 1.
		int pricingIndex = System.currentTimeMillis() <= DateUtils.getDate(2017,
				1, 1).getTime() ? 0 : 1;
		getWebPricing().setText(
				pricingIndex == 0 ? "Single driver $25/year (web + app)"
						: "Single driver $30/year (web + app)");
		getPricingLink().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.openUrl(MobileOrWebActivity.this,
						"https://mileage-vendor.example/pricing/");
			}
		});

		// Shown each time the layout is built, that is, on every visit until a choice is stored.
		ViewUtils
				.alert(this,
						"Introducing TripLog Web",
						"You have been using the TripLog mobile app in stand-alone mode for more than 15 days. Please take a moment to review our Web solutions for your mileage tracking and expense reporting needs.\n\nYour current data, purchases and app pricing are not changed.",
						null);

	}

	public void onMobileButtonClick(View view) {
		ViewUtils
				.confirm(
						this,
						"TripLog Mobile Only",
						"You have chosen the Personal Plan for the TripLog Mobile App."
								+ " You can upgrade to TripLog Web at any time by going to menu > Data > Sync to TripLog Web.",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Storing false makes the stored choice non-null, so later
								// launches skip this screen.
								Preferences.setUserSelectedTripLogWeb(
										MobileOrWebActivity.this, false);
								startActivity(new Intent(
										MobileOrWebActivity.this,
										MainActivity.class));
								finish();
							}
						}, null);
	}

	public void onWebButtonClick(View view) {
		// Nothing is stored here; AccountActivity is opened and this screen closes.
		startActivity(new Intent(this, AccountActivity.class));
		finish();
	}

	public void onLaterButtonClick(View view) {
		// No choice is stored, so the main screen is told through the extra to skip this step for
		// now.
		startActivity(new Intent(this, MainActivity.class) //
				.putExtra("EXTRA_SKIP_MOBILE_WEB", true));
		finish();
	}

	private TextView getWebPricing() {
		return (TextView) findViewById(R.id.txt_web_pricing);
	}

	private TextView getPricingLink() {
		return (TextView) findViewById(R.id.lbl_account_pricing);
	}
}
