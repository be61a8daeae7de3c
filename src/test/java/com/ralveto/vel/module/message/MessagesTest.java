/*
 * Covers messaging: MessagesActivity stores a typed message as a PendingMessage, shows it as
 * pending, sends it through the test server and lists it once sent. A message the server refuses
 * stays pending until a later screen sends it. A push broadcast reaches GcmIntentService, which
 * posts a notification and acknowledges the message's server id. item reads the adapter row at an
 * index. The push test first sends a real message through Api to get a server id for the push to
 * name.
 */
package com.ralveto.vel.module.message;

import static com.ralveto.appshared.web.WebApiTest.EMAIL;
import static com.ralveto.appshared.web.WebApiTest.register;
import static com.ralveto.vel.module.DialogDriver.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.ralveto.appshared.web.Api;
import com.ralveto.server.WebServer;
import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.PendingMessage;
import com.ralveto.web.Message;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J-MSG, J-BG-GCM. */
public class MessagesTest extends AppTestCase {

	private static Message item(MessagesActivity a, int i) {
		// Rows of the list adapter are the app's Message objects.
		return (Message) a.getListAdapter().getItem(i);
	}

	@Test
	public void aMessageIsQueuedSentAndListed() throws Exception {
		server();
		register(app, true);
		MessagesActivity a = Robolectric.buildActivity(MessagesActivity.class).setup().get();
		ListAdapter list = a.getListAdapter();
		((EditText) a.findViewById(R.id.text)).setText(" On my way ");
		a.sendMessage(null);
		// The message is listed at once, before the send completes.
		assertTrue(item(a, 0).isPending());
		await(() -> list.getCount() == 1 && !item(a, 0).isPending());
		// The surrounding spaces of " On my way " are trimmed, and the sender is the registered
		// EMAIL.
		assertEquals("On my way", item(a, 0).getText());
		assertEquals(EMAIL, item(a, 0).getSender());
		// A successful send leaves no PendingMessage behind.
		assertTrue(PendingMessage.query(app, PendingMessage.class).isEmpty());
	}

	@Test
	public void aMessageTheServerRefusesStaysPendingUntilTheNextRefresh() throws Exception {
		server();
		// The email is stored but the server has no account for it, so the send is refused.
		Preferences.setUserEmail(app, EMAIL);
		MessagesActivity a = Robolectric.buildActivity(MessagesActivity.class).setup().get();
		((EditText) a.findViewById(R.id.text)).setText("Hello");
		a.sendMessage(null);
		await(() -> "Email not found".equals(ShadowToast.getTextOfLatestToast()));
		// The refused message stays queued and listed as pending.
		assertEquals(1, PendingMessage.query(app, PendingMessage.class).size());
		assertTrue(item(a, 0).isPending());

		register(app, true);
		MessagesActivity again = Robolectric.buildActivity(MessagesActivity.class).setup().get();
		// A new screen, opened after registration, sends the queued message, and the server then
		// lists it.
		await(() -> again.getListAdapter().getCount() == 1 && !item(again, 0).isPending());
		assertEquals("Hello", Api.listMessages(app, 0).get(0).getText());
	}

	@Test
	public void pushedMessageIsNotifiedAndAcknowledged() throws Exception {
		WebServer server = server();
		register(app, true);
		Message sent = new Message();
		sent.setText("Meet at 5");
		Api.sendMessage(app, sent);
		List<Message> messages = Api.listMessages(app, 0);
		long id = messages.get(0).getServerId();

		long time = System.currentTimeMillis();
		// a push's data arrive as strings
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("id", String.valueOf(id)).putExtra("sender", "Dispatch").putExtra("text", "Meet at 5")
				.putExtra("time", String.valueOf(time)).putExtra("isLocation", "false");
		while (shadowOf(app).getNextStartedService() != null) ;
		app.sendBroadcast(push);
		// Waits until the broadcast has led to a service start, then takes that intent.
		await(() -> shadowOf(app).peekNextStartedService() != null);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// The service handles the intent on the test thread, so its effects are in place when this
		// returns.
		Robolectric.buildIntentService(GcmIntentService.class, started).handleIntent();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The message is notified under id 6, and the notification's time is the pushed time.
		Notification n = shadowOf(nm).getNotification(6);
		assertEquals("Dispatch sent you a message: Meet at 5", shadowOf(n).getContentText());
		assertEquals(time, n.when);
		// The server's private received set holds the message ids that were acknowledged, read
		// through reflection.
		Set<Long> received = ReflectionHelpers.getField(server, "received");
		assertTrue(received.contains(id));
	}
}
