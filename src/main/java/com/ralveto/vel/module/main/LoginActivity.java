/*
 * Login screen for the web account. onResume fills in the stored email and labels the login button
 * by login state, and the same button either checks the typed credentials or, once logged in,
 * moves on to MainActivity. The other buttons show an explanation and then open a web page, or
 * confirm the personal plan and go to the main screen.
 */
package com.ralveto.vel.module.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.module.setting.SettingsActivity;

/**
 * Gives the user the opportunity to log into the TripLog web platform. This
 * will allow the user to sync data.
 */
public class LoginActivity extends Activity {
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// Runs on every resume, so the email and button label show the current state after
		// returning from another screen.
		getEmail().setText(
				CommonPreferences.getUserEmailWithDefault(LoginActivity.this));
		getLogin()
				.setText(
						CommonPreferences.isLoggedIn() ? "Done. Start using TripLog."
								: "Login");
		super.onResume();
	}

	/**
	 * Tries to log into TripLog.
	 */
	public void onLoginButtonClick(View view) {
		// One button, two roles: a login attempt while logged out, and moving on to the main
		// screen once logged in.
		if (!CommonPreferences.isLoggedIn()) {
			final String email = StringUtils.trimToNull(getEmail()
					.getText().toString());
			if (email == null) {
				return;
			}
			final String finalEmail = email.toLowerCase();

			// Typed credentials go to SettingsActivity.checkWebLogin; the Runnable given to it
			// stores the lowercased email and relabels the button from the login state.
			SettingsActivity.checkWebLogin(LoginActivity.this, //
					finalEmail, //
					getPassword().getText().toString(), //
					false, //
					new Runnable() {
						@Override
						public void run() {
							CommonPreferences.setUserEmail(LoginActivity.this,
									finalEmail);
							getLogin()
									.setText(
											CommonPreferences.isLoggedIn() ? "Done. Start using TripLog."
													: "Login");
						}
					});
		} else {
			// Records the choice and opens the main screen, finishing this one so Back does not
			// return to it.
			Preferences.setUserSelectedTripLogWeb(this, true);
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
	}

	public void onSignupButtonClick(View view) {
		// The page opens only from the alert's button, after the explanation has been shown.
		ViewUtils.alert(this, "Create TripLog business account",
				"You will be brought to the TripLog website to create a new business account. "
						+ "When you are done, please come back to the TripLog mobile app and log in.",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ViewUtils.openUrl(LoginActivity.this,
								"https://mileage-vendor.example/web/organization/create");
					}
				});
	}

	public void onJoinButtonClick(View view) {
		// Same pattern as the signup button, with the search page instead of the create page.
		ViewUtils.alert(this, "Join TripLog business account",
				"You will be brought to the TripLog website to search and join an existing business account. "
						+ "When you are done, please come back to the TripLog mobile app and log in.",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ViewUtils.openUrl(LoginActivity.this,
								"https://mileage-vendor.example/web/organization/search");
					}
				});
	}

	public void onTryButtonClick(View view) {
		// Moves on only if the user confirms; cancelling leaves the login screen open.
		ViewUtils
				.confirm(
						this,
						"TripLog Personal Plan",
						"You have chosen the TripLog Mobile app for personal use. You can upgrade to the TripLog Business Plan at any time by going to menu > Data > Sync and edit data on web.\n\nYou will then be able to pay for the web + app combo.",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Preferences.setUserSelectedTripLogWeb(
										LoginActivity.this, true);
								startActivity(new Intent(LoginActivity.this,
										MainActivity.class));
								finish();
							}
						}, null);
	}

	private EditText getEmail() {
		return (EditText) findViewById(R.id.txt_login_email);
	}

	private EditText getPassword() {
		return (EditText) findViewById(R.id.txt_login_password);
	}

	private Button getLogin() {
		return (Button) findViewById(R.id.btn_login_login);
	}
}
