// Stand-in for the device's push service (C2DM), a host service. It
// answers the REGISTER and UNREGISTER intents an app starts with a REGISTRATION broadcast to that
// app, and delivers a message to a registration id as a RECEIVE broadcast. Under Robolectric the
// test or the example hands it the intents, as the device would.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushService {

	static final String PREFIX = "com.google.android.c2dm.intent.";

	/** The package of each registration id. */
	private static final Map<String, String> registrations = new HashMap<String, String>();

	/** Answers a REGISTER or UNREGISTER intent that an app started. */
	public static void handle(Context context, Intent request) {
		String app = ((PendingIntent) request.getParcelableExtra("app")).getCreatorPackage();
		Intent answer = new Intent(PREFIX + "REGISTRATION").setPackage(app).addCategory(app);
		// Never answers with an "error" extra, which C2DM sends when registration fails.
		if (request.getAction().equals(PREFIX + "REGISTER")) {
			String id = UUID.nameUUIDFromBytes((request.getStringExtra("sender") + "/" + app).getBytes(StandardCharsets.UTF_8)).toString();
			registrations.put(id, app);
			answer.putExtra("registration_id", id);
		} else if (request.getAction().equals(PREFIX + "UNREGISTER")) {
			registrations.values().remove(app);
			answer.putExtra("unregistered", app);
		} else
			return;
		context.sendBroadcast(answer);
	}

	/** Delivers a message to the app a registration id belongs to; false if it has none. */
	public static boolean send(Context context, String registrationId, Bundle message) {
		String app = registrations.get(registrationId);
		if (app == null)
			return false;
		context.sendBroadcast(new Intent(PREFIX + "RECEIVE").setPackage(app).addCategory(app).putExtras(message));
		return true;
	}
}
