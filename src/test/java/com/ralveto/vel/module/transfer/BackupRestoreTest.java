/*
 * Robolectric tests for BackupRestore.dailyBackup. The app's install time is moved back through
 * the shadow package manager: the backup does nothing for the first 72 hours after install and
 * then runs at most once a day, tracked by the last backup date. Each run writes a zip of the
 * tables and a copy of the database file; unless the cloud option is off, it also uploads objects
 * that S3Utils.searchBackup finds by the user email set before each test.
 */
package com.ralveto.vel.module.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.util.FileUtils;
import com.ralveto.appshared.util.S3Utils;
import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.Trip;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;

/** The daily backup, run at start-up and on battery broadcasts. */
public class BackupRestoreTest extends AppTestCase {
	/**
	 * Milliseconds in one hour.
	 */
	private static final long HOUR = 3600000L;

	@Before
	public void serverAndEmail() throws Exception {
		server();
		// Uploads are stored under this address, and searchBackup looks them up by it.
		CommonPreferences.setUserEmail(app, "me@example.com");
	}

	private void installedHoursAgo(long hours) {
		// Sets the first install time that the backup compares against its 72-hour wait.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis() - hours * HOUR;
	}

	@Test
	public void dailyBackupZipsCopiesTheDatabaseAndUploadsWithoutAPurchase() throws Exception {
		Trip t = new Trip(app);
		t.date = new Date();
		t.save();
		// 96 hours is past the 72-hour wait, so this call backs up.
		installedHoursAgo(96);
		BackupRestore.dailyBackup(app);

		try (ZipFile zip = new ZipFile(BackupRestore.getBackupFile(app))) {
			// Each table entry is CSV with a header line, so the trip's row begins with a newline,
			// its id and a comma.
			assertTrue(new String(zip.getInputStream(zip.getEntry("Trip")).readAllBytes()).contains("\n" + t.getId() + ","));
		}
		// Besides the zip, the raw database file is copied into the backup folder.
		assertTrue(FileUtils.getFile(app, BackupRestore.BACKUP_DIR, app.getDatabaseFile().getName()).length() > 0);
		List<S3ObjectSummary> uploaded = S3Utils.searchBackup("me@example.com");
		// A run uploads two objects, one of them the zip stored under the email's key.
		assertEquals(2, uploaded.size());
		assertTrue(uploaded.toString(), uploaded.toString().contains("backup/me@example.com.zip"));
	}

	@Test
	public void dailyBackupWaitsThreeDaysAfterInstallThenRunsOnceADay() throws Exception {
		File zip = BackupRestore.getBackupFile(app);
		// At 71 hours the backup is skipped entirely: no zip, and no last backup date recorded.
		installedHoursAgo(71);
		BackupRestore.dailyBackup(app);
		assertFalse(zip.exists());
		assertNull(Preferences.getLastBackupDate(app));

		installedHoursAgo(73);
		BackupRestore.dailyBackup(app);
		// The zip is deleted, so the next check shows whether the second run on the same day
		// rebuilt it.
		assertTrue(zip.delete());
		BackupRestore.dailyBackup(app);
		// The same-day run is skipped because the last backup date is today.
		assertFalse(zip.exists());
		assertEquals(2, S3Utils.searchBackup("me@example.com").size());

		// A day later, with the cloud copy turned off by the user: the zip again, but no upload.
		CommonPreferences.setDate(app, R.string.last_backup_date, new Date(System.currentTimeMillis() - 24 * HOUR));
		// With the last date a day old the backup runs again, but the cloud switch is off, so the
		// object count stays at 2.
		Preferences.setDailyBackupToCloud(app, false);
		BackupRestore.dailyBackup(app);
		assertTrue(zip.exists());
		assertEquals(2, S3Utils.searchBackup("me@example.com").size());
	}
}
