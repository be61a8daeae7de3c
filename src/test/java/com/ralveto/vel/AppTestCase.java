/*
 * Gives each test a freshly installed, set-up app. Before each test it resets preferences, mounts
 * storage, clears the file provider cache, takes the app offline, stamps the install time as now
 * and grants storage and location permissions. Unless runSetup() returns false, it then clicks
 * through SetupActivity. server() lazily starts a web server, brings a Wi-Fi network up and points
 * the app at it. After each test, stopServer() first lets background work finish and then stops
 * that server.
 */
package com.ralveto.vel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.server.WebServer;
import com.ralveto.vel.domain.Vehicle;
import com.ralveto.vel.module.main.SetupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/** The app as a user has it after the first run: installed just now, permissions allowed, setup (USA) done. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Set anew before every test from the Robolectric application, which is a VelApplication in
	 * this build.
	 */
	protected VelApplication app;
	/**
	 * JUnit builds a new instance for each test, so this is null until that test first calls
	 * server(); stopServer() stops it only if it was started.
	 */
	private WebServer server;

	@Before
	public void installApp() {
		app = (VelApplication) RuntimeEnvironment.getApplication();
		// The preferences are new for each test: their cached values too.
		Preferences.refresh(app, true);
		// A device has its storage mounted; each test has its own, which the file provider would otherwise keep from the first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// sCache is a private static map in FileProvider, reached by reflection; clearing it makes
		// the provider resolve its paths again for this test.
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		// Offline but for server(): the app calls no outside host.
		connectivity().setActiveNetworkInfo(null);
		// Trial checks count from this install time; tests that need an expired trial move it or
		// the trial start date back from here.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis();
		shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
				"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
		if (runSetup()) {
			// setup() takes the activity through create, start and resume before the click.
			SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
			// Completes setup as the Next button would; no real view is pressed, so the argument
			// is null.
			setup.onNextButtonClick(null);
			// Pops one started-activity intent off the queue so tests' own started() calls see
			// less of setup's launches.
			started(setup);
		}
	}

	/** False for tests of the first run itself. */
	protected boolean runSetup() {
		return true;
	}

	/** Starts the stand-in web server and S3, and points the app's setting at them. */
	protected WebServer server() throws Exception {
		if (server == null) {
			// The server is given port 0, and the app is pointed at its own baseUrl rather than at
			// a fixed port.
			server = WebServer.start(0);
			// Replaces the null network set in installApp with a connected Wi-Fi network, so the
			// app's connectivity checks pass from here on.
			connectivity().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			CommonPreferences.setServerUrl(app, server.baseUrl);
		}
		return server;
	}

	@After
	public void stopServer() throws Exception {
		// The app's background work ends with its test: none of it reaches the next one.
		finishBackgroundWork();
		// Stopped only after background work has finished, so no job still in flight reaches a
		// stopped server.
		if (server != null) server.stop();
	}

	/** Waits for the app's background jobs to end, then runs what they left for the main thread. */
	protected static void finishBackgroundWork() throws InterruptedException {
		// BACKGROUND is a private static pool in ViewUtils, read by reflection.
		ThreadPoolExecutor background = ReflectionHelpers.getStaticField(ViewUtils.class, "BACKGROUND");
		// Polls every 50 ms, at most 200 times (about 10 s), and stops once the pool looked idle
		// on three polls in a row. Example: idle, idle, busy, idle, idle, idle ends after the
		// sixth poll, because the busy poll reset the count to 0.
		for (int i = 0, idle = 0; i < 200 && idle < 3; i++, Thread.sleep(50)) {
			// Idle means no thread is running and every submitted task is counted as complete.
			// ThreadPoolExecutor gives both counts only approximately, which is why one idle poll
			// is not enough.
			idle = background.getActiveCount() == 0 && background.getCompletedTaskCount() == background.getTaskCount() ? idle + 1 : 0;
		}
		// Callbacks the jobs posted to the main thread run only now, once the pool has gone quiet.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected ShadowConnectivityManager connectivity() {
		return shadowOf(app.getSystemService(ConnectivityManager.class));
	}

	/** A 2015 Ford of the given model, saved. */
	protected Vehicle vehicle(String model) {
		Vehicle v = new Vehicle(app);
		v.year = 2015;
		v.make = "Ford";
		v.model = model;
		// Saved before it is returned, so code that loads vehicles from the database finds it.
		v.save();
		return v;
	}

	/** The activity the given one started last, or null. */
	protected static Intent started(android.app.Activity activity) {
		// getNextStartedActivity removes the intent it returns, so each started activity is
		// reported once.
		return shadowOf(activity).getNextStartedActivity();
	}
}
