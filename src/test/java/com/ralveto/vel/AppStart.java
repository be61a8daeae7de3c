/*
 * Drives the app through its launch under Robolectric. start sets up the server and the URL
 * preference and then calls launch twice. launch follows each started intent, answers the choice
 * dialog and the setup screen, and opens tab contents. open builds each activity, prints its texts
 * through texts and saves a screenshot numbered by screen, which both runs share.
 */
package com.ralveto.vel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.server.WebServer;
import com.ralveto.vel.module.main.SetupActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as a device would (README: mvn test -Dtest=AppStart): the stand-in servers, the
 * setting that points the app at them, then the launcher through its manifest entry, following each
 * activity the shown one starts until one stays; then the launcher once more, with setup done.
 * Each screen's texts are printed and its window is saved as target/screen-N.png. Not a test:
 * surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	/**
	 * Counts across both runs, so the screenshot files of the second run continue the numbering of
	 * the first.
	 */
	private int screen;

	@Test
	public void start() throws Exception {
		WebServer server = WebServer.start(0);
		Application app = RuntimeEnvironment.getApplication();
		// Must be set before any activity opens, so that the app's first web call already goes to
		// this server.
		CommonPreferences.setServerUrl(app, server.baseUrl);
		// Installed just now, and the user allows what the launcher asks for.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis();
		shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
				"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
		// Taken from the package manager, so the launch follows the manifest's launcher entry.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("==== First run");
		launch(launcher);
		System.out.println("==== Second run");
		// Uses the same intent again, now with the tutorial option and setup that the first run
		// stored.
		launch(launcher);
		server.stop();
	}

	private void launch(Intent intent) throws Exception {
		// Stops when the opened activity started nothing, either by itself or after the choice or
		// setup step.
		while (intent != null) {
			Activity activity = open(intent);
			intent = shadowOf(activity).getNextStartedActivity();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Only a showing AlertDialog with a list view counts as the choice dialog; a plain
			// message dialog has no list and is left alone.
			if (intent == null && dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog) dialog).getListView() != null) {
				// The tutorial asks how trips will be recorded: the user takes the first way.
				shadowOf((AlertDialog) dialog).clickOnItem(0);
				intent = shadowOf(activity).getNextStartedActivity();
			}
			// A SetupActivity that started nothing is waiting for the user, and a click with a
			// null view moves it on.
			if (intent == null && activity instanceof SetupActivity) {
				((SetupActivity) activity).onNextButtonClick(null);
				intent = shadowOf(activity).getNextStartedActivity();
			}
			// Tab activities are opened only to print and save them; anything they start is not
			// followed.
			if (activity instanceof TabActivity) {
				// Robolectric keeps the tabs apart from the window: each tab's activity opens in turn.
				List<TabHost.TabSpec> tabs = ReflectionHelpers.getField(shadowOf(((TabActivity) activity).getTabHost()), "tabSpecs");
				for (TabHost.TabSpec tab : tabs) {
					System.out.println("-- Tab " + shadowOf(tab).getIndicatorLabel());
					open(shadowOf(tab).getContentAsIntent());
				}
			}
		}
	}

	private Activity open(Intent intent) throws Exception {
		// The count is taken before the build, so only the dialogs this activity shows are
		// printed.
		int dialogs = ShadowDialog.getShownDialogs().size();
		// Instantiates the class the intent names and runs it through to visible, with the intent
		// attached.
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().visible().get();
		// Runs posted work, such as a dialog shown after onCreate, before the screen is read.
		ShadowLooper.idleMainLooper();
		System.out.println("== Screen " + ++screen + ": " + activity.getClass().getName());
		View root = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		texts(root, texts);
		for (Dialog dialog : ShadowDialog.getShownDialogs().subList(dialogs, ShadowDialog.getShownDialogs().size())) {
			if (dialog.isShowing()) texts(dialog.getWindow().getDecorView(), texts.append("\n   [dialog]"));
		}
		System.out.println(texts);
		// Width and height are at least 1, because createBitmap rejects a zero size for a view
		// that was never laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screen-" + screen + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return activity;
	}

	/**
	 * Walks the view tree depth first, skipping invisible or gone views together with their
	 * children, and appends each non-empty TextView text on its own indented line.
	 */
	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		// Buttons extend TextView, so their labels print too; a ViewGroup is not a TextView, so no
		// view prints twice.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append("\n   ").append(((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
