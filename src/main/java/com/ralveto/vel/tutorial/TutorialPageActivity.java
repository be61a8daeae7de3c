/*
 * Shows the FiveTutorial fragment behind a dialog that cannot be cancelled. Picking an item stores
 * the matching OPTIONS value through Preferences.setTutorialOption, opens SetupActivity and
 * finishes, so leaving this screen always takes a choice.
 */
package com.ralveto.vel.tutorial;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ralveto.vel.Preferences;
import com.ralveto.vel.module.main.SetupActivity;

/**
 * First-run welcome: shows the tutorial page and asks how trips will be recorded. The choice is
 * kept as the tutorial option, whose values the tips read back, and then setup runs.
 */
public class TutorialPageActivity extends FragmentActivity {

    /**
     * OPTIONS and LABELS are parallel arrays: the dialog shows LABELS and the tapped index picks
     * from OPTIONS. Both must keep the same order and length, or a choice stores the wrong option
     * or goes out of bounds.
     */
    private static final String[] OPTIONS = {"Magic", "Bluetooth", "Power", "Widget", "Manual"};
    private static final String[] LABELS = {
            "MagicTrip: trips start and stop automatically",
            "Auto start when Bluetooth connects",
            "Auto start when plugged in (Power-N-Go)",
            "Home screen widget",
            "Manual start"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on first creation. After a recreate the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FiveTutorial()).commit();
        }
        // The dialog is built again on every onCreate, including after rotation, because the
        // fragment manager does not keep it.
        new AlertDialog.Builder(this)
                .setTitle("How would you like to record your trips?")
                .setCancelable(false)
                .setItems(LABELS, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Tapping the second label, for example, stores "Bluetooth".
                        Preferences.setTutorialOption(TutorialPageActivity.this, OPTIONS[which]);
                        startActivity(new Intent(TutorialPageActivity.this, SetupActivity.class));
                        // Finishing keeps this screen off the back stack, so Back from setup does
                        // not return here.
                        finish();
                    }
                })
                .show();
    }
}
