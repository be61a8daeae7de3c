package com.ralveto.vel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.server.WebServer;
import com.ralveto.vel.module.main.SetupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app as a user has it after the first run: installed just now, permissions allowed, setup (USA) done. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected VelApplication app;
	private WebServer server;

	@Before
	public void installApp() {
		app = (VelApplication) RuntimeEnvironment.getApplication();
		// The preferences are new for each test: their cached values too.
		Preferences.refresh(app, false);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis();
		shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
				"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
		if (runSetup()) {
			SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
			setup.onNextButtonClick(null);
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
			server = WebServer.start(0);
			CommonPreferences.setServerUrl(app, server.baseUrl);
		}
		return server;
	}

	@After
	public void stopServer() throws Exception {
		if (server != null) server.stop();
	}

	/** The activity the given one started last, or null. */
	protected static Intent started(android.app.Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
