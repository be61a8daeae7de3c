/*
 * Tests the web client against the server that AppTestCase.server() starts. It covers registration
 * and login, sending and listing messages, a trip sync round trip, and an S3 upload, search and
 * download. register is public and static, and the tests that need a login call it with logIn true
 * so that the stored preferences drive the Api and Sync calls that follow.
 */
package com.ralveto.appshared.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.util.S3Utils;
import com.ralveto.appshared.web.AbstractSyncResponse.SyncStatus;
import com.ralveto.util.DigestUtils;
import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;
import com.ralveto.web.Message;
import com.ralveto.web.PaymentPlan;
import com.ralveto.web.RegisterRequest;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** Each round trip through the app's web and S3 classes returns what it put in. */
public class WebApiTest extends AppTestCase {
	public static final String EMAIL = "driver@example.com";

	/** Registers EMAIL with password "secret1" on server(); logIn stores it as RegisterActivity does. */
	public static String register(Context app, boolean logIn) throws Exception {
		RegisterRequest req = new RegisterRequest();
		req.setFirstName("Ann");
		req.setLastName("Lee");
		req.setEmail(EMAIL);
		// The password is sent as the SHA1 hash of the email followed by the plain password; the
		// wrong-password check below builds its hash the same way.
		req.setPassword(DigestUtils.hash(EMAIL + "secret1", "SHA1"));
		Api.register(app, req);
		if (logIn) {
			CommonPreferences.setUserEmail(app, EMAIL);
			CommonPreferences.setWebPassword(app, req.getPassword());
			// Stored here; registerThenLogIn later expects login to report BUSINESS.
			CommonPreferences.setPaymentPlan(app, PaymentPlan.BUSINESS);
		}
		return req.getPassword();
	}


	@Test
	public void registerThenLogIn() throws Exception {
		// server() runs first because register calls Api.register straight away.
		server();
		String hash = register(app, true);
		assertEquals(SyncStatus.DONE, Sync.checkLogin(app));
		// The same email with a different password gives a different hash, so the result must be
		// LOGIN_FAILED.
		assertEquals(SyncStatus.LOGIN_FAILED, Sync.checkLogin(app, EMAIL, DigestUtils.hash(EMAIL + "wrong", "SHA1")));
		assertEquals(hash, Api.login(app).getPassword());
		assertEquals(PaymentPlan.BUSINESS, Api.login(app).getPlan());
	}

	@Test
	public void sendThenListMessages() throws Exception {
		server();
		register(app, true);
		Message msg = new Message();
		msg.setText("Running late");
		Api.sendMessage(app, msg);
		List<Message> list = Api.listMessages(app, 0);
		// The test reads the last entry, so the new message must be the last one on page 0.
		assertEquals("Running late", list.get(list.size() - 1).getText());
	}

	@Test
	public void syncAStoredTripThenGetItBack() throws Exception {
		server();
		register(app, true);
		Vehicle car = new Vehicle(app);
		car.make = "Ford";
		// Both records are saved with saveWithoutSync; the first sync below must then give the
		// trip a serverId.
		car.saveWithoutSync();
		Trip trip = new Trip(app);
		trip.vehicle = car;
		trip.date = new Date();
		trip.startOdometer = 1000;
		trip.endOdometer = 1042;
		trip.notes = "client visit";
		trip.saveWithoutSync();
		assertEquals(SyncStatus.DONE, Sync.sync(app));
		// reload picks up the serverId that the sync stored.
		trip.reload();
		assertNotNull(trip.serverId);
		// The trip is deleted locally without sync, so the next sync must bring it back from the
		// server rather than delete it there.
		trip.deleteWithoutSync();
		assertEquals(SyncStatus.DONE, Sync.sync(app));
		List<Trip> back = Trip.query(app, Trip.class);
		assertEquals(1, back.size());
		assertEquals(trip.serverId, back.get(0).serverId);
		// 1042 minus 1000 checks that both odometer readings came back.
		assertEquals(42, back.get(0).endOdometer - back.get(0).startOdometer);
		assertEquals("client visit", back.get(0).notes);
	}

	@Test
	public void uploadSearchDownload() throws Exception {
		server();
		File file = File.createTempFile("backup", ".zip");
		Files.write(file.toPath(), "zipped".getBytes());
		// The key is built from EMAIL, so searchBackup(EMAIL) must find it.
		S3Utils.upload(app, "backup/" + EMAIL + ".zip", file);
		List<S3ObjectSummary> found = S3Utils.searchBackup(EMAIL);
		assertEquals(1, found.size());
		File copy = File.createTempFile("copy", ".zip");
		// Downloads by the bucket and key that the search returned, then compares the bytes with
		// what was uploaded.
		S3Utils.download(app, found.get(0).getBucketName(), found.get(0).getKey(), copy);
		assertArrayEquals("zipped".getBytes(), Files.readAllBytes(copy.toPath()));
	}
}
