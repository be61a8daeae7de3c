/*
 * Google Play Services check and one-time GCM registration. checkGooglePlayServices returns true
 * only on SUCCESS; otherwise it shows the Play recovery dialog or a plain alert and returns false.
 * checkAndRegister registers only after a web password is set and while no registration id is
 * stored. It stores the id only after Api.gcm succeeds, so a failure leaves it unset and a later
 * call retries.
 */
package com.ralveto.vel.module.message;

import android.app.Activity;
import android.content.Context;

import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.appshared.web.Api;
import com.ralveto.vel.Preferences;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmUtils {
	private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static boolean checkGooglePlayServices(final Activity activity) {
		final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			// Recoverable errors get the Play Services resolution dialog; any other error gets an
			// alert asking the user to install the app.
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			else
				ViewUtils.alert(activity, "Missing Google Play Services", "Please open the Play Store app, search for 'Google Play Services' app and install it.", null);
			return false;
		}
		return true;
	}

	public static void checkAndRegister(Context context) throws Exception {
		if (Preferences.getWebPassword() != null && Preferences.getGcmRegId(context) == null) {
			final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			// GoogleCloudMessaging.register blocks on the network, so this method must not run on
			// the main thread.
			final String regId = gcm.register(GCM_SENDER_ID);
			Api.gcm(context, regId);
			Preferences.setGcmRegId(context, regId);
		}
	}

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
}
