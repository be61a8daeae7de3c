/*
 * Robolectric tests for the tip dialog and the limit on how often tips are shown. shownTitle runs
 * the main looper and reads the title of the newest AlertDialog; click presses a button on that
 * dialog and polls until a different dialog replaces it, because the next tip is looked up off the
 * main thread. The second test calls checkAndUpdateLastTipsShownDate, which records when tips were
 * last shown and also honours the enable_did_you_know preference.
 */
package com.ralveto.vel.module.tip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** J-BG-TIPS: the tip dialog and its Prev and Next buttons. */
public class TipTest extends AppTestCase {
	private static String shownTitle() {
		// Idling runs the posted work, so a dialog that has just been requested is actually shown
		// before its title is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/** Clicks the button and waits for the dialog it leads to (Next looks for it in the background). */
	private static String click(int button) throws InterruptedException {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		// Polls for at most 100 × 50 ms, about 5 seconds; if no new dialog appears, the old title
		// is returned and the assertion fails on it.
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == d; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return shownTitle();
	}

	@Test
	public void showsNextTipThenPrevAndNext() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// true means a tip was found and shown.
		assertTrue(Tip.showNextTip(a));
		assertTrue(shownTitle().endsWith(" 2.0"));
		// shown once, it waits 7 days before its second showing
		assertEquals("Three ways to start a trip", click(DialogInterface.BUTTON_NEGATIVE));
		// Pressing the positive button in the dialog the negative button led to brings back the
		// tip whose title ends " 2.0".
		assertTrue(click(DialogInterface.BUTTON_POSITIVE).endsWith(" 2.0"));
	}

	@Test
	public void tipsComeEvery48HoursUnlessDisabled() {
		// The first call finds no earlier date, returns true and stores the current time; the
		// second call inside 48 hours returns false.
		assertTrue(Tip.checkAndUpdateLastTipsShownDate(app));
		assertFalse(Tip.checkAndUpdateLastTipsShownDate(app));
		Preferences.setBoolean(app, R.string.enable_did_you_know, false);
		// The stored date, kept under the Tip class name, is cleared, so only the disabled
		// preference can explain why the next call returns false.
		Preferences.setDate(app, Tip.class.getName(), null);
		assertFalse(Tip.checkAndUpdateLastTipsShownDate(app));
	}
}
