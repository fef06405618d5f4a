package renbedor.LiCore.Push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.renbedor.RenbedorManager.LiConfig;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.SdkTestBase;
import standin.PushService;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends SdkTestBase {

	/** The device's part: the push service answers what the app started, the OS runs the SDK's service. */
	private void deviceRuns() {
		// Each handled intent may start further services, so the main looper is idled after each
		// one.
		ShadowApplication app = shadowOf(activity.getApplication());
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent started; (started = app.getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle())
			if (started.getComponent() == null && "com.google.android.gsf".equals(started.getPackage()))
				PushService.handle(activity, started);
			else
				Robolectric.buildIntentService(LiPushIntentService.class, started).create().get().onHandleIntent(started);
	}

	private String registered() throws Exception {
		// The sender id is set before init and registration read it.
		LiConfig.GoogleGCM = "4711";
		assertNull(init());
		Renbedor.registerToGCM();
		deviceRuns();
		// the id is sent from a thread of its own
		await(() -> server.devices.get(Renbedor.getDeviceUID()).has("DeviceToken"));
		return server.devices.get(Renbedor.getDeviceUID()).getString("DeviceToken");
	}

	@Test
	public void registeringGivesAnIdThatReachesTheServer() throws Exception {
		String token = registered();
		assertFalse(token.isEmpty());
		assertTrue(Renbedor.isRegisterToGCM());
	}

	@Test
	public void unregisteringClearsTheStoredId() throws Exception {
		registered();
		Renbedor.unRegisterFromGCM();
		deviceRuns();
		// optString gives an empty string for a missing key as well, so the getString check below
		// tells a cleared id from a missing one.
		await(() -> server.devices.get(Renbedor.getDeviceUID()).optString("DeviceToken").isEmpty());
		assertFalse(Renbedor.isRegisterToGCM());
		assertEquals("", server.devices.get(Renbedor.getDeviceUID()).getString("DeviceToken"));
	}

	@Test
	public void aReceivedMessageIsShownAsANotificationThatOpensWithIt() throws Exception {
		String token = registered();
		LiPushManager push = new LiPushManager();
		push.setIcon(android.R.drawable.stat_notify_chat);
		push.setNotificationClass(Activity.class, activity.getPackageName());
		// The name is expected to resolve to a raw resource of the app's package.
		push.setRingtone("chime");
		// messages without a badge are each shown
		for (String alert : new String[] { "one", "two" }) {
			Bundle plain = new Bundle();
			plain.putString("alert", alert);
			assertTrue(PushService.send(activity, token, plain));
		}
		deviceRuns();
		// Two messages without a badge leave two notifications, so neither replaced the other.
		assertEquals(2, shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		Bundle message = new Bundle();
		message.putString("alert", "your turn");
		message.putString("badge", "3");
		message.putString("tag", "{\"game\":\"7\"}");
		assertTrue(PushService.send(activity, token, message));
		deviceRuns();

		// The badged message's notification is expected under id 3, the value of its badge.
		Notification shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
		assertEquals("your turn", shadowOf(shown).getContentText());
		assertEquals("android.resource://" + activity.getPackageName() + "/raw/chime", shown.sound.toString());
		push.setDefaultRingtone(true);
		// The manager is built from the intent the notification would open, so alert and tag are
		// read back as the opened Activity would read them.
		LiPushManager opened = new LiPushManager(shadowOf(shown.contentIntent).getSavedIntent());
		assertEquals("your turn", opened.getAlertFromIntent());
		// The tag arrives as a JSON string and is read back as an object.
		assertEquals("7", opened.getTagFromIntent().getString("game"));

	}

	@Test
	public void aMessageSentReachesTheServerForItsRecipient() throws Exception {
		// No push registration is needed here, because the message is kept at the server for each
		// recipient.
		assertNull(init());
		server.records("User").put("friend", new JSONObject().put("UserName", "f"));
		LiObjPushMessage message = new LiObjPushMessage();
		message.setMSG("hello");
		message.setBadge(2);
		message.addTag("level", "3");
		message.addReceipientUserIDList("friend");
		// The callback stores either "sent" or the error, so the wait ends on both outcomes and
		// the assert shows which one it was.
		final AtomicReference<Object> result = new AtomicReference<Object>();
		message.sendAsync(new LiCallbackPush() {
			public void onComplete() {
				result.set("sent");
			}

			public void onFailure(LiErrorHandler e) {
				result.set(e);
			}
		});
		await(() -> result.get() != null);
		assertEquals("sent", result.get());
		JSONObject kept = server.messages.get("friend").get(0);
		assertEquals("hello", kept.getString("MsgContent"));
		assertEquals(Renbedor.getRenbedorUserID(), kept.getString("MsgSender"));
		assertEquals("3", kept.getJSONObject("MsgTag").getString("level"));
	}
}
