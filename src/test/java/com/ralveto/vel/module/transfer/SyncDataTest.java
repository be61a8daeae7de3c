/*
 * Checks syncing between the device database and the test web server. It covers the account gate
 * on the transfer screen, opening the web editor, merging where the newer side wins, deletes sent
 * via Trash, and background sync with retry when offline. Records are saved with saveWithoutSync
 * when a test wants to decide when Sync runs, and with save when it tests the background path.
 * Server work is asynchronous, so tests await dialog titles or server ids and reload records from
 * the database each time. Going offline is done by clearing the shadowed active network, and
 * Sync.submitRetry then sends what the retry store collected.
 */
package com.ralveto.vel.module.transfer;

import static com.ralveto.appshared.web.WebApiTest.EMAIL;
import static com.ralveto.appshared.web.WebApiTest.register;
import static com.ralveto.vel.module.DialogDriver.await;
import static com.ralveto.vel.module.DialogDriver.choose;
import static com.ralveto.vel.module.DialogDriver.ok;
import static com.ralveto.vel.module.DialogDriver.press;
import static com.ralveto.vel.module.DialogDriver.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.activeandroid.ActiveRecordBase;
import com.ralveto.appshared.activeandroid.Trash;
import com.ralveto.appshared.web.AbstractSyncResponse.SyncStatus;
import com.ralveto.appshared.web.Sync;
import com.ralveto.appshared.web.SyncRetry;
import com.ralveto.util.DigestUtils;
import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;
import com.ralveto.vel.module.account.AccountActivity;
import com.ralveto.vel.module.account.RegisterActivity;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** J-DATA-SYNC, J-DATA-AUTOSYNC; sync keeps the newer side, deletes reach the server. */
public class SyncDataTest extends AppTestCase {
	/**
	 * Saves a trip, and a new vehicle of its own, without syncing, so nothing reaches the server
	 * until the test syncs.
	 */
	private Trip trip(String notes) {
		Trip trip = new Trip(app);
		trip.vehicle = new Vehicle(app);
		trip.vehicle.saveWithoutSync();
		trip.date = new Date();
		trip.endOdometer = 30;
		trip.notes = notes;
		trip.saveWithoutSync();
		return trip;
	}

	/**
	 * Reloads the record in place from the database so assertions see what sync wrote. It returns
	 * the record so calls can be chained.
	 */
	private static <T extends ActiveRecordBase<?>> T stored(T record) {
		record.reload();
		return record;
	}

