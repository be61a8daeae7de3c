/*
 * Holds two separate paths. onCreate only passes the incoming "email" extra to MainActivity as
 * EXTRA_AUTO_LOGIN_EMAIL and closes itself. The static automaticLogin does the work in a
 * background job: it stores the email, logs in without a password, saves the login preferences,
 * syncs, records the check time and, when given an Activity, reports the result in a dialog on the
 * main thread.
 */
package com.ralveto.vel.module.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.util.LogUtils;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.appshared.web.AbstractSyncResponse;
import com.ralveto.appshared.web.Api;
import com.ralveto.appshared.web.Sync;
import com.ralveto.appshared.web.SyncJob;
import com.ralveto.domain.AutoStartOption;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.VelApplication;
import com.ralveto.web.LoginResponse;

/**
 * Forwards the e-mail passed in to the main screen; automaticLogin runs a job
 * that attempts to contact the server and sync TripLog.
 */
public class AutomaticLoginActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The email is passed on without a check, so a missing extra reaches MainActivity as null.
		startActivity(new Intent(this,
				com.ralveto.vel.module.main.MainActivity.class)
				.putExtra("EXTRA_AUTO_LOGIN_EMAIL", //
						getIntent().getStringExtra("email")));
		// Finishing right away leaves this activity out of the back stack.
		finish();
	}

	/**
	 * Updates the email and then attempts to log into the server and sync.
	 */
	public static void automaticLogin(String email, final Context context) {
		final String finalEmail = email;
		// The job runs off the main thread, which is why every dialog below uses an OnMainThread
		// variant.
		ViewUtils.runBackground(context, new SyncJob() {
			@Override
			public void run() {
				try {
					// The email is stored before the login call, which is given only the context.
					CommonPreferences.setUserEmail(context, finalEmail);
					LoginResponse resp = Api.loginWithoutPassword(context);

					// A non-empty error message stops the job before any preferences or sync; a
					// context that is not an Activity gets no message at all.
					if (StringUtils.isNotEmpty(resp.getErrorMessage())) {
						if (context instanceof Activity) {
							ViewUtils.alertOnMainThread(
									(Activity) context, //
									"Log in failed " + finalEmail, //
									resp.getErrorMessage(), null);
						}
						return;
					}

					Preferences.storeLoginPref(context, resp);
					AbstractSyncResponse.SyncStatus status = Sync.sync(context);
					LogUtils.log(context, "sync status=" + status);

					// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, passed with the
					// LAST_CHECK_WEB_LOGIN key.
					CommonPreferences.checkAndUpdateDate(context,
							"LAST_CHECK_WEB_LOGIN", 24 * 60 * 60 * 1000L);

					if (context instanceof Activity) {
						// If the Magic auto-start option is already set, the user is only told the
						// setup is done; otherwise they are asked whether to turn it on, which
						// also starts the background services.
						if (Preferences.getAutoStartOption(context) == AutoStartOption.Magic) {
							ViewUtils
									.alertOnMainThread(
											(Activity) context,
											"Setup Complete",
											"You have been logged in as "
													+ finalEmail
													+ " and your data has been synced.",
											null);
						} else {
							ViewUtils
									.confirmOnMainThread(
											(Activity) context,
											"Setup Complete",
											"You have been logged in as "
													+ finalEmail
													+ " and your data has been synced. Would you like to turn on MagicTrip to automatically track mileage?",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													Preferences
															.setAutoStartOption(
																	context,
																	AutoStartOption.Magic);
													VelApplication
															.startBackgroundServices(context);
												}
											}, null);
						}
					}
				} catch (Exception e) {
				}
			}
		});
	}
}
