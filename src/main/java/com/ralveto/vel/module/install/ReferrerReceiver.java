/*
 * Reads the "referrer" extra from the broadcast, takes the value after '=' in its first
 * '&'-separated parameter as an email, and passes it with the context to
 * AutomaticLoginActivity.automaticLogin.
 */
package com.ralveto.vel.module.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralveto.appshared.util.LogUtils;
import com.ralveto.util.ArrayUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.module.main.AutomaticLoginActivity;

public class ReferrerReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		LogUtils.log(context, "ReferrerReceiver.onReceive referrer=" + referrer);
		// split the referrer by &
		String params[] = StringUtils.split(referrer, '&');
		if (ArrayUtils.isEmpty(params)) return;
		// the first param contains our data in this format
		// email=<address>
		String[] segments = StringUtils.split(params[0], '=');
		// Only the value is used and the key name is never checked, so any first parameter of the
		// form key=value triggers a login with that value; a parameter with no value stops here.
		if (ArrayUtils.isEmpty(segments) || segments.length < 2) return;
		String email = segments[1];
		LogUtils.log(context, "ReferrerReceiver.onReceive email=" + email);
		AutomaticLoginActivity.automaticLogin(email, context);
	}

}