	/**
	 * Rebuilds the retry store from its saved state. Any exception counts as no pending retry,
	 * which lets await poll it before one exists.
	 */
	private SyncRetry retry() {
		try {
			return SyncRetry.recreate(app, SyncRetry.class);
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void syncNeedsAnAccount() {
		TransferActivity a = Robolectric.buildActivity(TransferActivity.class).setup().get();
		while (started(a) != null) ;
		// Without an account, sync shows the web service dialog. OK leads to registration, and the
		// neutral button leads to login.
		a.onSyncDataClick(null);
		assertTrue(title().endsWith(" Web Service"));
		ok();
		assertEquals(RegisterActivity.class.getName(), started(a).getComponent().getClassName());
		a.onSyncDataClick(null);
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(AccountActivity.class.getName(), started(a).getComponent().getClassName());
	}

	/** Edit Data on Web opens the web login with the account's email and password as they are. */
	@Test
	public void editDataOnWebLogsInWithTheAccount() throws Exception {
		server();
		register(app, true);
		// The email holds a plus sign, which must come back unchanged in the login URI's query.
		CommonPreferences.setUserEmail(app, "driver+car@example.com");
		TransferActivity a = Robolectric.buildActivity(TransferActivity.class).setup().get();
		while (started(a) != null) ;
		a.onSyncDataClick(null);
		choose("Edit Data on Web");
		// The password parameter is the stored hash, and originalUri is /trip.
		Uri login = started(a).getData();
		assertEquals("driver+car@example.com", login.getQueryParameter("email"));
		assertEquals(CommonPreferences.getWebPassword(), login.getQueryParameter("password"));
		assertEquals("/trip", login.getQueryParameter("originalUri"));
	}

	@Test
	public void mergeSendsRecordsAndKeepsTheNewerSide() throws Exception {
		server();
		register(app, true);
		Trip trip = trip("visit");
		TransferActivity a = Robolectric.buildActivity(TransferActivity.class).setup().get();
		// Merge asks for confirmation first. After OK the sync runs, and both the trip and its
		// vehicle receive server ids.
		a.onSyncDataClick(null);
		choose("Merge Data between Device and Web");
		assertEquals("Sync & Merge", title());
		ok();
		await(() -> title().equals("Data Synced"));
		Long serverId = stored(trip).serverId;
		assertNotNull(serverId);
		assertNotNull(stored(trip.vehicle).serverId);

		// a change older than the server's copy is replaced by it; a newer one replaces it
		trip.notes = "old edit";
		// Moving syncTime 60000 ms earlier makes the local edit older than the server's copy, so
		// sync restores visit. The next edit moves it 60000 ms later, so the local side wins.
		trip.syncTime = new Date(trip.syncTime.getTime() - 60000);
		trip.saveWithoutSync();
		assertEquals(SyncStatus.DONE, Sync.sync(app));
		assertEquals("visit", stored(trip).notes);
		trip.notes = "new edit";
		trip.syncTime = new Date(trip.syncTime.getTime() + 60000);
		trip.saveWithoutSync();
		assertEquals(SyncStatus.DONE, Sync.sync(app));
		// Deleting without sync removes only the local row. The next sync pulls the server's copy
		// back, with the same serverId and the newer notes.
		trip.deleteWithoutSync();
		assertEquals(SyncStatus.DONE, Sync.sync(app));
		List<Trip> pulled = Trip.query(app, Trip.class);
		assertEquals(1, pulled.size());
		assertEquals(serverId, pulled.get(0).serverId);
		assertEquals("new edit", pulled.get(0).notes);

		// a delete leaves a Trash row until the server has it; then the trip stays deleted
		pulled.get(0).delete();
		// The plain delete is sent in the background, so the test polls until that send has
		// cleared Trash.
		await(() -> Trash.query(app, Trash.class).isEmpty());
		assertEquals(SyncStatus.DONE, Sync.sync(app));
		assertTrue(Trip.query(app, Trip.class).isEmpty());
		// a device that still has the deleted trip drops it on its next sync
		trip.serverId = serverId;
		// trip still holds its fields from before the local delete. Saving it with the old
		// serverId recreates a row for a trip the server deleted.
		trip.saveWithoutSync();
		assertEquals(SyncStatus.DONE, Sync.sync(app));
		assertTrue(Trip.query(app, Trip.class).isEmpty());
	}

	@Test
	public void mergeShowsTheServersRefusal() throws Exception {
		server();
		register(app, true);
		// Stores the hash of another password, so the server refuses the merge with Wrong Password
		// and the trip gets no server id.
		Preferences.setWebPassword(app, DigestUtils.hash(EMAIL + "changed", "SHA1"));
		Trip trip = trip("visit");
		Robolectric.buildActivity(TransferActivity.class).setup().get().onSyncDataClick(null);
		choose("Merge Data between Device and Web");
		ok();
		await(() -> title().equals("Wrong Password"));
		assertNull(stored(trip).serverId);
	}

	@Test
	public void saveSyncsInTheBackgroundAndRetriesWhatFailed() throws Exception {
		server();
		register(app, true);
		// Unlike trip(), save syncs in the background, so the test waits for each server id in
		// turn.
		Vehicle car = new Vehicle(app);
		car.save();
		await(() -> stored(car).serverId != null);
		Trip trip = new Trip(app);
		trip.vehicle = car;
		trip.date = new Date();
		trip.save();
		await(() -> stored(trip).serverId != null);

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Keeps the current network so it can be restored after the offline save.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		Trip offline = new Trip(app);
		offline.vehicle = car;
		offline.date = new Date();
		offline.save();
		// The offline save cannot reach the server. retry() stays null until the retry store has
		// been written, and the trip has no server id yet.
		await(() -> retry() != null);
		assertNull(stored(offline).serverId);
		shadowOf(cm).setActiveNetworkInfo(network);
		// Back online, submitting the retry store sends the trip and gives it a server id.
		assertEquals(SyncStatus.DONE, Sync.submitRetry(app));
		assertNotNull(stored(offline).serverId);
	}

	@Test
	public void offlineSavesMadeTogetherAreAllSentAtTheNextStart() throws Exception {
		server();
		register(app, true);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Going offline before any save makes the vehicle and both trips fail their background
		// sync.
		shadowOf(cm).setActiveNetworkInfo(null);
		Vehicle car = new Vehicle(app);
		car.save();
		Trip[] trips = {new Trip(app), new Trip(app)};
		for (Trip trip : trips) {
			trip.vehicle = car;
			trip.date = new Date();
			trip.save();
		}
		// each save runs on its own thread; all three records end in the retry store
		await(() -> retry() != null && ReflectionHelpers.<Map<Class, Set<Long>>>getField(retry(), "ids").values().stream().mapToInt(Set::size).sum() == 3);
		shadowOf(cm).setActiveNetworkInfo(network);
		// A single submit sends all three records.
		assertEquals(SyncStatus.DONE, Sync.submitRetry(app));
		assertNotNull(stored(car).serverId);
		assertNotNull(stored(trips[0]).serverId);
		assertNotNull(stored(trips[1]).serverId);
	}
}
