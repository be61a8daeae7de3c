/*
 * Starts TripsActivity with extras for widget launch, automatic GPS start and automatic trip save
 * plus a resource URI as data, then finishes itself.
 */
package com.ralveto.vel.module.trip;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class StartStopTripActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, TripsActivity.class)
                .putExtra("EXTRA_FROM_APP_WIDGET", true)
                .putExtra("EXTRA_AUTO_START_GPS", true)
                .putExtra("EXTRA_AUTO_SAVE_TRIP", true)
                .setData(Uri.parse("android.resource://" + getPackageName() + "/2131099649")));
        finish();
    }
}
