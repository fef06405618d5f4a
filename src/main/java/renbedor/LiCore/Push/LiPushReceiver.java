package renbedor.LiCore.Push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push service's REGISTRATION and RECEIVE broadcasts and hands them to
 * {@link LiPushIntentService}.
 */
public class LiPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A new manager for each broadcast, with only the package name set before it goes to the
		// service.
		LiPushManager pushManager = new LiPushManager();
		pushManager.packageName = context.getPackageName();
		LiPushIntentService.runIntentInService(context, intent, pushManager);
	}
}
