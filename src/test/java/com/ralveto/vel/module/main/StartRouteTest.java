/*
 * Follows the first-run route through MainActivity, TutorialPageActivity, SetupActivity and
 * MobileOrWebActivity, with no setup from the base class. Each step builds a fresh activity and
 * reads which activity it started next. Main opens the tutorial until a tutorial option is stored,
 * then setup until setup is done, and then shows four tabs. After an install more than 16 days old
 * it offers MobileOrWeb, unless EXTRA_SKIP_MOBILE_WEB is set. Main finishes when storage
 * permission is denied. The last two tests cover the tutorial's choice and the buttons of the
 * MobileOrWeb screen.
 */
package com.ralveto.vel.module.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TabHost;

import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.module.account.AccountActivity;
import com.ralveto.vel.tutorial.TutorialPageActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** J-START-ROUTE, J-START-TUTORIAL, J-START-MOBWEB: the first run, before setup. */
public class StartRouteTest extends AppTestCase {
	@Override
	protected boolean runSetup() {
		// False, so the app starts without the EULA, the country or the vehicle that setup would
		// store.
		return false;
	}

	private static MainActivity main(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static String next(Activity activity) {
		Intent intent = started(activity);
		// Returns the class name of the next activity started, or null if there is none.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	private static List<String> tabs(MainActivity main) {
		List<String> labels = new ArrayList<>();
		// The labels are read from the private tabSpecs field of the shadow TabHost through
		// reflection, in the order the tabs were added.
		List<TabHost.TabSpec> specs = ReflectionHelpers.getField(shadowOf(main.getTabHost()), "tabSpecs");
		for (TabHost.TabSpec spec : specs) labels.add(shadowOf(spec).getIndicatorLabel());
		return labels;
	}

	@Test
	public void mainRoutesByEulaInstallAgeAndPermission() {
		// No network: the start-up task's weekly report would go to the vendor's host.
		MainActivity main = main(null);
		// Before a tutorial option is stored, Main finishes at once and opens the tutorial.
		assertTrue(main.isFinishing());
		assertEquals(TutorialPageActivity.class.getName(), next(main));
		Preferences.setTutorialOption(app, "Manual");
		assertEquals(SetupActivity.class.getName(), next(main(null)));

		// Running Next on a fresh setup screen stores what Main checks for, so the next Main stays
		// open.
		Robolectric.buildActivity(SetupActivity.class).setup().get().onNextButtonClick(null);
		main = main(null);
		assertFalse(main.isFinishing());
		assertEquals(Arrays.asList("Trips", "Fuel", "Transactions", "Reports"), tabs(main));

		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
				System.currentTimeMillis() - 16 * 24 * 3600 * 1000L;
		assertEquals(MobileOrWebActivity.class.getName(), next(main(null)));
		Intent later = new Intent().putExtra(MainActivity.EXTRA_SKIP_MOBILE_WEB, true);
		// With the skip extra set, Main stays open at this install age and still shows four tabs.
		assertEquals(4, tabs(main(later)).size());

		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		main = main(later);
		// Main asks for storage permission with request code 1.
		assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
		String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
		int[] denied = new int[asked.length];
		Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		// Every requested permission is answered as denied, and Main then finishes.
		main.onRequestPermissionsResult(1, asked, denied);
		assertTrue(main.isFinishing());
	}

	@Test
	public void tutorialChoiceStoresOptionAndOpensSetup() {
		TutorialPageActivity tutorial = Robolectric.buildActivity(TutorialPageActivity.class).setup().get();
		// The tutorial shows its choice as a list dialog, and item 1 stores the "Bluetooth"
		// option.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Bluetooth", Preferences.getTutorialOption(app));
		assertEquals(SetupActivity.class.getName(), next(tutorial));
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void mobileOrWebButtons() {
		MobileOrWebActivity screen = Robolectric.buildActivity(MobileOrWebActivity.class).setup().get();
		screen.onWebButtonClick(null);
		// Web leads to AccountActivity.
		assertEquals(AccountActivity.class.getName(), next(screen));

		screen = Robolectric.buildActivity(MobileOrWebActivity.class).setup().get();
		screen.onLaterButtonClick(null);
		Intent intent = started(screen);
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// Later returns to Main with EXTRA_SKIP_MOBILE_WEB set, so Main does not offer this screen
		// again.
		assertTrue(intent.getBooleanExtra(MainActivity.EXTRA_SKIP_MOBILE_WEB, false));

		screen = Robolectric.buildActivity(MobileOrWebActivity.class).setup().get();
		screen.onMobileButtonClick(null);
		// Mobile asks for confirmation first, and the looper is idled so the positive button's
		// action runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(MainActivity.class.getName(), next(screen));

		// Once chosen, the screen passes straight on to Main.
		screen = Robolectric.buildActivity(MobileOrWebActivity.class).setup().get();
		assertTrue(screen.isFinishing());
		assertEquals(MainActivity.class.getName(), next(screen));
	}
}
