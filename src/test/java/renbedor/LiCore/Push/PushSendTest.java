package renbedor.LiCore.Push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.SdkTestBase;

@RunWith(RobolectricTestRunner.class)
public class PushSendTest extends SdkTestBase {

	@Test
	public void aMessageSentReachesTheServerForItsRecipient() throws Exception {
		assertNull(init());
		server.records("User").put("friend", new JSONObject().put("UserName", "f"));
		LiObjPushMessage message = new LiObjPushMessage();
		message.setMSG("hello");
		message.setBadge(2);
		message.addTag("level", "3");
		message.addReceipientUserIDList("friend");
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
